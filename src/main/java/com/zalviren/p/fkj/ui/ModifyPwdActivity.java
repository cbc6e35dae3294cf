/*
 * Changes the user's password. The submit click runs check, which reads and validates the old, new
 * and confirm fields in that order. Only when all three pass does modPwd start a password task
 * through the user service. check stores the trimmed old and new passwords in fields for modPwd,
 * and both are passed through LoginService.toMd5 before being sent. The result arrives in
 * handleServiceEvent, which hides the loading view and either finishes or shows the server's
 * error.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.utils.Checker;
import com.zalviren.p.fkj.view.LoadingView;

public class ModifyPwdActivity extends BaseActivity {

    private EditText oldPwdView;
    private EditText newPwdView;
    private EditText confirmPwdView;
    private View submitView;
    private LoadingView loadingView;
    private UserService userService;
    private String oldPwd;
    private String newPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        oldPwdView = findViewById(R.id.mod_pwd_old_pwd);
        newPwdView = findViewById(R.id.mod_pwd_new_pwd);
        confirmPwdView = findViewById(R.id.mod_pwd_confirm_pwd);
        submitView = findViewById(R.id.mod_pwd_submit);
        loadingView = findViewById(R.id.mod_pwd_loading);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    modPwd();
                }
            }
        });
        // Bound after the click listener is set, but no click can be handled until onCreate
        // returns, so userService is set before modPwd can use it.
        userService = bindService(UserService.class);
    }

    /**
     * Returns false at the first failing field after showing its message, so later fields are not
     * read. A true result means oldPwd and newPwd hold the checked values.
     */
    private boolean check() {
        oldPwd = oldPwdView.getText().toString().trim();
        String oldCheckResult = Checker.pwd(oldPwd);
        if (oldCheckResult != null) {
            // The old-password failure shows this fixed text instead of the checker's result,
            // which the two later checks do display.
            Toast.makeText(this, "原密码至少6位", Toast.LENGTH_SHORT).show();
            return false;
        }
        newPwd = newPwdView.getText().toString().trim();
        String newCheckResult = Checker.pwd(newPwd);
        if (newCheckResult != null) {
            newPwdView.requestFocus();
            // Focusing the new-password field and selecting all its text lets the user type
            // straight over it.
            newPwdView.setSelection(0, newPwdView.length());
            Toast.makeText(this, newCheckResult, Toast.LENGTH_SHORT).show();
            return false;
        }
        String confirmPwd = confirmPwdView.getText().toString().trim();
        String confirmCheckResult = Checker.confirmPwd(newPwd, confirmPwd);
        if (confirmCheckResult != null) {
            Toast.makeText(this, confirmCheckResult, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void modPwd() {
        BaseReq req = userService.runTask(BaseParam.to(TaskEvent.USER_MOD_PWD, "pwd", LoginService.toMd5(oldPwd), "newPwd", LoginService.toMd5(newPwd)));
        // Loading is shown only when a task was started; a null request leaves the screen
        // unchanged with no message.
        if (req != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case USER_MOD_PWD:
                handleModPwd(req, taskResp);
                break;
            default:
                break;
        }

    }

    private void handleModPwd(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }
}
