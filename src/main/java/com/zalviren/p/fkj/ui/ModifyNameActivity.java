/*
 * Lets the user change their display name. onCreate fills the field with the stored name and shows
 * the title bar's save action only once the text is edited. On save, the trimmed name is checked
 * and the user service is asked to run a rename task. The result arrives later in
 * handleServiceEvent, which hides the loading view and either closes the screen or shows the
 * error. newName carries the name from the click handler to checkName.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.TitleView;

public class ModifyNameActivity extends BaseActivity {

    private UserService userService;
    private TitleView titleView;
    private EditText userNameView;
    private LoadingView loadingView;
    /**
     * True while the save action is hidden. It is cleared on the first edit, so the visibility
     * call is not repeated on every keystroke.
     */
    private boolean isHide;
    private String selfName;
    private String newName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        userService = bindService(UserService.class);

        titleView = findViewById(R.id.mod_name_title_bar);
        userNameView = findViewById(R.id.mod_name_user_name);
        loadingView = findViewById(R.id.mod_name_loading);

        titleView.setRightTextVisibility(View.GONE);
        isHide = true;
        selfName = userService.getSelfName("");
        // The stored name is set before the watcher below is attached, so filling it in does not
        // count as an edit and the save action stays hidden.
        userNameView.setText(selfName);

        // The save button appears only after the first edit of the name.
        userNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isHide) {
                    isHide = false;
                    titleView.setRightTextVisibility(View.VISIBLE);
                }
            }
        });
        titleView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The name is trimmed before checking, so "  ab  " is checked and sent as "ab",
                // whose length of 2 passes.
                newName = userNameView.getText().toString().trim();
                String error = checkName();
                if (error != null) {
                    showDialog(error);
                } else {
                    BaseReq req = userService.runTask(BaseParam.to(TaskEvent.USER_MOD_NAME, "name", newName));
                    // A null request means no task was started, so no response will arrive to hide
                    // the loading view; it is shown only for a started task.
                    if (req != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    } else {
                        showDialog("未知异常，修改失败");
                    }
                }
            }
        });
    }

    /**
     * Returns the message for the dialog, or null when the name is valid. Valid means a trimmed
     * length of 1 to 20 characters, so an all-space entry fails the first length test and a
     * 21-character name fails the second.
     */
    private String checkName() {
        if (newName == null) {
            return "未知异常";
        }
        if (newName.length() < 1) {
            return "昵称至少1个字";
        }
        if (newName.length() > 20) {
            return "昵称不能超过20个字";
        }
        return null;
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case USER_MOD_NAME:
                handleModName(req, taskResp);
                break;
            default:
                break;
        }
    }

    private void handleModName(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        loadingView.setVisibility(View.GONE);
        if (taskResp.success) {
            Toast.makeText(this, "昵称修改成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showDialog(taskResp.errorMsg);
        }
    }
}
