/*
 * Lets the user write and publish a demand text. A counter below the field shows how many
 * characters remain against a maximum read from resources. The title bar's right action checks a
 * minimum length before starting a publish task through the demand service. A loading view stays
 * up until handleServiceEvent delivers the result; on success the screen returns RESULT_OK to its
 * caller and closes.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zalviren.p.fkj.service.DemandService;
import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.TitleView;

import java.util.Locale;

public class NewDemandActivity extends BaseActivity {
    private DemandService demandService;
    private TitleView titleView;
    private LoadingView loadingView;
    private EditText contentView;
    private TextView sizeView;
    private int demandMaxLength;
    private int demandMinLength;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_demand);
        myStatusBar(this);
        demandService = bindService(DemandService.class);
        titleView = findViewById(R.id.new_demand_title_bar);
        loadingView = findViewById(R.id.new_demand_loading);
        sizeView = findViewById(R.id.new_demand_size);
        contentView = findViewById(R.id.new_demand_content);

        // Both limits come from integer resources, so they can be changed without editing this
        // class.
        demandMaxLength = getResources().getInteger(R.integer.demand_max_length);
        demandMinLength = getResources().getInteger(R.integer.demand_min_length);
        // The field starts empty, so the full maximum is shown as remaining.
        updateSize(demandMaxLength);
        contentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remaining count uses the untrimmed length: if the maximum were 200, typing
                // 30 characters would show 170.
                updateSize(demandMaxLength - s.length());
            }
        });
        titleView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentView.getText().toString().trim();
                // The minimum is checked on the trimmed text, so spaces alone do not count; with a
                // minimum of 5, "  abc  " is rejected.
                if (content.length() < demandMinLength) {
                    Toast.makeText(NewDemandActivity.this, "内容过少，至少" + demandMinLength + "个字", Toast.LENGTH_SHORT).show();
                    return;
                }
                hideKeyboard();
                showLoading("开始发布……");
                demandService.runTask(BaseParam.to(TaskEvent.PUBLISH_DEMAND,
                        "content", contentView.getText().toString()));
            }
        });
    }

    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case PUBLISH_DEMAND:
                handlePublishDemand(req, taskResp);
                break;
            default:
                break;
        }
    }

    private void handlePublishDemand(@NonNull BaseReq req, @NonNull BaseResp<Object> taskResp) {
        hideLoading();
        // On failure only the loading view is hidden, and the screen stays open with the text kept
        // for another try.
        if (taskResp.isSuccessFromSvr()) {
            setResult(RESULT_OK);
            Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Shows how many characters are still left.
    private void updateSize(int size) {
        // The check expects the text never to be longer than the maximum, so the remaining count
        // is never negative.
        ASSERTS.isTrue(size >= 0);
        // Locale.CHINA fixes the number format so the digits do not depend on the device locale.
        sizeView.setText(String.format(Locale.CHINA, "%d字", size));
    }

    private void showLoading(String msg) {
        loadingView.setVisibility(View.VISIBLE);
        // A null message leaves the loading view's current text unchanged.
        if (msg != null) {
            loadingView.setMsg(msg);
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
