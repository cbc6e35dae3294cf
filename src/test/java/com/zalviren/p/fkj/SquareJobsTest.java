package com.zalviren.p.fkj;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.http.RRetrofit;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SquareJobsTest {
    static {
        StubHelper.start();
    }

    @Test
    public void homeListsLatestNews() {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.fragment_home_recycler_view);
        assertTrue(StubHelper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 18));
        System.out.println("children " + list.getChildCount() + " w " + list.getWidth());
    }

    private static MainActivity startMain() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        RRetrofit.token = null;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LoginService ls = new LoginService(app);
        ls.addListener((req, resp) -> System.out.println("LOGIN " + resp.success + " " + resp.errorCode + " " + resp.errorMsg));
        ls.runTask(BaseParam.to(TaskEvent.LOGIN_LOGIN, LoginService.KEY_LOGIN_PHONE,
                "13800000001", LoginService.KEY_LOGIN_PWD_MD5, LoginService.toMd5("123456")));
        assertTrue(StubHelper.waitFor(() -> RRetrofit.token != null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
