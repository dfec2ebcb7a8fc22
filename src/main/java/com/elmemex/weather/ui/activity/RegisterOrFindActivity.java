/*
 * Runs one screen for either signing up by phone or resetting a forgotten password, chosen by the
 * "workType" intent extra ("add" or "reset"). Text watchers swap between inactive and active
 * copies of the get-code and submit buttons. Tapping get-code requests an SMS code and starts a
 * 30-second countdown, in which a Timer posts message 1 each second. Submitting first verifies the
 * code. On success the handler runs registerByPhone or findPwd, which store the phone number and
 * hashed password in SPUtil and close the screen. Network callbacks report through msg(int) codes,
 * and the handler on the main thread shows the result.
 */
package com.elmemex.weather.ui.activity;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmemex.base.BaseApplication;
import com.elmemex.base.baseclass.BaseActivity;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.KeyBoardUtlis;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.RegularUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.ToastUtil;
import com.elmemex.weather.R;
import com.elmemex.weather.bean.DataBean;
import com.elmemex.weather.utils.HttpUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class RegisterOrFindActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvGetCode1, tvGetCode2, tvBtn1, tvBtn2, tvTitle;
    private EditText etRegisterPhone, etRegisterCode, etRegisterPwd;
    private ImageView ivBack;
    /**
     * type holds "add" or "reset" and is read by setTextTip and checkCode; errMsg is filled by a
     * callback just before msg(5), and the handler shows it as a toast.
     */
    private String type, errMsg;
    private TextWatcher watcher, phoneWatcher;
    /**
     * Stays null while no countdown runs; countDown creates it lazily and showDownTime cancels it
     * and sets it back to null.
     */
    private Timer timer = null;
    /**
     * Seconds left on the countdown label, counted down by showDownTime.
     */
    private int downNum;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_or_find;
    }

    @Override
    protected void initView() {
        initImmersionBar(android.R.color.transparent);
        mImmersionBar.statusBarDarkFont(true).init();
        tvGetCode1 = findViewById(R.id.tv_getcode_1);
        tvGetCode2 = findViewById(R.id.tv_getcode_2);
        tvBtn1 = findViewById(R.id.tv_register_btn_1);
        tvBtn2 = findViewById(R.id.tv_register_btn_2);
        tvTitle = findViewById(R.id.tv_register_title);

        etRegisterPhone = findViewById(R.id.et_register_phone);
        etRegisterCode = findViewById(R.id.et_register_code);
        etRegisterPwd = findViewById(R.id.et_register_pwd);

        ivBack = findViewById(R.id.iv_register_back);

        tvGetCode1.setOnClickListener(this);
        tvGetCode2.setOnClickListener(this);
        tvBtn2.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // The two watcher fields are only created inside setWatcher, so this call must come before
        // the registrations below.
        setWatcher();
        etRegisterPhone.addTextChangedListener(phoneWatcher);
        // The phone field has both watchers: one controls the get-code button, the other the
        // submit button.
        etRegisterPhone.addTextChangedListener(watcher);
        etRegisterCode.addTextChangedListener(watcher);
        etRegisterPwd.addTextChangedListener(watcher);

        // The same value later decides, in checkCode, whether a verified code leads to
        // registration or to a password reset.
        type = getIntent().getStringExtra("workType");
        setTextTip();
        KeyBoardUtlis.autoShowKeyBoard(etRegisterPhone);
    }

    private void setTextTip() {
        // Any other value keeps whatever texts and hints the layout defines.
        switch (type) {
            case "add":
                tvTitle.setText("账号注册");
                tvBtn1.setText("注册");
                tvBtn2.setText("注册");
                etRegisterPwd.setHint("密码");
                break;
            case "reset":
                tvTitle.setText("找回密码");
                etRegisterPwd.setHint("设置新密码");
                tvBtn1.setText("确定修改");
                tvBtn2.setText("确定修改");
                break;
        }
    }

    private void setWatcher() {
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The live submit button appears only while all three fields are non-empty;
                // clearing any one of them brings back the inactive copy.
                if (etRegisterPhone.getText().length() > 0 && etRegisterCode.getText().length() > 0
                        && etRegisterPwd.getText().length() > 0) {
                    visible(tvBtn2);
                    gone(tvBtn1);
                } else {
                    visible(tvBtn1);
                    gone(tvBtn2);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Only exactly 11 characters are validated; typing a 12th character or deleting
                // one drops into the else branch.
                if (charSequence.length() == 11) {
                    if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString())) {
                        tvGetCode1.setVisibility(View.GONE);
                        tvGetCode2.setVisibility(View.VISIBLE);
                    } else {
                        // An 11-character number that fails validation leaves both get-code
                        // buttons as they were.
                        ToastUtil.showShortToast("手机号填写有误");
                    }
                } else {
                    // Phone number changed: show the disabled button and stop a running countdown
                    tvGetCode1.setVisibility(View.VISIBLE);
                    tvGetCode2.setVisibility(View.GONE);
                    // Setting downNum to 1 ends the countdown one tick later: showDownTime shows
                    // "1", drops the count to 0 and schedules a tick, and that tick takes the
                    // ending branch, which resets the button.
                    if (timer != null) {
                        downNum = 1;
                        showDownTime();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The countdown starts before the request is sent. The button stays unclickable until
        // showDownTime reaches its ending branch.
        if (id == R.id.tv_getcode_2) {
            downNum = 30;
            countDown();
            getRegisterCode();
            tvGetCode2.setClickable(false);
        } else if (id == R.id.tv_register_btn_2) {
            KeyBoardUtlis.autoDismissKeyBoard(etRegisterPwd);
            checkCode();
        } else if (id == R.id.tv_getcode_1) {
            // This copy is visible only while the phone field does not hold a valid 11-digit
            // number.
            ToastUtil.showShortToast("手机号填写有误");
        } else if (id == R.id.iv_register_back) {
            finish();
        }
    }

    private void showDownTime() {
        LogUtils.INSTANCE.e("" + downNum);
        // Reached after a normal run, after message 2 sets downNum to 0, or after a phone edit
        // sets it to 1. Resets the count to 30, clears the "iscode" flag, re-enables the button
        // and closes the loading dialog.
        if (downNum <= 0) {
            downNum = 30;
            timer.cancel();
            timer = null;
            SPUtil.getInstance().putBoolean("iscode", false);
            tvGetCode2.setText("重新获取");
            tvGetCode2.setClickable(true);
            loadingDialog.dismiss();
        } else {
            // The count is shown before it is lowered: starting at 30, the label reads 30 down to
            // 1, and the next tick ends the countdown, about 31 seconds in total.
            tvGetCode2.setText("" + downNum);
            downNum--;
            countDown();
        }
    }

    /**
     * Schedules one task 1000 ms ahead rather than a repeating one; each tick schedules the next
     * through showDownTime. The task runs on the Timer's thread, so it posts message 1 so that the
     * label is updated on the handler's thread.
     */
    private void countDown() {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                msg(1);
                LogUtils.INSTANCE.e("发送消息成功");
            }
        }, 1000);
    }

    /**
     * Reached through handler message 8 once the code has been verified. The password is sent as
     * an MD5 hash, and TreeMap iterates the parameters in sorted key order.
     */
    private void findPwd() {
        if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) ||
                RegularUtils.isPassword(etRegisterPwd.getText().toString())) {


            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("code", etRegisterCode.getText().toString());
            map.put("password", MD5Utlis.md5(etRegisterPwd.getText().toString()));

            loadingDialog.setTitleText("修改密码中...");
            loadingDialog.show();
            HttpUtils.getData(map, "passport.setPassByFind", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String json) {
                    LogUtils.INSTANCE.e("修改密码----------------->" + json);
                    try {
                        DataBean bean = GsonUtils.parseObject(json, DataBean.class);
                        // A response message other than "OK" is shown to the user through errMsg
                        // and message 5. Parse failures, including a missing message, go to
                        // message 2.
                        if (bean.getMsg().equals("OK")) {
                            msg(6);
                            SPUtil.getInstance().putString("username", etRegisterPhone.getText().toString());
                            SPUtil.getInstance().putString("userpwd", MD5Utlis.md5(etRegisterPwd.getText().toString()));
                            SPUtil.getInstance().putBoolean("isrememberuser", true);
                            finish();
                        } else {
                            errMsg = GsonUtils.parseObject(json, DataBean.class).getMsg();
                            msg(5);
                        }
                    } catch (Exception e) {
                        msg(2);
                    }


                }

                @Override
                public void onFailure(String json, Exception e) {
                    msg(2);
                }
            });
        } else {
            ToastUtil.showShortToast("手机号或密码格式错误");
        }
    }

    /**
     * Reached through handler message 7. Besides the mobile number, code and hashed password, it
     * sends the process name as "package" and the manifest "CHANNEL" meta-data as "platform".
     */
    private void registerByPhone() {
        LogUtils.INSTANCE.e("-------------------" + RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) +
                "-------" + RegularUtils.isPassword(etRegisterPwd.getText().toString()));
        if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) &&
                RegularUtils.isPassword(etRegisterPwd.getText().toString())) {
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("code", etRegisterCode.getText().toString());
            map.put("package", getApplicationInfo().processName);
            map.put("password", MD5Utlis.md5(etRegisterPwd.getText().toString()));
            map.put("platform", PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL"));

            loadingDialog.setTitleText("注册账号中...");
            loadingDialog.show();
            HttpUtils.getData(map, "passport.registerByMobile", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String json) {
                    Log.e("注册账号----------->", json);
                    try {
                        DataBean bean = GsonUtils.parseObject(json, DataBean.class);
                        if (bean.getMsg().equals("OK")) {
                            msg(4);
                            // finish() does not return from this method, so the credential writes
                            // after the if/else still run on success; the return in the else
                            // branch skips them on failure.
                            SPUtil.getInstance().putBoolean("isrememberpwd", true);
                            finish();
                        } else {
                            Log.e("errMsg------>", GsonUtils.parseObject(json, DataBean.class).getMsg());
                            errMsg = GsonUtils.parseObject(json, DataBean.class).getMsg();
                            msg(5);
                            return;
                        }
                        SPUtil.getInstance().putString("username", etRegisterPhone.getText().toString());
                        SPUtil.getInstance().putString("userpwd", MD5Utlis.md5(etRegisterPwd.getText().toString()));
                        SPUtil.getInstance().putBoolean("isrememberuser", true);
                    } catch (Exception e) {
                        msg(2);
                    }
                }

                @Override
                public void onFailure(String json, Exception e) {
                    msg(2);
                }
            });
        } else {
            ToastUtil.showShortToast("手机号或密码格式错误");
        }
    }

    /**
     * Sends only the mobile number and package name. Replies become message 3 (sent), 9 (refused
     * by server) or 2 (failure); message 3 has no case of its own and only closes the loading
     * dialog.
     */
    private void getRegisterCode() {
        if (!RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString())) {
            ToastUtil.showShortToast("手机号或密码格式错误");
        } else {
            loadingDialog.setTitleText("正在获取验证码");
            loadingDialog.show();
            Map<String, String> map = new TreeMap<>();
            map.put("mobile", etRegisterPhone.getText().toString());
            map.put("package", getApplicationInfo().processName);
            HttpUtils.getData(map, "passport.regcode", new HttpUtils.RequestCallback() {
                @Override
                public void onSuccess(String json) {
                    LogUtils.INSTANCE.e("获取验证码---------->" + json);
                    try {
                        DataBean bean = GsonUtils.parseObject(json, DataBean.class);
                        if (bean.getMsg().equals("OK")) {
                            msg(3);
                        } else {
                            msg(9);
                        }
                    } catch (Exception e) {
                        msg(2);
                    }

                }

                @Override
                public void onFailure(String json, Exception e) {
                    msg(2);
                }
            });
        }
    }

    /**
     * The code must have at least 5 characters, so "1234" gets the error toast without any
     * request. The phone number and password formats are checked here too, so a format error shows
     * up before any request is made.
     */
    private void checkCode() {
        final String code = etRegisterCode.getText().toString();
        if (!TextUtils.isEmpty(code) && code.length() >= 5) {
            if (RegularUtils.validatePhoneNumber(etRegisterPhone.getText().toString()) &&
                    RegularUtils.isPassword(etRegisterPwd.getText().toString())) {
                Map<String, String> map = new TreeMap<>();
                map.put("mobile", etRegisterPhone.getText().toString());
                map.put("key", code);

                loadingDialog.setTitleText("正在验证...");
                loadingDialog.show();
                HttpUtils.getData(map, "passport.checkcode", new HttpUtils.RequestCallback() {
                    @Override
                    public void onSuccess(String json) {
                        LogUtils.INSTANCE.e("校验验证码", json);
                        try {
                        DataBean bean = GsonUtils.parseObject(json, DataBean.class);
                        if (bean.getMsg().equals("OK")) {
                            // Choosing registration or reset through the handler makes the next
                            // request start from the main thread.
                            switch (type) {
                                case "add":
                                    msg(7);
                                    break;
                                case "reset":
                                    msg(8);
                                    break;
                            }
                        } else {
                            errMsg = bean.getMsg();
                            msg(5);
                        }
                        }catch (Exception e){
                            msg(2);
                        }
                    }

                    @Override
                    public void onFailure(String json, Exception e) {
                        msg(2);
                    }
                });
            } else {
                ToastUtil.showShortToast("手机号或密码格式错误");
            }
        } else {
            ToastUtil.showShortToast("验证码错误");
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, which
     * is the main thread, so every case may touch views. Codes: 1 countdown tick, 2 failure, 3
     * code sent, 4 registered, 5 server message, 6 password changed, 7 and 8 continue to
     * registration or reset, 9 code request refused.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Countdown ticks must not close a loading dialog that a pending request still shows.
            if (msg.what != 1) {
                loadingDialog.dismiss();
            }
            switch (msg.what) {
                case 2:
                    ToastUtil.showShortToast("请求失败，请重试");
                    // Zeroing the count makes the next countdown tick, if a countdown is running,
                    // take the ending branch, which re-enables get-code after a failed request.
                    downNum = 0;
                    break;
                case 4:
                    ToastUtil.showShortToast("注册成功");
                    break;
                case 5:
                    ToastUtil.showShortToast(errMsg);
                    break;
                case 9:
                    ToastUtil.showShortToast("请求错误");
                    break;
                case 6:
                    ToastUtil.showShortToast("密码修改成功");
                    break;
                case 7:
                    registerByPhone();
                    break;
                case 1:
                    showDownTime();
                    break;
                case 8:
                    findPwd();
                    break;
            }
        }
    };

    /**
     * Message.obtain takes a message from the system pool rather than allocating a new one each
     * time.
     */
    private void msg(int i) {
        Message msg = Message.obtain();
        msg.what = i;
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen; a tick sent meanwhile takes the ending branch
        downNum = 0;
        if (timer != null) timer.cancel();
        // Drops ticks already queued on the handler, which cancelling the timer alone would not
        // remove.
        handler.removeMessages(1);
    }

}
