/*
 * Shared base for the app's screens that registers itself as a TaskListener with the services it
 * binds and tracks the requests it starts. Every service answer passes through onServiceEvent,
 * which drops it after destroy, turns logout and lock errors into a dialog and hands the rest to
 * handleServiceEvent. On resume it first sends a screen restored into a fresh process to
 * WelcomeActivity, then checks the network. On destroy it cancels requests, unbinds and only then
 * marks itself gone.
 */
package com.zalviren.p.fkj.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.dialog.DialogUtil;
import com.zalviren.p.fkj.helper.NetHelper;
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.ui.WelcomeActivity;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base that binds services as a TaskListener, like BaseFragment, and handles their
 * results on the main thread until it is destroyed.
 */
public class BaseActivity extends AppCompatActivity implements TaskListener {
    /**
     * Services this screen listens to, kept so unbindAllService can remove the listener from each.
     */
    private List<BaseService> boundServices = new ArrayList<>();
    /**
     * Requests still waiting for an answer; onServiceEvent removes each one as its answer arrives.
     */
    private List<BaseReq> requests = new ArrayList<>();
    /**
     * Set last in onDestroy; after that, answers are logged and dropped.
     */
    private boolean destroy;
    private BaseApplication application;

    /**
     * Checks the network on every resume.
     */
    protected boolean needCheckNet = true;
    /**
     * Whether that check may show the net error dialog.
     */
    protected boolean isShowNetErr = true;
    /**
     * Set in onCreate when the system restores this screen into a new process, whose memory,
     * including the login, is gone. Such a screen goes back to the start on resume. Screens that
     * run without a login turn it off after super.onCreate.
     */
    protected boolean isAppDead;
    /**
     * Set by the first screen created fresh in this process. A rotation keeps it; a killed
     * process loses it.
     */
    private static boolean appAlive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BaseApplication) getApplication();
        // Only a creation without a bundle can set the flag, so in a process whose first screen is
        // restored from a bundle it stays false and isAppDead is true there.
        if (savedInstanceState == null) {
            appAlive = true;
        }
        isAppDead = !appAlive;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAppDead) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK empties the whole task, so no other restored screen stays
            // behind WelcomeActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        if (needCheckNet && isShowNetErr && !NetHelper.isNetworkAvailable()) {
            // The dialog gets no listener, so its button only closes it.
            showNetErrDialog(null);
        }
    }

    protected <T extends BaseService> T bindService(Class<T> clazz) {
        // getService comes from BaseApplication; this screen is registered as a listener before
        // the service is returned, so answers to calls made on it reach onServiceEvent.
        T service = application.getService(clazz);
        service.addListener(this);
        boundServices.add(service);
        return service;
    }

    protected void unbindAllService() {
        for (BaseService service : boundServices) {
            service.removeListener(this);
        }
        boundServices.clear();
    }

    protected void addRequest(BaseReq request) {
        requests.add(request);
    }

    protected void removeRequest(BaseReq request) {
        requests.remove(request);
    }

    protected void cancelAllRequest(String msg) {
        // Cancels each tracked request with msg and a null second argument, then empties the list,
        // so later answers find nothing to remove.
        for (BaseReq req : requests) {
            req.cancel(msg, null);
        }
        requests.clear();
    }

    @Override
    public void onServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The request list and the dialogs are used here without locking, so answers are delivered
        // on the main thread.
        ASSERTS.isOnMain();
        // Removed before the destroy check, so even a dropped answer leaves the list.
        removeRequest(req);
        if (destroy) {
            Log.w("zzh", req.eventType + " lost by destory on" + getClass().getSimpleName());
            return;
        }
        // Logout and lock codes never reach handleServiceEvent.
        if (taskResp.errorCode == BaseResp.TASK_LOGOUT || taskResp.errorCode == BaseResp.TASK_LOCK) {
            showLogoutDialog(taskResp.errorCode, taskResp.errorMsg);
            return;
        }
        handleServiceEvent(req, taskResp);
    }

    /**
     * The default only logs. Subclasses override this to act on responses.
     */
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        Log.w("zzh", req.eventType + " not handle resp on " + getClass());
    }

    /**
     * The only button logs out, through MainActivity.
     */
    public void showLogoutDialog(int code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            // An empty message gets a default chosen by code: TASK_LOCK gives the locked-account
            // text and any other code the login-expired text.
            msg = code == BaseResp.TASK_LOCK ? "账号已被锁定" : "登录已失效，请重新登录";
        }
        DialogUtil.showMsgDialog(this, msg, "确定", new DialogUtil.OnMsgDialogButtonClickListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onBtnClick(View view) {
                MainActivity.logout(BaseActivity.this);
            }
        });
    }

    public void showDialog(String msg) {
        DialogUtil.showMsgDialog(this, msg, "确定", null);
    }

    /**
     * The listener may be null.
     */
    public void showNetErrDialog(DialogUtil.OnMsgDialogButtonClickListener listener) {
        DialogUtil.showMsgDialog(this, "网络不可用，请检查网络设置", "确定", listener);
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Colours the status bar with the app's main colour, from Lollipop on.
     */
    protected void myStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag lets the window paint the status bar background, which setStatusBarColor
            // needs; below Lollipop the method does nothing.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.mainStyle));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel pending requests, detach from services, then mark destroyed so any answer still
        // delivered is dropped.
        cancelAllRequest("activity destroyed");
        unbindAllService();
        destroy = true;
    }
}
