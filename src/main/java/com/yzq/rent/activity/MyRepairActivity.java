/*
 * Repair work-order screen: a fixed tab indicator above a swipeable view pager with four pages
 * (all orders, applying, repairing, repaired). RepairPagerAdapter gives each tab a title view and
 * a new RepairListFragment. The fragment receives the tab title and its position index through its
 * arguments. IndicatorViewPager links the indicator and pager, so a tap or swipe on either moves
 * the other.
 */
package com.yzq.rent.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.shizhefei.view.viewpager.SViewPager;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.fragment.RepairListFragment;

/**
 * 我的维修
 */
public class MyRepairActivity extends PureActivity {

  private ImageView backButton;
  private IndicatorViewPager tabHelper;
  private FixedIndicatorView indicator;

  @Override
  public int getLayoutId() {
    return R.layout.activity_my_repair;
  }

  @Override
  public void initViews() {
    backButton = (ImageView) findView(R.id.back_iv);
    SViewPager viewPager = (SViewPager) findViewById(R.id.tab_viewPager);
    indicator = (FixedIndicatorView) findViewById(R.id.tab_indicator);

    // 设置滚动监听
    indicator.setOnTransitionListener(new OnTransitionTextListener().setColor(getResources().getColor(R.color.colorBlack), getResources().getColor(R.color.colorDark)));

    // The selection bar uses colorDark with height 8 and width 160, drawn under the current tab.
    ColorBar scrollBar = new ColorBar(getApplicationContext(), getResources().getColor(R.color.colorDark), 8);
    scrollBar.setWidth(160);
    indicator.setScrollBar(scrollBar);

    tabHelper = new IndicatorViewPager(indicator, viewPager);
    tabHelper.setAdapter(new RepairPagerAdapter(getSupportFragmentManager()));
    viewPager.setCanScroll(true);  // 设置是否可以滚动
    // With four pages and a limit of 3 on each side, all pages stay loaded once created, so
    // switching tabs does not rebuild them.
    viewPager.setOffscreenPageLimit(3); // 设置预加载
  }

  @Override
  public void initData() {
  }

  @Override
  public void initListeners() {

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * titles sets the number and order of tabs; getCount, the tab views and the fragment arguments
   * all read from it.
   */
  private class RepairPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private String[] titles;
    private LayoutInflater inflater;

    //构造方法
    public RepairPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
      titles = new String[]{"全部工单", "申请中", "维修中", "已维修"};
      inflater = LayoutInflater.from(getApplicationContext());
    }

    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
      TextView textView;
      // Inflates a new tab view only when none is given for reuse; either way, the text is reset
      // for the position.
      if (convertView == null) {
        textView = (TextView) inflater.inflate(R.layout.tab_repair_content, container, false);
      } else {
        textView = (TextView) convertView;
      }
      textView.setText(titles[position]);
      return textView;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
      return createFragment(position);
    }

    /**
     * Each call makes a new fragment. The position stored under INDEX_KEY (0 to 3) matches the
     * titles order, so "申请中" gets 1.
     */
    public RepairListFragment createFragment(int position) {
      RepairListFragment repairListFragment = new RepairListFragment();
      Bundle bundle = new Bundle();
      bundle.putString("intent_String_tabname", titles[position]);
      bundle.putInt(RepairListFragment.INDEX_KEY, position);
      repairListFragment.setArguments(bundle);
      return repairListFragment;
    }
  }
}
