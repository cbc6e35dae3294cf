/*
 * Resets a password with a phone number, an SMS code and a new password. The code button has a
 * checker that accepts only an 11-character phone and shows a toast otherwise; a tap on it sends
 * LOGIN_FIND_SMS. Submitting validates all three fields into the reg* fields, then sends
 * LOGIN_FIND with the password hashed by LoginService.toMd5. Each request that starts shows the
 * loading overlay, and handleServiceEvent hides it when the answer arrives. A successful
 * LOGIN_FIND closes the screen.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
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
import com.zalviren.p.fkj.utils.Checker;
import com.zalviren.p.fkj.view.GetCodeView;
import com.zalviren.p.fkj.view.LoadingView;

public class FindActivity extends BaseActivity implements View.OnClickListener{

    private GetCodeView codeBtnView;

    private EditText phoneView;

    private EditText codeView;

    private EditText pwdView;

    private View submitView;

    /**
     * Values captured by checkBeforeReg and reused to build the LOGIN_FIND request. They hold
     * valid input only after that check returns true.
     */
    private String regPhone;

    private String regSms;

    private String regPwd;

    private LoadingView loadingView;

    private LoginService loginService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_reg);
        phoneView = findViewById(R.id.find_phone);
        codeBtnView = findViewById(R.id.find_code_btn);
        codeView = findViewById(R.id.find_code);
        pwdView = findViewById(R.id.find_pwd);
        submitView = findViewById(R.id.find_submit);
        loadingView=findViewById(R.id.find_loading);
        codeBtnView.setOnClickListener(this);

        submitView.setOnClickListener(this);
        // The overlay starts hidden and is shown only while a request is running.
        loadingView.setVisibility(View.GONE);
        loginService = bindService(LoginService.class);
        codeBtnView.setChecker(new GetCodeView.Checker() {
            @Override
            public boolean onCheck() {
                boolean ok = checkBeforeSendSms();
                if (!ok) {
                    Toast.makeText(FindActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                }
                return ok;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_code_btn:
                String phone = phoneView.getText().toString().trim();
                // The phone is sent as typed, after trimming; this branch does not repeat the
                // length check. The overlay is shown only if runTask returned a request.
                BaseReq baseReq = loginService.runTask(BaseParam.to(TaskEvent.LOGIN_FIND_SMS, "phone", phone));
                if (baseReq!=null){
                    //show loading
                    showLoading(null);
                }
                break;
            case R.id.find_submit:
                if (checkBeforeReg()){
                    // Only the hash of the password is sent; the plain text stays in regPwd. The
                    // keyboard is hidden only when the request has started.
                    BaseReq findReq = loginService.runTask(BaseParam.to(TaskEvent.LOGIN_FIND, "phone", regPhone, "code", regSms, "pwdMd5", LoginService.toMd5(regPwd)));
                    if (findReq!=null){
                        hideKeyboard();
                        showLoading(null);
                    }
                }
                break;
        }
    }

    /**
     * Checks the phone, then the code, then the password, and stops at the first failure with a
     * toast. For example, a 10-character phone fails before the code field is even read.
     * Checker.pwd returns null for an acceptable password and an error message otherwise.
     */
    private boolean checkBeforeReg() {
        regPhone = phoneView.getText().toString().trim();
        if (regPhone.length() != 11) {
            Toast.makeText(this, "请输入11位正确的手机号码", Toast.LENGTH_SHORT).show();
            return false;
        }
        regSms = codeView.getText().toString().trim();
        if (regSms.length() != 6) {
            Toast.makeText(this, "请输入6位正确的验证码", Toast.LENGTH_SHORT).show();
            return false;
        }
        regPwd = pwdView.getText().toString().trim();

        String errMsg = Checker.pwd(regPwd);
        if (errMsg != null) {
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean checkBeforeSendSms(){
        String phone = phoneView.getText().toString().trim();
        // Checks length only, not whether the characters are digits.
        if (phone.length() != 11) return false;
        return true;
    }

    /**
     * The content argument has no effect; only the overlay's visibility changes.
     */
    public void showLoading(String content) {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading(String content) {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void handleServiceEvent(BaseReq req, BaseResp taskResp) {
        switch (req.eventType) {
            case LOGIN_FIND_SMS:
                hideLoading(null);
                if (!taskResp.isSuccessFromSvr()) {
                    // On failure the code button is put into ST_IDLE and the error is toasted.
                    // Success leaves the button as it is.
                    codeBtnView.toState(GetCodeView.ST_IDLE);
                    Toast.makeText(this, "获取验证码失败:" + taskResp.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case LOGIN_FIND:
                hideLoading(null);
                if (taskResp.isSuccessFromSvr()){
                    // On success, the server's message in errorMsg is shown and the screen
                    // finishes. The "" + turns a null message into the text "null".
                    Toast.makeText(this,""+ taskResp.errorMsg,Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    Toast.makeText(this, "" + taskResp.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
