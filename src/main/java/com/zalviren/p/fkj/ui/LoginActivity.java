/*
 * Handles phone-and-password sign-in and shows a stored credential as a filled password field.
 * onResume and onNewIntent call updateUI, which reads the saved phone and password hash from
 * LocalDataService into loginInfo and fills both fields. The password watcher and loginInfo.isMd5
 * together decide whether a submit sends that stored hash or the MD5 of what was typed. Submit
 * validates the fields, runs a LOGIN_LOGIN task on LoginService and shows the loading view. The
 * reply arrives in handleServiceEvent, which either opens MainActivity on a fresh task or shows
 * the server's error text.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.service.LocalDataService;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.view.LoadingView;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText         phoneView;
    private EditText         pwdView;
    private View             findView;
    private View             submitView;
    private View             regView;
    private LoginService     loginService;
    private LoadingView      loadingView;
    private LocalDataService localDataService;
    private String           loginPhone;
    private String           loginPwd;

    /**
     * Credential state shared by updateUI, the password watcher and onClick; while isMd5 is true,
     * pwd is only the text shown in the field and pwdMd5 is what gets sent.
     */
    private LoginInfo loginInfo = new LoginInfo();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        needCheckNet = false;
        isAppDead = false;
        isShowNetErr = false;

        setContentView(R.layout.activity_login);

        phoneView = findViewById(R.id.login_phone);
        pwdView = findViewById(R.id.login_pwd);
        findView = findViewById(R.id.login_find);
        submitView = findViewById(R.id.login_submit);
        regView = findViewById(R.id.login_reg);
        loadingView = findViewById(R.id.login_loading);

        findView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        regView.setOnClickListener(this);
        loadingView.setVisibility(View.GONE);

        loginService = bindService(LoginService.class);
        localDataService = bindService(LocalDataService.class);

        // Clearing the field calls setText(""), which runs afterTextChanged again; isMd5 is
        // already false by then, so the second pass does nothing and there is no loop.
        pwdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the stored-password placeholder clears it, so a typed password is sent.
                if (loginInfo.isMd5 && !loginInfo.pwd.contentEquals(s)) {
                    loginInfo.isMd5 = false;
                    pwdView.setText("");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * An empty string is the default when nothing is saved. A saved phone of 11 characters plus a
     * non-empty hash fills both fields. A phone of any other length clears both fields, even if a
     * hash is saved.
     */
    private void updateUI() {
        String phone = localDataService.getPhone4Login("");
        String pwdMd5 = localDataService.getPwdMd54Login("");
        if (phone.length() == 11) {
            loginInfo.phone = phone;
            phoneView.setText(loginInfo.phone);
        } else {
            phoneView.setText("");
        }
        if (phone.length() == 11 && pwdMd5.length() > 0) {
            // isMd5 and pwd must be set before setText, because setText fires the watcher; the
            // field then equals pwd, so the watcher leaves it alone.
            loginInfo.isMd5 = true;
            loginInfo.pwd = "123456";
            loginInfo.pwdMd5 = pwdMd5;
            pwdView.setText(loginInfo.pwd);
        } else {
            loginInfo.isMd5 = false;
            pwdView.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_find:
                startActivity(new Intent(this, FindActivity.class));
                break;
            case R.id.login_submit:
                // The placeholder is 6 characters, so it passes the minimum-length check in
                // checkBeforeLogin.
                if (checkBeforeLogin()) {
                    BaseReq req;
                    // The phone sent is the trimmed text now in the field, not loginInfo.phone.
                    if (loginInfo.isMd5) {
                        req = loginService.runTask(BaseParam
                                .to(TaskEvent.LOGIN_LOGIN, "phone", loginPhone, "pwdMd5", loginInfo.pwdMd5));
                    } else {
                        req = loginService.runTask(BaseParam
                                .to(TaskEvent.LOGIN_LOGIN, "phone", loginPhone, "pwdMd5", LoginService.toMd5(loginPwd)));
                    }
                    // The loading view appears only when runTask returns a request;
                    // handleServiceEvent hides it again.
                    if (req != null) showLoading(null);
                }
                break;
            case R.id.login_reg:
                startActivity(new Intent(this, ProvinceListActivity.class));
                break;
        }
    }

    /**
     * Besides validating, this stores the trimmed field values in loginPhone and loginPwd, which
     * onClick reads right after. Example: " 12345678901 " trims to 11 characters and passes.
     */
    private boolean checkBeforeLogin() {
        loginPhone = phoneView.getText().toString().trim();
        if (loginPhone.length() != 11) {
            Toast.makeText(this, "请输入11位正确的手机号码", Toast.LENGTH_SHORT).show();
            return false;
        }
        loginPwd = pwdView.getText().toString().trim();
        if (loginPwd.length() < 6) {
            Toast.makeText(this, "请输入至少6位密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void handleServiceEvent(BaseReq req, BaseResp taskResp) {
        switch (req.eventType) {
            case LOGIN_LOGIN:
                // Loading is hidden before the branch, so it goes away on both success and
                // failure.
                hideLoading(null);
                if (taskResp.isSuccessFromSvr()) {
                    toMain();
                } else {
                    // The "" + prefix turns a null errorMsg into the text "null" instead of
                    // passing null to the toast.
                    Toast.makeText(this, "" + taskResp.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateUI();
    }

    public void toMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this activity, so Back from MainActivity does not come back to
        // the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showLoading(String tag) {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading(String tag) {
        loadingView.setVisibility(View.GONE);
    }

    class LoginInfo {
        String  phone;
        String  pwd;
        boolean isMd5;
        String  pwdMd5;
    }
}
