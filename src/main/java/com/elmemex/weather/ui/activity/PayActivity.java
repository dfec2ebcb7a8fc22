/*
 * Sells a VIP membership from four fixed plans shown in a RecyclerView. Two checkboxes pick the
 * payment way, and buy hands the selected plan to PayUtils. Buying needs a stored login and a
 * non-VIP account; otherwise the user is sent to LoginActivity or told they are already VIP. When
 * the user comes back from the payment app, onResume waits three seconds and logs in again, by
 * stored openId or by stored mobile and hash. That refreshes the saved user record, and the
 * handler then reports paid or not paid from GetDataUtils.isVip.
 */
package com.elmemex.weather.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtil;
import com.elmemex.base.widget.loaddialog.LoadingDialog;
import com.elmemex.weather.R;
import com.elmemex.weather.adapter.VipRecylerViewAdapter;
import com.elmemex.weather.bean.DataBean;
import com.elmemex.weather.bean.PayBean;
import com.elmemex.weather.bean.UserBean;
import com.elmemex.weather.utils.GetDataUtils;
import com.elmemex.weather.utils.HttpUtils;
import com.elmemex.weather.utils.PayUtils;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static and set in initView. Used for the already-VIP toast.
     */
    public static Context context;
    RecyclerView recyclerView;
    LinearLayout layout;
    List<PayBean> list;
    CheckBox ckAliPay;
    CheckBox ckWeChatPay;

    /**
     * 0 selects the ck_ali_pay box and 1 the ck_wechat_pay box. toggleChecking copies this onto
     * both boxes.
     */
    int payType;
    /**
     * Counts resumes while isPaying is set; only the count of 1 triggers the refresh. The loading
     * dialog's click listener resets it to 0.
     */
    int showDialog = 0;
    /**
     * Set by buyVip so the next onResume treats the return as coming back from a payment.
     */
    boolean isPaying = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    protected void initView() {
        context = mContext;
        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_btn_buy).setOnClickListener(this);
        ckAliPay = findViewById(R.id.ck_ali_pay);
        ckWeChatPay = findViewById(R.id.ck_wechat_pay);
        layout = findViewById(R.id.web);
        // ck_ali_pay starts checked to match payType 0, which is set below.
        ckAliPay.setChecked(true);
        ckAliPay.setOnClickListener(this);
        ckWeChatPay.setOnClickListener(this);

        payType = 0;
        addDataForlist();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new VipRecylerViewAdapter(list));

        setTitleText("VIP购买");
        actionBar.setLeftIcon(R.mipmap.icon_register_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Tapping the loading dialog closes it and resets showDialog.
        loadingDialog.setClickListener(new LoadingDialog.clickListener() {
            @Override
            public void click() {
                showDialog = 0;
                loadingDialog.dismiss();
            }
        });


    }


    /**
     * The boxes don't exclude each other on their own, so each click rewrites both from payType.
     * For example, tapping the checked wechat box unchecks it, and this sets it back to checked.
     */
    private void toggleChecking() {
        if (payType == 0) {
            ckAliPay.setChecked(true);
            ckWeChatPay.setChecked(false);
        } else {
            ckAliPay.setChecked(false);
            ckWeChatPay.setChecked(true);
        }
    }

    private void addDataForlist() {
        list = new ArrayList<>();
        // The boolean marks a plan as selected, and only this first plan starts with it set.
        // buyVip takes the first bean whose flag is true.
        list.add(new PayBean("VIP13", "永久卡", 18.00,
                true, PackageUtils.getAppName(this) + "永久VIP", PackageUtils.getAppName(this) + "永久VIP"));
        list.add(new PayBean("VIP1", "一个月", 17.00,
                false, PackageUtils.getAppName(this) + "一个月VIP", PackageUtils.getAppName(this) + "一个月VIP"));
        list.add(new PayBean("VIP3", "三个月", 17.99,
                false, PackageUtils.getAppName(this) + "三个月VIP", PackageUtils.getAppName(this) + "三个月VIP"));
        list.add(new PayBean("VIP12", "一年", 22.99,
                false, PackageUtils.getAppName(this) + "一年VIP", PackageUtils.getAppName(this) + "一年VIP"));

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_btn_buy) {
            // A tap while logged out opens LoginActivity instead of paying.
            if (SPUtil.getInstance().getBoolean("islogin", false)) {
                if (!GetDataUtils.isVip()) {
                    buyVip();
                } else {
                    Toast.makeText(context, "您已是VIP", Toast.LENGTH_SHORT).show();
                }
            } else {
                startActivity(new Intent(PayActivity.this, LoginActivity.class));
            }
        } else if (id == R.id.ck_ali_pay) {
            payType = 0;
            toggleChecking();
        } else if (id == R.id.ck_wechat_pay) {
            payType = 1;
            toggleChecking();
        }
    }

    private void buyVip() {
        isPaying = true;
        Log.e("支付测试----->", "开始执行充值事件");
        // If no bean is selected, the empty PayBean is what gets paid.
        PayBean selectedPayBean = new PayBean();
        for (PayBean bean : list) {
            if (bean.getSelect()) {
                selectedPayBean = bean;
                break;
            }
        }
        String payWay = "";
        // The payment way follows the ali box; any other state, including neither box checked,
        // means WX. If the matching app is missing, the method returns before the dialog shows.
        if (ckAliPay.isChecked()) {
            if (!PackageUtils.isAppExist(this, "com.eg.android.AlipayGphone")) {
                ToastUtil.showShortToast("支付宝未安装");
                return;
            }
            payWay = "ALI";
        } else {
            if (!PackageUtils.isAppExist(this, "com.tencent.mm")) {
                ToastUtil.showShortToast("微信未安装");
                return;
            }
            payWay = "WX";
        }
        loadingDialog.show();
        loadingDialog.isVisibility();

        PayUtils.payByWXOrALI(this, layout, selectedPayBean, payWay);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ispaying", "" + isPaying);
        // Only the first resume after buyVip schedules the refresh. For example, with isPaying
        // true, showDialog goes from 0 to 1 and the timer fires 3000 ms later. Both flags are
        // reset right away, so later resumes skip this block.
        if (isPaying) {
            showDialog++;
            LogUtils.INSTANCE.e("showDialog-------->" + showDialog);
            if (showDialog == 1) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Picks the login path that matches how the user signed in, so userbean is
                        // refreshed before isVip is read.
                        if (SPUtil.getInstance().getBoolean("isloginbythird")) {
                            otherLogin();
                        } else {
                            login();
                        }

                    }
                }, 3000);
                isPaying = false;
                showDialog = 0;
            }
        }
        // Checked on every resume, not only after a payment.
        if (SPUtil.getInstance().getBoolean("isvip")) {
            finish();
        }
    }

    private void otherLogin() {

        TreeMap<String, String> map = new TreeMap<>();
        // openId and login type both come from stored preferences.
        map.put("openId", SPUtil.getInstance().getString("openid"));
        map.put("type", SPUtil.getInstance().getString("logintype"));
        HttpUtils.getData(map, "passport.loginThird", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.INSTANCE.e("支付后--------->" + s);
                String msg;
                // The response is parsed as UserBean first, then as DataBean. If both fail, code 3
                // is posted and nothing is stored.
                try {
                    UserBean user = GsonUtils.parseObject(s, UserBean.class);
                    msg = user.getMsg();
                } catch (Exception e) {
                    try {
                        DataBean user = GsonUtils.parseObject(s, DataBean.class);
                        msg = user.getMsg();
                    } catch (Exception e1) {
                        msg(3);
                        return;
                    }
                }
                try {
                    // On OK the response replaces userbean before isVip is checked, so the check
                    // sees the new record. VIP posts code 2 and closes the screen; otherwise code
                    // 1 is posted. A msg other than OK posts nothing.
                    if (msg.equals("OK")) {
                        SPUtil.getInstance().putString("userbean", s);
                        SPUtil.getInstance().putBoolean("isloginbythird", true);
                        if (GetDataUtils.isVip()) {
                            msg(2);
                            finish();
                            return;
                        }
                        msg(1);
                    }
                } catch (Exception e) {
                    msg(3);
                }
            }

            @Override
            public void onFailure(String s, Exception e) {
                msg(3);
            }
        });

    }

    private void login() {
        TreeMap<String, String> map = new TreeMap<>();
        // Replays the mobile login with the stored username and the stored MD5 hash.
        map.put("mobile", SPUtil.getInstance().getString("username"));
        map.put("password", SPUtil.getInstance().getString("userpwd"));
        HttpUtils.getData(map, "passport.loginMobile", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtils.INSTANCE.e("支付后--------->" + s);
                String msg;
                try {
                    UserBean user = GsonUtils.parseObject(s, UserBean.class);
                    msg = user.getMsg();
                } catch (Exception e) {
                    try {
                        DataBean user = GsonUtils.parseObject(s, DataBean.class);
                        msg = user.getMsg();
                    } catch (Exception e1) {
                        msg(3);
                        return;
                    }
                }
                try {
                    if (msg.equals("OK")) {

                        SPUtil.getInstance().putString("userbean", s);
                        if (GetDataUtils.isVip()) {
                            msg(2);
                            finish();
                            return;
                        }
                        msg(1);
                    }
                } catch (Exception e) {
                    msg(3);
                }

            }

            @Override
            public void onFailure(String s, Exception e) {
                msg(3);
            }
        });
    }

    /**
     * Made during field initialization on the main thread, so it runs there even when posted from
     * the Timer or HTTP callbacks. Every code closes the loading dialog first. 1 means the account
     * is not VIP (payment failed), 2 means VIP (paid), and 3 means a request or parse failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if (msg.what == 1) {
                Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(mContext, "请求失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called from background callbacks; the dialog and toast work happens in handler.
     */
    private void msg(int i) {
        Message message = Message.obtain();
        message.what = i;
        handler.sendMessage(message);
    }
}
