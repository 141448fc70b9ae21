/*
 * Main screen with four bottom radio tabs, each owning one fragment in R.id.fragmentContent. A
 * fragment is created only on the first selection of its tab. Every switch runs one transaction
 * that hides all existing fragments, adds the new one if needed, shows the target and commits, so
 * tab fragments keep their state instead of being rebuilt. Back must be pressed twice within two
 * seconds to end the process.
 */
package com.yzq.rent.activity;

import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.fragment.BikeFragment;
import com.yzq.rent.fragment.HomeFragment;
import com.yzq.rent.fragment.MessageFragment;
import com.yzq.rent.fragment.MineFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 */
public class MainActivity extends PureActivity implements View.OnClickListener {

  /**
   * Static, so the "pressed once" state is shared across instances; it is reset by a background
   * Timer after 2000 ms.
   */
  private static Boolean exitPressed = false;
  private RadioButton homeTab;
  private RadioButton bikeTab;
  private RadioButton msgTab;
  private RadioButton mineTab;
  private HomeFragment homeFragment;
  private BikeFragment bikeFragment;
  private MessageFragment msgFragment;
  private MineFragment mineFragment;

  @Override
  public int getLayoutId() {
    return R.layout.activity_main;
  }

  @Override
  public void initViews() {
    homeTab = (RadioButton) findViewById(R.id.rbHome);
    bikeTab = (RadioButton) findViewById(R.id.rbBike);
    msgTab = (RadioButton) findViewById(R.id.rbMsg);
    mineTab = (RadioButton) findViewById(R.id.rbMine);

    // The home tab is checked and shown in initViews, so a fragment is on screen before any click.
    homeTab.setChecked(true);
    showHomeTab();
  }

  @Override
  public void initData() {
  }

  @Override
  public void initListeners() {
    homeTab.setOnClickListener(this);
    bikeTab.setOnClickListener(this);
    msgTab.setOnClickListener(this);
    mineTab.setOnClickListener(this);
  }

  /**
   * Hiding runs before the add, so the new fragment is never hidden in the same transaction.
   * Example: from home to bike the first time, home is hidden, bike is added, then bike is shown
   * and committed.
   */
  public void showHomeTab() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // 开启事务
    hideAllFragments(transaction);
    if (homeFragment == null) {
      homeFragment = HomeFragment.newInstance();
      transaction.add(R.id.fragmentContent, homeFragment);
    }
    showFragment(transaction, homeFragment);
  }

  public void showBikeTab() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // 开启事务
    hideAllFragments(transaction);
    if (bikeFragment == null) {
      bikeFragment = BikeFragment.newInstance();
      transaction.add(R.id.fragmentContent, bikeFragment);
    }
    showFragment(transaction, bikeFragment);
  }

  public void showMsgTab() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // 开启事务
    hideAllFragments(transaction);
    if (msgFragment == null) {
      msgFragment = MessageFragment.newInstance();
      transaction.add(R.id.fragmentContent, msgFragment);
    }
    showFragment(transaction, msgFragment);
  }

  public void showMineTab() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction(); // 开启事务
    hideAllFragments(transaction);
    if (mineFragment == null) {
      mineFragment = MineFragment.newInstance();
      transaction.add(R.id.fragmentContent, mineFragment);
    }
    showFragment(transaction, mineFragment);
  }

  public void showFragment(FragmentTransaction transaction, Fragment fragment) {
    transaction.show(fragment);
    transaction.commit(); // 确认事务
  }

  /**
   * Null fields are skipped, since tabs never opened have no fragment yet.
   */
  public void hideAllFragments(FragmentTransaction transaction) {
    hideFragment(transaction, homeFragment);
    hideFragment(transaction, bikeFragment);
    hideFragment(transaction, msgFragment);
    hideFragment(transaction, mineFragment);
  }

  private void hideFragment(FragmentTransaction transaction, Fragment fragment) {
    if (fragment != null) {
      transaction.hide(fragment);
    }
  }

  @Override
  public void replaceFragment(@IdRes int containerViewId, Fragment fragment) {
    getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment).commit();
  }

  @Override
  public void onClick(View v) {
    // Each tab id maps to its show method; other ids are ignored.
    switch (v.getId()) {
      case R.id.rbHome:
        showHomeTab();
        break;
      case R.id.rbBike:
        showBikeTab();
        break;
      case R.id.rbMsg:
        showMsgTab();
        break;
      case R.id.rbMine:
        showMineTab();
        break;
    }
  }

  /**
   * First press shows the exit tip and arms a one-shot timer. A second press before the timer
   * clears the flag calls System.exit(0) instead of normal Back handling.
   */
  private void handleBackPress() {
    if (!exitPressed) {
      exitPressed = true;
      Toast.makeText(this, getString(R.string.exit_tip), Toast.LENGTH_SHORT).show();
      // 两秒后重置状态
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          exitPressed = false;
          // The timer is cancelled from its own task, so its thread ends after the single run.
          timer.cancel();
        }
      }, 2000);
    } else {
      System.exit(0);
    }
  }

  @Override
  public void onBackPressed() {
    handleBackPress();
  }
}
