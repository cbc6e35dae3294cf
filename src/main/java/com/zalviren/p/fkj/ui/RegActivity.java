/*
 * Runs the registration form: phone number, SMS code and password, tied to a group id passed in by
 * the launching intent. Without a non-negative group id the screen finishes at once. The get-code
 * button's checker requires an 11-character phone before the SMS request is sent. Submit validates
 * every field in checkBeforeReg, which also stores the values, and then sends LOGIN_REG with an
 * MD5 of the password. Replies come back through handleServiceEvent, which hides the loading
 * overlay, resets the code button when the SMS request fails, and returns to LoginActivity when
 * registration succeeds.
 */
package com.zalviren.p.fkj.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.view.GetCodeView;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.TitleView;

public class RegActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This is the intent extra key callers use to pass the group id, which is read as a long.
     */
    public static final String KEY_GROUP_ID = "groupId";

    private TitleView titleView;
    private TextView titleTextView;
    private EditText phoneView;
    private GetCodeView codeBtnView;
    private EditText codeView;
    private TextView pwdTitleView;
    private EditText pwdView;
    private TextView userAgreementView;
    private View submitView;
    private LoadingView loadingView;

    private LoginService loginService;

    private long groupId;
    private String regPhone;
    private String regSms;
    private String regPwd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_reg);

        Intent intent = getIntent();
        // The default of -1 marks a missing extra. Any negative id finishes the screen, and the
        // return skips the view setup below.
        groupId = intent.getLongExtra(KEY_GROUP_ID, -1);
        if (groupId < 0) {
            finish();
            return;
        }

        // The view ids carry a find_ prefix. The texts set further down give the screen its
        // registration wording.
        titleView = findViewById(R.id.find_title_bar);
        titleTextView = findViewById(R.id.find_title_text);
        phoneView = findViewById(R.id.find_phone);
        codeBtnView = findViewById(R.id.find_code_btn);
        codeView = findViewById(R.id.find_code);
        pwdView = findViewById(R.id.find_pwd);
        pwdTitleView = findViewById(R.id.find_pwd_title);
        submitView = findViewById(R.id.find_submit);
        userAgreementView = findViewById(R.id.find_user_agreement);
        loadingView = findViewById(R.id.find_loading);

        codeBtnView.setOnClickListener(this);
        submitView.setOnClickListener(this);

        titleTextView.setText("设置用户的手机号码");
        titleView.setTitleText("注册");
        pwdTitleView.setText("设置密码");
        pwdView.setHint("输入密码");
        loadingView.setVisibility(View.GONE);
        userAgreementView.setVisibility(View.VISIBLE);

        loginService = bindService(LoginService.class);
        // The checker shows a toast and returns false when the phone is not 11 characters;
        // otherwise it returns true for GetCodeView to act on.
        codeBtnView.setChecker(new GetCodeView.Checker() {
            @Override
            public boolean onCheck() {
                if (checkBeforeSendSms()) {
                    return true;
                } else {
                    Toast.makeText(RegActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_code_btn:
                String phone = phoneView.getText().toString().trim();
                // The phone is read fresh from the field here, not from regPhone. The loading
                // overlay appears only when runTask returned a request.
                BaseReq baseReq = loginService.runTask(BaseParam.to(TaskEvent.LOGIN_REG_SMS, "phone", phone));
                if (baseReq != null) {
                    showLoading(null);
                }
                break;
            case R.id.find_submit:
                // checkBeforeReg fills regPhone, regSms and regPwd, so it must succeed before the
                // next lines read those fields.
                if (checkBeforeReg()) {
                    // Only the MD5 of the password is sent, under the key pwdMd5.
                    String md5Pwd = LoginService.toMd5(regPwd);
                    BaseReq regReq = loginService.runTask(BaseParam.to(TaskEvent.LOGIN_REG, "phone", regPhone, "code", regSms, "pwdMd5", md5Pwd, "groupId", this.groupId));
                    if (regReq != null) {
                        showLoading(null);
                    }
                }
                break;
        }
    }

    private boolean checkBeforeSendSms() {
        String phone = phoneView.getText().toString().trim();
        // Only the length is checked. "138 0000 0000" keeps its inner spaces and has 13
        // characters, so it fails, while any 11 characters pass, including letters.
        if (phone.length() != 11) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fields are checked in order, and the method stops at the first failure with a single toast.
     * Fields after that failure keep whatever values an earlier attempt left.
     */
    private boolean checkBeforeReg() {
        regPhone = phoneView.getText().toString().trim();
        if (regPhone.length() != 11) {
            Toast.makeText(this, "请输入11位正确的手机号码", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            regSms = codeView.getText().toString().trim();
            if (regSms.length() != 6) {
                Toast.makeText(this, "请输入6位正确的验证码", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                regPwd = pwdView.getText().toString().trim();
                // The password needs at least 6 characters after trimming and has no upper limit.
                // For example, "  abc123  " trims to 6 characters and passes.
                if (regPwd.length() < 6) {
                    Toast.makeText(this, "请输入至少6位密码", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    @Override
    public void handleServiceEvent(BaseReq req, BaseResp taskResp) {
        switch (req.eventType) {
            case LOGIN_REG_SMS:
                hideLoading(null);
                // The reply is judged with isSuccessFromSvr. On failure the code button goes back
                // to ST_IDLE so the user can ask again; on success the button is left as it is.
                if (!taskResp.isSuccessFromSvr()) {
                    this.codeBtnView.toState(GetCodeView.ST_IDLE);
                    Toast.makeText(this, "获取验证码失败:" + taskResp.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case LOGIN_REG:
                hideLoading(null);
                if (taskResp.isSuccessFromSvr()) {
                    Toast.makeText(this, "用户注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, LoginActivity.class);
                    // With CLEAR_TOP, if LoginActivity is already in the task, every activity
                    // above it, this one included, is removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // The concatenation turns a null errorMsg into the text "null" instead of
                    // passing null to the toast.
                    Toast.makeText(this, taskResp.errorMsg + "", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The text argument is not used; only the overlay's visibility changes.
     */
    public void showLoading(String text) {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading(String text) {
        loadingView.setVisibility(View.GONE);
    }

}
