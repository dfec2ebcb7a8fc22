/*
 * Signs a user in by phone number and password, or hands off to QQ or WeChat authorization, and
 * records the outcome in SPUtil preferences. initView wires the views, builds the watcher before
 * attaching it, and links the agreement text. onClick lets each login path run only when the
 * agreement box is checked. login posts the mobile number and MD5 password through HttpUtils; its
 * callback stores or clears the remembered credentials, then posts a code to the main-thread
 * handler for the toast. Each resume replays a remembered login with the stored hash and starts a
 * short loop that closes the screen once the third-party login flag is true.
 */
package com.elmemex.weather.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmemex.base.AgreementContentActivity;
import com.elmemex.base.BaseConstant;
import com.elmemex.base.WebViewActivity;
import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.KeyBoardUtlis;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.RegularUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtil;
import com.elmemex.weather.R;
import com.elmemex.weather.bean.DataBean;
import com.elmemex.weather.bean.UserBean;
import com.elmemex.weather.utils.BaseUiListener;
import com.elmemex.weather.utils.HttpUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.TreeMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText etUserName, etUserPwd;
    private TextView tvLogin1, tvLogin2, tvAddUser, tvResetPwd;
    private ImageView ivLoginByQQ, ivLoginByWX, ivBack;
    private BaseUiListener mIUiListener;
    private Tencent mTencent;
    private IWXAPI api;
    TextView yinsiTipText;
    /**
     * Server message text for code 2. It is assigned before msg(2) is posted, because
     * handleMessage reads it later on the main thread.
     */
    private String errmsg;

    /**
     * Bound to the main looper so HTTP callbacks can show toasts from any thread. Every code first
     * closes the loading dialog: 1 means success, 2 shows errmsg, 3 shows a generic retry text,
     * and any other code only closes the dialog.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            if (msg.what == 1) {
                ToastUtil.showShortToast("登录成功");
            } else if (msg.what == 2) {
                ToastUtil.showShortToast(errmsg);
            } else if (msg.what == 3) {
                ToastUtil.showShortToast("请求失败,请重试");
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean isActionBar() {
        return true;
    }

    @Override
    protected void initView() {
        initImmersionBar(R.color.transparent);
        actionBar.setVisibility(View.GONE);
        mImmersionBar.statusBarDarkFont(true).init();

        regToWx();
        tvLogin1 = findViewById(R.id.tv_login_1);
        tvLogin2 = findViewById(R.id.tv_login_2);
        tvAddUser = findViewById(R.id.tv_add_user);
        tvResetPwd = findViewById(R.id.tv_reset_pwd);
        etUserName = findViewById(R.id.tv_user_name);
        etUserPwd = findViewById(R.id.et_user_pwd);
        ivLoginByQQ = findViewById(R.id.iv_login_qq);
        ivLoginByWX = findViewById(R.id.iv_login_wx);
        ivBack = findViewById(R.id.iv_register_back);
        yinsiTipText = findViewById(R.id.yinsiTipText);
        // For the _vivo channel the third-party login row is hidden. INVISIBLE keeps its layout
        // space, unlike GONE.
        if (BaseConstant.INSTANCE.getChannel().equals("_vivo")) {
            findViewById(R.id.otherLogin).setVisibility(View.INVISIBLE);
        }
        // Must run before the addTextChangedListener calls below, since watcher stays null until
        // initWatch assigns it.
        initWatch();

        tvLogin2.setOnClickListener(this);
        tvAddUser.setOnClickListener(this);
        tvResetPwd.setOnClickListener(this);
        ivLoginByQQ.setOnClickListener(this);
        ivLoginByWX.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        etUserName.addTextChangedListener(watcher);
        etUserPwd.addTextChangedListener(watcher);


        SpannableString s1 = new SpannableString("《用户服务协议》");
        SpannableString s2 = new SpannableString("《隐私政策》");

        s1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoginActivity.this, AgreementContentActivity.class);
                intent.putExtra(AgreementContentActivity.FLAG, AgreementContentActivity.FLAG_FUWU);
                startActivity(intent);
            }
        }, 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        s2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.Companion.goToPrivacyPolicy(LoginActivity.this);
            }
        }, 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // The two clickable spans are placed inside the notice sentence. setMovementMethod below
        // is what lets the spans receive taps.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder()
                .append("请您在使用前仔细阅读")
                .append(s1)
                .append("和")
                .append(s2)
                .append(",开始使用代表您已阅读并同意。");
        yinsiTipText.setText(spannableStringBuilder);
        yinsiTipText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * One watcher shared by both input fields.
     */
    private TextWatcher watcher;

    private void initWatch() {
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads both fields rather than s, because one watcher serves both. For example, a
                // typed name with an empty password keeps tvLogin1 shown. Only tvLogin2 has a
                // click listener, so login can be tapped only while both fields hold text.
                if (etUserName.getText().length() > 0 && etUserPwd.getText().length() > 0) {
                    gone(tvLogin1);
                    visible(tvLogin2);
                } else {
                    gone(tvLogin2);
                    visible(tvLogin1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_login_2) {
            // Password, QQ and WeChat login all stop here with the same toast until the isAgree
            // box is checked.
            if (!((CheckBox) findViewById(R.id.isAgree)).isChecked()) {
                Toast.makeText(this, "请先同意《隐私政策》和《用户协议》", Toast.LENGTH_SHORT).show();
                return;
            }
            KeyBoardUtlis.autoDismissKeyBoard(etUserName, etUserPwd);
            login();
        } else if (id == R.id.tv_add_user) {
            Intent intent = new Intent(this, RegisterOrFindActivity.class);
            // workType tells RegisterOrFindActivity which flow to run: add for sign-up, reset for
            // password reset.
            intent.putExtra("workType", "add");
            startActivity(intent);
        } else if (id == R.id.tv_reset_pwd) {
            Intent intent = new Intent(this, RegisterOrFindActivity.class);
            intent.putExtra("workType", "reset");
            startActivity(intent);
        } else if (id == R.id.iv_login_qq) {
            if (!((CheckBox) findViewById(R.id.isAgree)).isChecked()) {
                Toast.makeText(this, "请先同意《隐私政策》和《用户协议》", Toast.LENGTH_SHORT).show();
                return;
            }
            loginByQQ();
        } else if (id == R.id.iv_login_wx) {
            if (!((CheckBox) findViewById(R.id.isAgree)).isChecked()) {
                Toast.makeText(this, "请先同意《隐私政策》和《用户协议》", Toast.LENGTH_SHORT).show();
                return;
            }
            loginByWX();
        } else if (id == R.id.iv_register_back) {
            finish();
        }
    }

    private void loginByWX() {
        // The auth request goes out only if the client app is installed. The loading dialog shown
        // afterwards is dismissed by onResume when the user comes back.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
            loadingDialog.show();
        }
    }

    private void loginByQQ() {
        // A new listener is made for each attempt. onActivityResult hands the QQ result to this
        // same instance.
        mIUiListener = new BaseUiListener(getApplicationContext());
        //all表示获取所有权限
        mTencent.login(this, "all", mIUiListener);
    }

    private void login() {
        // The typed password may be empty. In that case the stored hash is sent instead of hashing
        // the text.
        String typed = etUserPwd.getText().toString();
        // Only the MD5 that the server takes is stored; a remembered login leaves the field empty and sends it
        final String pwd = typed.isEmpty() ? SPUtil.getInstance().getString("userpwd", "") : MD5Utlis.md5(typed);
        // The phone must pass validatePhoneNumber. The password rule is skipped when the field is
        // empty. For example, onResume clears the field, so only the phone is checked and pwd is
        // the stored hash.
        if (!(RegularUtils.validatePhoneNumber(etUserName.getText().toString()) && (typed.isEmpty() || RegularUtils.isPassword(typed)))) {
            ToastUtil.showToast("请输入正确的账号或密码");
            return;
        }

        // Request parameters, kept in key order by TreeMap.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("mobile", etUserName.getText().toString());
        map.put("password", pwd);

        loadingDialog.setTitleText("请稍后...");
        loadingDialog.show();

        HttpUtils.getData(map, "passport.loginMobile", new HttpUtils.RequestCallback() {
            @Override
            public void onSuccess(String s) {
                Log.e("test", s);
                String msg = "";
                // A parse failure leaves msg empty, so it fails the OK test and takes the error
                // branch.
                try {
                    UserBean user = GsonUtils.parseObject(s, UserBean.class);
                    msg = user.getMsg();

                } catch (Exception e) {
                }
                try {
                    // Only an exact OK counts as success. A null msg throws here and ends in the
                    // outer catch as code 3.
                    if (msg.equals("OK")) {
                        msg(1);
                        // These flags make the next onResume replay the login with the stored
                        // username and hash. The raw response is kept under userbean.
                        SPUtil.getInstance().putBoolean("islogin", true);
                        SPUtil.getInstance().putBoolean("isrememberuser", true);
                        SPUtil.getInstance().putBoolean("isrememberpwd", true);
                        SPUtil.getInstance().putString("username", etUserName.getText().toString());
                        SPUtil.getInstance().putString("userpwd", pwd);
                        SPUtil.getInstance().putString("userbean", s);
                        finish();
                    } else {
                        try {
                            // The response is parsed a second time only to pull the server's
                            // message into errmsg. If that parse fails, the generic retry text is
                            // used.
                            DataBean user = GsonUtils.parseObject(s, DataBean.class);
                            errmsg = user.getMsg();
                        } catch (Exception e) {
                            errmsg = "请求失败,请重试";
                        }
                        try {
                            msg(2);
                            // Clearing the remember flags stops onResume from replaying the same
                            // rejected credentials on every later resume.
                            SPUtil.getInstance().putBoolean("islogin", false);
                            SPUtil.getInstance().putBoolean("isrememberuser", false);
                            SPUtil.getInstance().putBoolean("isrememberpwd", false);
                            SPUtil.getInstance().putString("username", "");
                            SPUtil.getInstance().putString("userpwd", "");
                        } catch (Exception e) {
                            msg(3);

                        }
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

    private void msg(int i) {
        // Only what is set, since handleMessage reads nothing else from the message.
        Message message = Message.obtain();
        message.what = i;
        handler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes what an earlier login left open, before the remembered login shows its own
        loadingDialog.dismiss();
        // Both remember flags are set together on success and cleared together on failure. With
        // isrememberpwd set, the field is emptied so login() sends the stored hash instead of
        // hashing the text again.
        if (SPUtil.getInstance().getBoolean("isrememberuser", false)) {
            etUserName.setText(SPUtil.getInstance().getString("username"));
            if (SPUtil.getInstance().getBoolean("isrememberpwd", false)) {
                etUserPwd.setText("");
                login();
            }
        }
        // Polls isloginbythird every 500 ms, up to 6 times, which is about 3 seconds after resume.
        // Once the flag is true, it marks the user logged in, clears username and closes the
        // screen on the UI thread. Every resume starts a new loop.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 6; i++) {
                    if (SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                SPUtil.getInstance().putBoolean("islogin", true);
                                SPUtil.getInstance().putString("username", "");
                                Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        // break ends the polling, so finish is queued only once.
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    //region 微信登录
    private void regToWx() {
        //通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        //将应用的appId注册到微信
        api.registerApp("YOUR_WX_APP_ID");
    }

    //endregion


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code goes to the QQ SDK, together with the listener made in loginByQQ.
        // Every code still reaches the superclass.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the dialog from staying up after the activity is gone.
        loadingDialog.dismiss();
    }
}
