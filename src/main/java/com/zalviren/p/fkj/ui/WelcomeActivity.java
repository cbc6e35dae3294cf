/*
 * Splash screen that tries an automatic login and then chooses the next screen. If stored data
 * says the user is logged in, onCreate starts a login task with the saved phone and password hash,
 * and a successful reply in handleServiceEvent opens MainActivity in a fresh task. Separately,
 * onStart arms a three-second timer that cancels any pending request, sets ignoreLogin and opens
 * LoginActivity, so a late reply no longer navigates. onStop drops the timer, and each onStart
 * resets the flag and restarts the countdown.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.service.LocalDataService;
import com.zalviren.p.fkj.service.LoginService;

public class WelcomeActivity extends BaseActivity {

    /**
     * Set when the timeout has sent the user to the login screen; toMain checks it so that a reply
     * arriving afterwards is ignored.
     */
    private boolean ignoreLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        myStatusBar(this);
        localDataService = bindService(LocalDataService.class);
        loginService = bindService(LoginService.class);
        if (localDataService.isLogin()) {
            loginReq = loginService.runTask(BaseParam.to(TaskEvent.LOGIN_LOGIN, LoginService.KEY_LOGIN_PHONE,
                    localDataService.getPhone4Login(""), LoginService.KEY_LOGIN_PWD_MD5, localDataService.getPwdMd54Login("")));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ignoreLogin = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // loginReq stays null when there is no saved login, so the timer then goes
                // straight to LoginActivity.
                if (loginReq != null) {
                    loginReq.cancel("自动登录超时", null);
                }
                ignoreLogin = true;
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                finish();
            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    private LoginService loginService;
    private BaseReq loginReq;

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        switch (req.eventType) {
            case LOGIN_LOGIN:
                if (taskResp.isSuccessFromSvr()) {
                    toMain();
                } else {
                    // Concatenating with "" keeps a null message from failing; it is shown as the
                    // text "null".
                    Toast.makeText(this, "" + taskResp.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private LocalDataService localDataService;

    public void toMain() {
        if (!ignoreLogin) {
            handler.removeCallbacksAndMessages(null);
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            // Clearing the task removes this splash and anything else in it, so Back does not
            // return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private Handler handler = new Handler();
}
