/* Stand-in for KingBase's base fragment (not served by any registry): inflates inflaterRootView(),
 * then calls initUI(), initData(), addListeners() in that order; helpers to find views, start
 * activities, toast and show progress. */
package com.king.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {

    private View rootView;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(inflaterRootView(), container, false);
        initUI();
        initData();
        addListeners();
        return rootView;
    }

    /** layout id */
    public abstract int inflaterRootView();

    /** find the views */
    public abstract void initUI();

    /** set up data */
    public abstract void initData();

    /** set listeners */
    public abstract void addListeners();

    /** findViewById in this fragment's layout */
    public <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /** start an activity */
    public void startActivity(Class<?> cls) {
        startActivity(new Intent(getContext(), cls));
    }

    /** start an activity with intent flags */
    public void startActivity(Class<?> cls, int flags) {
        Intent intent = new Intent(getContext(), cls);
        intent.setFlags(flags);
        startActivity(intent);
    }

    /** toast */
    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** show the progress dialog */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.show();
    }

    /** dismiss the progress dialog */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
