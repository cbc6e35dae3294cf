/*
 * Opens every activity declared in the app's manifest under Robolectric and checks that each one
 * puts a view into its content frame. The stub server starts once before any screen is built, and
 * each screen gets the extras its callers pass.
 */
package com.zalviren.p.fkj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.photopicker.PreviewActivity;
import com.zalviren.p.fkj.ui.TalkDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @BeforeClass
    public static void server() {
        StubHelper.start();
    }

    /** Every screen of the manifest opens with its layout, given the extras its caller gives. */
    @Test
    public void everyScreenOpens() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.zalviren.p.fkj", PackageManager.GET_ACTIVITIES).activities;
        // Fixes the count at 28, so adding or removing an activity fails here until this number,
        // and the extras branch below if needed, is updated.
        assertEquals(28, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // Only these two screens get extras, an empty Talk and a single photo path; every
            // other screen starts from a bare intent.
            if (type == TalkDetailActivity.class) {
                intent.putExtra(TalkDetailActivity.KEY_TALK, new Talk());
            } else if (type == PreviewActivity.class) {
                intent.putStringArrayListExtra(PreviewActivity.KEY_PHOTO, new ArrayList<>(Collections.singletonList("/sdcard/a.png")));
            }
            // setup() runs create, start, post-create, resume and visible, so an exception in any
            // of those steps fails the loop.
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            ViewGroup content = screen.findViewById(android.R.id.content);
            // The activity's class name is the failure message, so it names the screen that came
            // up empty.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
