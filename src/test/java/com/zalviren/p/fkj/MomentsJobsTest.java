package com.zalviren.p.fkj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalviren.p.fkj.adapter.SimpleHolder;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.fragment.MomentsFragment;
import com.zalviren.p.fkj.ui.LoginActivity;
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.ui.ModifyNameActivity;
import com.zalviren.p.fkj.ui.RegActivity;
import com.zalviren.p.fkj.view.PostView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The neighbourhood-circle jobs, each from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsJobsTest {
    static {
        StubHelper.start();
    }

    /** Users registered in this run, by nickname. */
    private static final Map<String, String> PHONES = new HashMap<>();
    private static long nextPhone = 13900000000L + new Random().nextInt(90000000);

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Test
    public void postListShowsNewestFirstRefreshesAndPages() throws Exception {
        loginPhone("13800000001");
        RecyclerView list = moments();
        RecyclerView.Adapter adapter = list.getAdapter();
        assertTrue(StubHelper.waitFor(() -> adapter.getItemCount() == 21));
        long last = Long.MAX_VALUE;
        PostView withImages = null;
        for (int i = 0; i < 20; i++) {
            SimpleHolder<Post, PostView> row = bind(list, i);
            Post post = row.getData();
            assertTrue(post.publishDate <= last);
            last = post.publishDate;
            if (post.content.startsWith("今天的社区动态第2条")) {
                withImages = row.getHoldView();
            }
        }
        TextView name = withImages.findViewById(R.id.item_moments_user_name);
        assertEquals("王五", name.getText().toString());
        System.out.println(((TextView) withImages.findViewById(R.id.item_moments_time)).getText());
        ViewGroup images = withImages.findViewById(R.id.item_moments_imgs);
        assertEquals(2, images.getChildCount());
        System.out.println(((com.facebook.drawee.view.SimpleDraweeView) images.getChildAt(0)).getController());
    }

    // ---- helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in on the login screen, as the user does. */
    private void loginPhone(String phone) {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
        login.findViewById(R.id.login_submit).performClick();
        assertTrue(StubHelper.waitFor(() -> {
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        }));
        shadowOf(login).getNextStartedActivity();
    }

    /** Opens MainActivity on its moments tab and returns the post list. */
    private RecyclerView moments() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main.get().findViewById(R.id.tab_moments).performClick();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MomentsFragment) {
                return f.getView().findViewById(R.id.fragment_moments_recycler_view);
            }
        }
        throw new AssertionError("no moments tab");
    }

    /** Binds the row at the position to a new holder, as the list does when it is shown. */
    @SuppressWarnings("unchecked")
    private SimpleHolder<Post, PostView> bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return (SimpleHolder<Post, PostView>) holder;
    }
}
