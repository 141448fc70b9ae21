/*
 * Base class for the app's screens. onCreate sets the layout and then calls the subclass hooks in
 * a fixed order: find views, load data, attach listeners. It also offers shared helpers for
 * toasts, a lazily created progress dialog, starting activities (optionally finishing the current
 * one or setting flags), opening a web page and swapping fragments.
 */
package com.yzq.rent.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * 基础Activity：onCreate 中依次调用 getLayoutId、initViews、initData、initListeners
 */
public abstract class PureActivity extends AppCompatActivity {

    protected Context context;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is assigned before any hook runs, so subclasses can use it in initData, for
        // example when building adapters.
        context = this;
        setContentView(getLayoutId());
        initViews();
        // initData runs before initListeners, so listeners can attach to objects created in
        // initData. ExtendRentActivity depends on this when it calls adapter.setListener.
        initData();
        initListeners();
    }

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();

    public Context getContext() {
        return context;
    }

    /**
     * The cast to T is unchecked. Assigning to the wrong view type fails with ClassCastException
     * at the call site.
     */
    public <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    public void showToast(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void showProgress() {
        // The dialog is created on first use and then reused, so repeated calls show the same
        // dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("请稍候...");
        }
        progressDialog.show();
    }

    public void dismissProgress() {
        // Does nothing if showProgress was never called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(context, cls));
    }

    public void openActivityAndFinish(Class<?> cls) {
        openActivity(cls);
        finish();
    }

    /**
     * flags 原样设为 Intent 的 flags（PartnerRepairActivity 用它传列表状态）
     */
    public void openActivityWithFlags(Class<?> cls, int flags) {
        Intent intent = new Intent(context, cls);
        intent.setFlags(flags);
        startActivity(intent);
    }

    public void openActivityWithFlagsAndFinish(Class<?> cls, int flags) {
        openActivityWithFlags(cls, flags);
        finish();
    }

    /**
     * 在 WebActivity 中打开网页
     */
    public void openWeb(String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void replaceFragment(@IdRes int containerViewId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment).commit();
    }
}
