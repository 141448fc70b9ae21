/* Stand-in for KingBase's base fragment (not served by any registry): inflates m(), then calls n(), o(),
 * p() in that order; helpers to find views, start activities, toast and show progress. */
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

public abstract class b extends Fragment {

    private View rootView;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(m(), container, false);
        n();
        o();
        p();
        return rootView;
    }

    /** layout id */
    public abstract int m();

    /** find the views */
    public abstract void n();

    /** set up data */
    public abstract void o();

    /** set listeners */
    public abstract void p();

    /** findViewById in this fragment's layout */
    public <T extends View> T b(int id) {
        return rootView.findViewById(id);
    }

    /** start an activity */
    public void b(Class<?> cls) {
        startActivity(new Intent(getContext(), cls));
    }

    /** start an activity with intent flags */
    public void c(Class<?> cls, int flags) {
        Intent intent = new Intent(getContext(), cls);
        intent.setFlags(flags);
        startActivity(intent);
    }

    /** toast */
    public void a(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** show the progress dialog */
    public void i() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.show();
    }

    /** dismiss the progress dialog */
    public void g() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
