/*
 * Splash screen that, once its animation ends, opens the next screen from the saved login state
 * and closes itself. With no saved token it opens login; otherwise a role of 0 opens MainActivity
 * and any other role opens MainPartnerActivity.
 */
package com.yzq.rent.activity;

import android.view.animation.Animation;

import com.king.base.SplashActivity;
import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.admin.MainPartnerActivity;

public class WelcomeActivity extends SplashActivity {

    @Override
    public int getContentViewId(){
        return R.layout.activity_welcome;
    }

    @Override
    public Animation.AnimationListener getAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A missing token defaults to an empty value, which sends the user to login.
                String token = PrefsUtils.getString(WelcomeActivity.this, "token", "");
                // A missing role reads as 0, so a saved token without a role opens MainActivity.
                int role = PrefsUtils.getInt(WelcomeActivity.this, "role", 0);
                // When no token is saved, LoginActivity is chosen. Otherwise role decides.
                if(StringUtils.isEmpty(token)){
                    WelcomeActivity.this.startActivityFinish(LoginActivity.class);
                }else{
                    // Every role other than 0, negative values included, opens
                    // MainPartnerActivity.
                    if(role == 0){
                        WelcomeActivity.this.startActivityFinish(MainActivity.class);
                    }else{
                        WelcomeActivity.this.startActivityFinish(MainPartnerActivity.class);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }
}
