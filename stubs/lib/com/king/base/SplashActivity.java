/* Stand-in for KingBase's SplashActivity (not served by any registry): shows the layout j() and plays a
 * short fade-in on it; k() listens to that animation. */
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
        View root = View.inflate(this, j(), null);
        setContentView(root);
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(1500);
        animation.setAnimationListener(k());
        root.startAnimation(animation);
    }

    /** layout of the splash screen */
    public abstract int j();

    /** listener of the splash animation */
    public abstract Animation.AnimationListener k();

    /** start the activity and finish this one */
    public void c(Class<?> cls) {
        startActivity(new Intent(this, cls));
        finish();
    }
}
