/*
 * Profile tab that shows the signed-in user's name, verification status, total deposit and avatar,
 * and links to settings, bike management, repairs, store rating, about, sharing and two web pages.
 * User data is fetched from the self endpoint on every onResume, stored through UserDbHelper and
 * then drawn by showUserInfo. A 403001 status instead blanks the stored token and restarts at
 * login. Share content is built once in initData and reused by both WeChat targets offered in a
 * bottom dialog, with results reported through shareListener. Requests are tagged with the
 * fragment so onDestroy can cancel them.
 */
package com.yzq.rent.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.king.base.util.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.yzq.rent.R;
import com.yzq.rent.activity.AboutUsActivity;
import com.yzq.rent.activity.BikeManageActivity;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.MyRepairActivity;
import com.yzq.rent.activity.ProfileActivity;
import com.yzq.rent.activity.SettingsActivity;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends com.king.base.BaseFragment {

    private ImageView settingsIcon;
    private TextView nicknameText;
    private TextView authStatusText;
    private TextView depositText;
    private ImageView headPortraitView;
    private CardView profileCard;
    private RelativeLayout bikeManageLayout;
    private RelativeLayout repairLayout;
    private RelativeLayout gradeAppLayout;
    private RelativeLayout aboutAppLayout;
    private RelativeLayout shareFriendLayout;
    private RelativeLayout myServiceLayout;
    private RelativeLayout cooperationLayout;

    /**
     * Built once in buildShareContent and reused for every share. It holds the link, the app name
     * as title, the description and the thumbnail.
     */
    private UMWeb shareContent;

    public static MineFragment newInstance() {

        Bundle args = new Bundle();
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int inflaterRootView() {
        return R.layout.fragment_mine;
    }

    @Override
    public void initUI() {
        settingsIcon = findView(R.id.settings_iv);
        nicknameText = findView(R.id.user_nickname_tv);
        authStatusText = findView(R.id.auth_status_tv);
        depositText = findView(R.id.user_deposit_tv);
        headPortraitView = findView(R.id.head_portrait_iv);
        profileCard = findView(R.id.profile_cardview);

        bikeManageLayout = findView(R.id.bike_manage_rl);
        repairLayout = findView(R.id.my_repair_rl);
        gradeAppLayout = findView(R.id.grade_app_rl);
        aboutAppLayout = findView(R.id.about_app_rl);
        shareFriendLayout = findView(R.id.share_friend_rl);
        myServiceLayout = findView(R.id.my_service_rl);
        cooperationLayout = findView(R.id.cooperation_rl);
    }

    @Override
    public void initData() {
        // Only the share content is prepared here. User data loads in onResume, so it refreshes
        // each time the fragment returns to the foreground.
        buildShareContent();
    }

    @Override
    public void addListeners() {
        profileCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ProfileActivity.class);
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingsActivity.class);
            }
        });

        bikeManageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BikeManageActivity.class);
            }
        });

        repairLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MyRepairActivity.class);
            }
        });

        gradeAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: URI asks a store app to open this package's page. If no app can
                    // handle it, startActivity throws ActivityNotFoundException, which the catch
                    // turns into a toast saying the app is not on a market. FLAG_ACTIVITY_NEW_TASK
                    // opens the store in its own task.
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(getActivity(), "未发布到应用市场");
                }
            }
        });

        aboutAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AboutUsActivity.class);
            }
        });

        shareFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        myServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same "url" and "title" extras that WebActivity is given elsewhere in
                // these fragments.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", ApiUrls.GUIDE_SERVICE_URL);
                intent.putExtra("title", "我的服务");
                startActivity(intent);
            }
        });

        cooperationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", ApiUrls.COOPERATION_INDEX_URL);
                intent.putExtra("title", "合作共赢");
                startActivity(intent);
            }
        });
    }

    private void showShareDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        View shareView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share, null);
        // setContentView must run before getLayoutParams. The view is inflated without a parent,
        // so it has no layout params until the dialog attaches it, and reading them earlier would
        // return null.
        dialog.setContentView(shareView);
        ViewGroup.LayoutParams layoutParams = shareView.getLayoutParams();
        // The width is forced to the full screen width so the sheet spans the bottom edge instead
        // of wrapping its content.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        shareView.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        TextView shareFriendTv = (TextView) shareView.findViewById(R.id.share_friend_tv);
        TextView shareMomentTv = (TextView) shareView.findViewById(R.id.share_moment_tv);
        TextView cancelShareTv = (TextView) shareView.findViewById(R.id.cancel_share_tv);

        shareFriendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the share starts so it does not stay open behind
                // the share flow.
                dialog.dismiss();
                shareToWechat();
            }
        });

        shareMomentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                shareToMoments();
            }
        });

        cancelShareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void buildShareContent() {
        // The thumbnail bitmap is decoded from a drawable resource, once per initData, together
        // with the rest of the share content.
        UMImage image = new UMImage(getActivity(), BitmapFactory.decodeResource(getResources(), R.drawable.default_share_logo));
        shareContent = new UMWeb("https://www.pgyer.com/rentalapp");
        shareContent.setTitle(getString(R.string.app_name));
        shareContent.setDescription("我们是对外卖与同城快递行业，利用互联网平台提供完善用车、服务解决方案的服务平台。本平台致力于为骑手全面解决用车过程中出现的各种问题，确保骑手的工作效率。");
        shareContent.setThumb(image);
    }

    // 分享到微信好友
    private void shareToWechat() {
        // WEIXIN sends to a single chat. The result comes back through shareListener.
        new ShareAction(getActivity())
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .withMedia(shareContent)
                .setCallback(shareListener)
                .share();
    }

    // 分享到微信朋友圈
    private void shareToMoments() {
        // WEIXIN_CIRCLE posts to Moments with the same content and listener as shareToWechat.
        new ShareAction(getActivity())
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(shareContent)
                .setCallback(shareListener)
                .share();
    }

    /**
     * Shared by both share calls. onStart does nothing, and the other callbacks toast success,
     * cancellation, or failure, appending the localized message when a throwable is supplied.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            showToast("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if (throwable != null) {
                showToast("分享失败：" + throwable.getLocalizedMessage());
            } else {
                showToast("分享失败");
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            showToast("已取消分享");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to the share SDK, which handles results from platform
        // flows started by ShareAction.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the share SDK's hold on this activity, then cancels any pending loadUserInfo
        // request tagged with this fragment so its callback does not reach views after
        // destruction.
        UMShareAPI.get(getActivity()).release();
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the card shows the latest server data each time the fragment
        // comes back to the foreground.
        loadUserInfo();
    }

    private void showUserInfo(User user) {
        nicknameText.setText(user.getUsername());
        Drawable authIcon;
        // Verification status picks both the colored or gray icon and the matching label.
        if (user.getIdentity_verified()) {
            authIcon = getResources().getDrawable(R.mipmap.icon_profit_identity);
            authStatusText.setText("已实名认证");
        } else {
            authIcon = getResources().getDrawable(R.mipmap.icon_profit_identity_gray);
            authStatusText.setText("未实名认证");
        }
        // setCompoundDrawables needs explicit bounds. Without them the icon would draw at zero
        // size, so its minimum width and height are used.
        authIcon.setBounds(0, 0, authIcon.getMinimumWidth(), authIcon.getMinimumHeight());
        authStatusText.setCompoundDrawables(authIcon, null, null, null);

        // Both deposits are added as a double. For example, 200 and 100 give 300.0, displayed as
        // "账户总押金：300.0元", always with a decimal part.
        double totalDeposit = user.getBike_deposit() + user.getBattery_deposit();
        depositText.setText("账户总押金：" + totalDeposit + "元");

        // 加载头像，带默认图和圆形变换
        Glide.with(getActivity())
                .load(user.getPortrait_url())
                .placeholder(R.mipmap.img_default_header)
                .error(getResources().getDrawable(R.mipmap.img_default_header))
                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                .into(headPortraitView);
    }

    /**
     * GET to API_SELF_URL, tagged with the fragment so onDestroy can cancel it if the view goes
     * away first.
     */
    private void loadUserInfo() {
        OkHttpUtils
                .get()
                .url(ApiUrls.API_SELF_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        // The raw body is parsed twice: once into BaseResponse for the status and
                        // message, and again as a JSONObject to pull out the "user" object.
                        handleResponse((String) response, id);
                    }

                    public void handleResponse(String response, int id) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        // 403001 is checked before the success code. The token is stored as an
                        // empty string, and login opens with NEW_TASK and CLEAR_TASK so the back
                        // stack is cleared and Back cannot return here.
                        if (baseResponse.getStatus() == 403001) {
                            // 清除 token 后跳转登录页
                            com.king.base.util.PrefsUtils.put(getContext(), "token", "");
                            startActivity(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            return;
                        }
                        if (baseResponse.getStatus() == 200) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                                User user = gson.fromJson(jsonObject.getString("user"), User.class);
                                // The user is persisted, then drawn. A JSONException, for instance
                                // a missing "user" key, skips both and leaves the card as it was.
                                UserDbHelper.saveUser(getActivity(), user);
                                showUserInfo(user);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other status shows the server's own message.
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
