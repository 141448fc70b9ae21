/* Stand-in for KingBase's SplashActivity (not served by any registry): shows the layout
 * getContentViewId() and plays a short fade-in on it; getAnimationListener() listens to that animation. */
package com.king.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public abstract class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = View.inflate(this, getContentViewId(), null);
        setContentView(root);
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1500);
        animation.setAnimationListener(getAnimationListener());
        root.startAnimation(animation);
    }

    /** layout of the splash screen */
    public abstract int getContentViewId();

    /** listener of the splash animation */
    public abstract Animation.AnimationListener getAnimationListener();

    /** start the activity and finish this one */
    public void startActivityFinish(Class<?> cls) {
        startActivity(new Intent(this, cls));
        finish();
    }
}
