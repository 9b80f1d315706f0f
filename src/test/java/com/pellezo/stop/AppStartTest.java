/*
 * Resolves the launcher intent for the app's own package, builds that activity with Robolectric
 * through its full setup, and lets pending work run via idle(). It then checks that the
 * application and its singletons are in place and that the screen launched is MainActivity with a
 * toolbar and a drawer. Last, it prints the rows that rows() collects from the screen, or a
 * sentence saying there are none.
 */
package com.pellezo.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pellezo.stop.activity.MainActivity;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.utils.AppInit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Job 1, and the README's start command: launches what the launcher intent resolves to and prints
 * what the main screen lists.
 */
public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no launcher activity is declared, and the next line
        // would then throw.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> screen = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its onCreate and onResume both run before the checks.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        idle();

        assertTrue(app instanceof TheApplication);
        // Only init sets AppInit's instance, so a non-null value shows that the application's
        // startup ran before the screen.
        assertNotNull(AppInit.getInstance());
        assertNotNull(EventBus.getDefault());
        assertNotNull(TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao());
        // This pins the launcher entry to MainActivity rather than to any other screen.
        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        List<String> rows = rows(activity);
        System.out.println(rows.isEmpty() ? "The main screen lists no running apps."
                : "The main screen lists: " + String.join(", ", rows));
    }
}
