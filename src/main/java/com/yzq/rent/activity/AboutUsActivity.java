/*
 * Builds a static about screen: initViews binds the rows, initData writes the installed version
 * into its label, and initListeners wires each row to an action. The actions open an in-app web
 * page, place a phone call or start the Beta upgrade check. All of them go through helpers
 * inherited from PureActivity (findView, openWeb, context), so the screen keeps no state beyond
 * its view references.
 */
package com.yzq.rent.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.base.util.SystemUtils;
import com.tencent.bugly.beta.Beta;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.ApiUrls;

/**
 * des:About us
 */

public class AboutUsActivity extends PureActivity {

    private RelativeLayout introductionCompanyRl;//公司简介
    private RelativeLayout userProtocolRl;//用户协议
    private RelativeLayout contactUsRl;//联系我们
    private RelativeLayout checkUpdateRl;//检查更新
    private TextView currentVersionTv;//当前版本
    private ImageView backIv;//返回箭头


    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void initViews() {
        backIv=(ImageView) findView(R.id.back_iv);
        introductionCompanyRl = (RelativeLayout)findView(R.id.introduction_company_rl);
        userProtocolRl = (RelativeLayout)findView(R.id.user_protocol_rl);
        contactUsRl = (RelativeLayout)findView(R.id.contact_us_rl);
        checkUpdateRl = (RelativeLayout)findView(R.id.check_update_rl);
        currentVersionTv = (TextView) findView(R.id.current_version_tv);
    }

    @Override
    public void initData() {

        // Prefixes "V" to the version name, so version 1.2.0 shows as V1.2.0. This needs
        // currentVersionTv to have been bound by initViews first.
        currentVersionTv.setText("V" + SystemUtils.getVersionName(context));

    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        introductionCompanyRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The company introduction row reuses ApiUrls.GUIDE_INSTRUCTION_URL. The first
                // argument is the title handed to openWeb along with the page address.
                openWeb("公司简介", ApiUrls.GUIDE_INSTRUCTION_URL);
            }
        });

        userProtocolRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeb("注册协议", ApiUrls.GUIDE_REGISTER_URL);
            }
        });

        contactUsRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dials the fixed contact number through SystemUtils.call with the activity
                // context. Nothing on this screen handles the result of the call.
                SystemUtils.call(context, "13800000000");
            }
        });
        checkUpdateRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing in this screen reacts to the outcome of the check.
                Beta.checkUpgrade();
            }
        });
    }

}
