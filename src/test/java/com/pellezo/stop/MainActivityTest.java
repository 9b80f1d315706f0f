/*
 * Drives MainActivity through its running-app list, system-app switch, boost run, exit button,
 * drawer and shortcut icons, and also checks HelpActivity. The AppInit values "stop_times" and
 * "is_no_show" decide whether the rating dialog and the interstitial are tried, so tests seed them
 * before the screen starts. The accessibility setting written by service() decides whether boost
 * runs at once or first walks through agreement dialogs. Dialogs are read through ShadowDialog's
 * latest dialog and their buttons pressed by id, so each check must follow the click that opened
 * that dialog.
 */
package com.pellezo.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.pellezo.stop.activity.CheckAllActivity;
import com.pellezo.stop.activity.HelpActivity;
import com.pellezo.stop.activity.IgnoreListActivity;
import com.pellezo.stop.activity.MainActivity;
import com.pellezo.stop.activity.ManualListActivity;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.event.ErrorEvent;
import com.pellezo.stop.utils.AppInit;
import com.hjq.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivityTest extends AppTest {

    @Test
    public void listsRunningAppsByLabelWithoutIgnoredStoppedAndSystemOnes() {
        // Sorting is by label, not package: "z.first" labelled Alpha comes before "a.second"
        // labelled Beta. Stopped, system and ignored apps are left out.
        install("z.first", "Alpha", 0);
        install("a.second", "Beta", 0);
        install("s.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        install("s.system", "System", ApplicationInfo.FLAG_SYSTEM);
        install("i.ignored", "Ignored", 0);
        TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao()
                .insert(new IgnoreAppBean(null, "Ignored", "i.ignored"));
        MainActivity main = start(MainActivity.class);
        assertEquals(Arrays.asList("Alpha", "Beta"), rows(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_boost).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_no_data).getVisibility());
    }

    @Test
    public void emptyListShowsNoDataAndNoBoostButton() {
        // The only app is stopped, so nothing is running: the boost button hides and the no-data
        // view shows.
        install("s.stopped", "Stopped", ApplicationInfo.FLAG_STOPPED);
        MainActivity main = start(MainActivity.class);
        assertEquals(Collections.emptyList(), rows(main));
        assertEquals(View.GONE, main.findViewById(R.id.bt_boost).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_no_data).getVisibility());
    }

    @Test
    public void systemSwitchAddsRunningSystemAppsCautionsOnceAndIsRestored() {
        // The switch adds only system apps that are not stopped. "Stopped system" never shows.
        install("a.app", "App", 0);
        install("s.system", "System", ApplicationInfo.FLAG_SYSTEM);
        install("s.stopped", "Stopped system", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_STOPPED);
        MainActivity main = start(MainActivity.class);
        CheckBox sys = main.findViewById(R.id.cb_sys);
        sys.setChecked(true);
        assertEquals(Arrays.asList("App", "System"), rows(main));
        assertEquals(text(R.string.caution_text2), dialogMessage());
        // Unchecking removes the system app again. Rechecking raises no second caution, so one
        // dialog is shown in all.
        sys.setChecked(false);
        assertEquals(Collections.singletonList("App"), rows(main));
        sys.setChecked(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A second screen comes up with the switch checked and lists the system app straight away.
        MainActivity again = start(MainActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_sys)).isChecked());
        assertEquals(Arrays.asList("App", "System"), rows(again));
    }

    @Test
    public void runStopsEachListedAppInTurnSkippingDroppedRows() {
        install("a.one", "One", 0);
        install("b.two", "Two", 0);
        install("c.three", "Three", 0);
        service(true);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // "Two" is removed before the run, so the run opens "a.one" then "c.three", and nothing
        // starts after the last resume.
        click(main, "Two", R.id.ll_remove);
        assertEquals(Arrays.asList("One", "Three"), rows(main));

        main.findViewById(R.id.bt_boost).performClick();
        assertDetailsOpened("a.one");
        controller.pause().resume();
        assertDetailsOpened("c.three");
        controller.pause().resume();
        assertNull(nextStarted());
        assertEquals(text(R.string.finish), ShadowToast.getTextOfLatestToast());
        // One finished run adds one to "stop_times", even though it stopped two apps.
        assertEquals(1, AppInit.getInstance().getInt("stop_times", 0));
    }

    @Test
    public void serviceErrorShowsTheErrorToast() {
        start(MainActivity.class);
        // Posting ErrorEvent(true) on the default bus while the screen is up shows the error
        // toast. AppTest clears the bus after each test.
        EventBus.getDefault().post(new ErrorEvent(true));
        assertEquals(text(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTheIgnoreList() {
        install("a.one", "One", 0);
        MainActivity main = start(MainActivity.class);
        rows(main);
        // A long press on a row's card offers the ignore list, and button2 opens
        // IgnoreListActivity for a result.
        main.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recycler_view).getChildAt(0)
                .findViewById(R.id.card_view).performLongClick();
        assertEquals(text(R.string.go_ignore), dialogMessage());
        pressDialogButton(R.id.button2);
        ShadowActivity.IntentForResult ignoreList = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IgnoreListActivity.class.getName(), ignoreList.intent.getComponent().getClassName());

        TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().insert(new IgnoreAppBean(null, "One", "a.one"));
        // The list reloads even on RESULT_CANCELED: the newly ignored "One" vanishes.
        shadowOf(main).receiveResult(ignoreList.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), rows(main));
    }

    @Test
    public void withoutServiceBoostAsksAgreementThenOpensAccessibilitySettings() {
        service(false);
        MainActivity main = start(MainActivity.class);
        // The first boost without the service shows notice_text_accessibility2. Button2 moves on,
        // and a second button2 opens accessibility settings and leaves the ToastUtils toast as the
        // latest toast.
        main.findViewById(R.id.bt_boost).performClick();
        assertEquals(text(R.string.notice_text_accessibility2), dialogMessage());
        pressDialogButton(R.id.button2);
        // No installed accessibility service is listed here, so the device tip comes first.
        assertEquals(text(R.string.bug_text), dialogMessage());
        pressDialogButton(R.id.button2);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        assertTrue(ShadowToast.getLatestToast() == ToastUtils.getToast());

        // A later boost shows notice_text_accessibility1 instead of the first-time text.
        main.findViewById(R.id.bt_boost).performClick();
        assertEquals(text(R.string.notice_text_accessibility1), dialogMessage());
    }

    @Test
    public void thirdRunAsksForRatingUntilRated() {
        service(true);
        // Seeded at 2, so this run brings the count to 3 and raises a rating dialog that cannot be
        // cancelled. Its positive button stores is_no_show and opens the market page for the app
        // id.
        AppInit.getInstance().putInt("stop_times", 2);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.bt_boost).performClick();
        idle();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(rate).isCancelable());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppInit.getInstance().getBoolean("is_no_show", false));
        assertEquals("market://details?id=com.pellezo.stop.apps", nextStarted().getDataString());

        // With is_no_show set, a run from 5 raises no new dialog; the single dialog counted is the
        // earlier rating dialog.
        AppInit.getInstance().putInt("stop_times", 5);
        main.findViewById(R.id.bt_boost).performClick();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adShowsFromTheTenthRunOncePerScreen() {
        service(true);
        // The first run lifts the count from 9 to 10 and logs nothing under the MainActivity tag.
        // The second run logs the not-loaded line, which is how the test tells that a show was
        // tried.
        AppInit.getInstance().putInt("stop_times", 9);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.bt_boost).performClick();
        assertEquals(10, AppInit.getInstance().getInt("stop_times", 0));
        assertFalse(logged("showInterstitial: Ad did not load"));
        main.findViewById(R.id.bt_boost).performClick();
        assertTrue(logged("showInterstitial: Ad did not load"));
    }

    private static boolean logged(String message) {
        // Exact message match among the log entries tagged "MainActivity".
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void exitNoticeUntilHiddenThenOwnDetailsWithServiceOrFinish() {
        // With the service off, the exit notice's button2 finishes the screen.
        service(false);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.bt_exit).performClick();
        assertEquals(text(R.string.notice_text), dialogMessage());
        pressDialogButton(R.id.button2);
        assertTrue(main.isFinishing());

        service(true);
        main = start(MainActivity.class);
        main.findViewById(R.id.bt_exit).performClick();
        // With the service on, button1 opens this app's own details page. The next exit click
        // shows no notice (two dialogs across both screens) and opens that page directly.
        pressDialogButton(R.id.button1);
        assertDetailsOpened("com.pellezo.stop.apps");
        main.findViewById(R.id.bt_exit).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertDetailsOpened("com.pellezo.stop.apps");
    }

    @Test
    public void drawerAndShortcutsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer items and expected screens pair up by index, so both arrays must keep the same
        // order.
        int[] items = {R.id.nav_ignore_list, R.id.nav_manual_list, R.id.nav_check_all, R.id.nav_help};
        Class<?>[] screens = {IgnoreListActivity.class, ManualListActivity.class, CheckAllActivity.class,
                HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // The email item starts an ACTION_SENDTO intent with the app name as its subject. The two
        // toolbar icons open the ignore list and help.
        nav.getMenu().performIdentifierAction(R.id.nav_email, 0);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        main.findViewById(R.id.iv_ignore).performClick();
        assertEquals(IgnoreListActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.iv_help).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void helpExplainsTheServiceAndUpCloses() {
        HelpActivity help = start(HelpActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by case-insensitive substring, and exactly one view may
        // contain the phrase.
        help.getWindow().getDecorView().findViewsWithText(found, "accessibility service", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // The home (up) item finishes the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}
