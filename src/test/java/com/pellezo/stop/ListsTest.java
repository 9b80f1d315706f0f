/*
 * Tests the ignore list, the manual list, their two add screens and the check-all screen against
 * Robolectric's package manager and the app's DAO tables, reading each screen's labels from its
 * RecyclerView. Each test installs fake packages with install, seeds ignore or manual rows through
 * the DAOs, starts a screen, then clicks rows or buttons and compares the shown labels with the
 * stored package names. A return from a child screen is faked by inserting the row that screen
 * would store and then handing a result back with returnFrom. Stop runs turn the service setting
 * on, click boost and cycle pause and resume, and expect the next app's details page after each
 * step.
 */
package com.pellezo.stop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.pellezo.stop.activity.CheckAllActivity;
import com.pellezo.stop.activity.IgnoreAddActivity;
import com.pellezo.stop.activity.IgnoreListActivity;
import com.pellezo.stop.activity.ManualAddActivity;
import com.pellezo.stop.activity.ManualListActivity;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.bean.IgnoreAppBeanDao;
import com.pellezo.stop.bean.ManualAppBean;
import com.pellezo.stop.bean.ManualAppBeanDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListsTest extends AppTest {

    /**
     * Both DAO helpers go through the live application's DaoSession, so they read and write the
     * same tables the screens use.
     */
    private IgnoreAppBeanDao ignored() {
        return TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao();
    }

    private ManualAppBeanDao manual() {
        return TheApplication.getInstance().getDaoSession().getManualAppBeanDao();
    }

    /**
     * Package names in loadAll order, which follows insertion here; for example, the check at 258
     * expects "i.ign" before "b.two".
     */
    private List<String> ignoredPkgs() {
        List<String> pkgs = new ArrayList<>();
        ignored().loadAll().forEach(bean -> pkgs.add(bean.getPkg()));
        return pkgs;
    }

    private List<String> manualPkgs() {
        List<String> pkgs = new ArrayList<>();
        manual().loadAll().forEach(bean -> pkgs.add(bean.getPkg()));
        return pkgs;
    }

    /** Starts the screen that the activity started for that result, as the activity returns from it. */
    private static void returnFrom(Activity activity, Class<?> screen, int requestCode) {
        // Takes the next started-for-result intent, so it must be called once per launch and after
        // the click that launched it. It checks the target class and request code, then delivers
        // RESULT_OK. The caller inserts the DAO row first, because the screen only learns of the
        // change by reloading on this result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void emptyListsShowTheirEmptyViews() {
        // "g.gone" is stored but not installed, so nothing is listed and the screen counts as
        // empty.
        ignored().insert(new IgnoreAppBean(null, "Gone", "g.gone"));
        IgnoreListActivity ignoreList = start(IgnoreListActivity.class);
        assertEquals(View.VISIBLE, ignoreList.findViewById(R.id.rl_no_data).getVisibility());
        ManualListActivity manualList = start(ManualListActivity.class);
        // The manual list marks its empty state with iv_empty, not rl_no_data.
        assertEquals(View.VISIBLE, manualList.findViewById(R.id.iv_empty).getVisibility());
    }

    @Test
    public void ignoreListShowsInstalledEntriesRemovesThemAndReloadsAfterAdding() {
        // "Two" is installed but not stored and "Gone" is stored but not installed, so only "One",
        // which is both, may show.
        install("a.one", "One", 0);
        install("b.two", "Two", 0);
        ignored().insert(new IgnoreAppBean(null, "One", "a.one"));
        ignored().insert(new IgnoreAppBean(null, "Gone", "g.gone"));
        IgnoreListActivity list = start(IgnoreListActivity.class);
        assertEquals(Collections.singletonList("One"), rows(list));

        // Removing deletes the table row as well. "g.gone" stays because it was never shown.
        click(list, "One", R.id.ll_remove);
        assertEquals(Collections.emptyList(), rows(list));
        assertEquals(Collections.singletonList("g.gone"), ignoredPkgs());
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_no_data).getVisibility());

        // Add opens IgnoreAddActivity with request code 1. After the result the list reloads, so
        // "Two" shows and the empty view hides again.
        list.findViewById(R.id.iv_add).performClick();
        ignored().insert(new IgnoreAppBean(null, "Two", "b.two"));
        returnFrom(list, IgnoreAddActivity.class, 1);
        assertEquals(View.GONE, list.findViewById(R.id.rl_no_data).getVisibility());
        assertEquals(Collections.singletonList("Two"), rows(list));
    }

    @Test
    public void ignoreAddListsThirdPartyAppsNotIgnoredAndStoresTheTappedOne() {
        // Third-party apps show even when stopped ("Two"). System apps and apps already ignored
        // are left out.
        install("a.one", "One", 0);
        install("b.two", "Two", ApplicationInfo.FLAG_STOPPED);
        install("s.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        install("i.ign", "Ign", 0);
        ignored().insert(new IgnoreAppBean(null, "Ign", "i.ign"));
        IgnoreAddActivity add = start(IgnoreAddActivity.class);
        assertEquals(Arrays.asList("One", "Two"), rows(add));

        // Tapping add appends the app to the ignore table, drops its row, and sets RESULT_OK so
        // the calling list reloads.
        click(add, "Two", R.id.ll_add);
        assertEquals(Collections.singletonList("One"), rows(add));
        assertEquals(Arrays.asList("i.ign", "b.two"), ignoredPkgs());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void manualListShowsInstalledEntriesRemovesAndStopsThemInTurn() {
        // Manual entries show when installed, the stopped "Two" included, in stored order.
        install("a.one", "One", 0);
        install("b.two", "Two", ApplicationInfo.FLAG_STOPPED);
        install("c.three", "Three", 0);
        manual().insert(new ManualAppBean(null, "One", "a.one"));
        manual().insert(new ManualAppBean(null, "Two", "b.two"));
        manual().insert(new ManualAppBean(null, "Three", "c.three"));
        manual().insert(new ManualAppBean(null, "Gone", "g.gone"));
        // A controller is kept instead of calling start() so the test can pause and resume the
        // same activity later.
        ActivityController<ManualListActivity> controller = Robolectric.buildActivity(ManualListActivity.class).setup();
        ManualListActivity list = controller.get();
        assertEquals(Arrays.asList("One", "Two", "Three"), rows(list));
        click(list, "Three", R.id.ll_remove);
        assertEquals(Arrays.asList("One", "Two"), rows(list));
        assertEquals(Arrays.asList("a.one", "b.two", "g.gone"), manualPkgs());

        // With the service off, boost opens accessibility settings instead of starting a run.
        service(false);
        list.findViewById(R.id.bt_boost).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        // Each pause and resume pair stands for a return from the settings page and opens the next
        // listed app. After the last one, "b.two", the next resume shows the finish toast.
        service(true);
        list.findViewById(R.id.bt_boost).performClick();
        assertDetailsOpened("a.one");
        controller.pause().resume();
        assertDetailsOpened("b.two");
        controller.pause().resume();
        assertEquals(text(R.string.finish), ShadowToast.getTextOfLatestToast());

        // The manual list uses request code 3 for its add screen.
        list.findViewById(R.id.iv_add).performClick();
        manual().insert(new ManualAppBean(null, "Three", "c.three"));
        returnFrom(list, ManualAddActivity.class, 3);
        assertEquals(Arrays.asList("One", "Two", "Three"), rows(list));
    }

    @Test
    public void manualAddListsAppsNotYetAddedWithItsOwnSystemSwitch() {
        // "Two" is already stored and "Sys" is a system app, so only "One" shows before the switch
        // is checked.
        install("a.one", "One", 0);
        install("b.two", "Two", 0);
        install("s.sys", "Sys", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_STOPPED);
        manual().insert(new ManualAppBean(null, "Two", "b.two"));
        ManualAddActivity add = start(ManualAddActivity.class);
        assertEquals(Collections.singletonList("One"), rows(add));

        CheckBox sys = add.findViewById(R.id.cb_sys);
        // Checking the switch raises the caution dialog. A layout taken before queued main-thread
        // work runs still shows only "One", so the system app arrives with that queued reload.
        sys.setChecked(true);
        assertEquals(Collections.singletonList("One"), shown(add));
        assertEquals(Arrays.asList("One", "Sys"), rows(add));
        assertEquals(text(R.string.caution_text2), dialogMessage());
        // A stopped system app can be added; it goes after the row that is already stored.
        click(add, "Sys", R.id.ll_add);
        assertEquals(Collections.singletonList("One"), rows(add));
        assertEquals(Arrays.asList("b.two", "s.sys"), manualPkgs());
        // Toggling off and on again raises no second caution: the dialog count stays at one.
        sys.setChecked(false);
        sys.setChecked(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A fresh screen starts with the switch checked, so the state is restored across screens.
        ManualAddActivity again = start(ManualAddActivity.class);
        assertEquals(true, ((CheckBox) again.findViewById(R.id.cb_sys)).isChecked());
    }

    @Test
    public void checkAllIgnoresTappedAppsReloadsAfterTheIgnoreListAndStopsTheRest() {
        install("a.one", "One", 0);
        install("b.two", "Two", ApplicationInfo.FLAG_STOPPED);
        install("c.three", "Three", 0);
        install("d.four", "Four", 0);
        install("s.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        ActivityController<CheckAllActivity> controller = Robolectric.buildActivity(CheckAllActivity.class).setup();
        CheckAllActivity check = controller.get();
        // Non-system installed apps, the stopped "Two" included, sorted by label rather than by
        // package or install order.
        assertEquals(Arrays.asList("Four", "One", "Three", "Two"), rows(check));
        // On this screen, remove means ignore: the app is written to the ignore table.
        click(check, "One", R.id.ll_remove);
        assertEquals(Arrays.asList("Four", "Three", "Two"), rows(check));
        assertEquals(Collections.singletonList("a.one"), ignoredPkgs());

        // The ignore list opens with request code 5. The layout before idling still shows "Three";
        // only the queued reload drops it.
        check.findViewById(R.id.iv_ignore_list).performClick();
        ignored().insert(new IgnoreAppBean(null, "Three", "c.three"));
        returnFrom(check, IgnoreListActivity.class, 5);
        assertEquals(Arrays.asList("Four", "Three", "Two"), shown(check));
        assertEquals(Arrays.asList("Four", "Two"), rows(check));

        // Boost visits the remaining rows in list order, "d.four" then "b.two". The ignored
        // "a.one" and "c.three" are skipped. At the end the finish image shows and the list
        // empties.
        service(true);
        check.findViewById(R.id.bt_boost).performClick();
        assertDetailsOpened("d.four");
        controller.pause().resume();
        assertDetailsOpened("b.two");
        controller.pause().resume();
        assertEquals(text(R.string.finish), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, check.findViewById(R.id.iv_finish).getVisibility());
        assertEquals(Collections.emptyList(), rows(check));
    }
}
