/*
 * Lists the apps that are running now, and the system apps too when the checkbox is on, leaves out
 * the packages in the ignore table, and stops them one at a time by opening each app's settings
 * page while an accessibility service is enabled. LoadAppsTask builds and sorts the list on a
 * background thread into the shared packages field, and refreshAppList then binds a new adapter
 * over it. A boost run sets the ForceStopState busy flag, and each onResume while busy calls
 * stopNextApp for the next package until the list is empty. A finished run then clears the flag
 * and counts toward rating prompts and interstitial ads. Dialog choices saved in AppInit
 * preferences decide which notices appear again.
 */
package com.pellezo.stop.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.RunningAppAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.dialog.BaseRateDialog;
import com.pellezo.stop.dialog.RateDialog;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.event.BoostEvent;
import com.pellezo.stop.event.ErrorEvent;
import com.pellezo.stop.utils.AppInit;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.ForceStopState;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.hjq.toast.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private RelativeLayout noDataLayout;
    private Button boostButton;
    private RecyclerView recyclerView;
    private RunningAppAdapter adapter;
    private List<PackageInfo> packages;
    private PackageManager packageManager;
    /**
     * True from the first stopNextApp call until the list runs out or an ErrorEvent arrives; back
     * press finishes the activity only while it is false.
     */
    private boolean stopping = false;
    /**
     * Mirrors the "is_open_sys" preference and is read by LoadAppsTask on its background thread to
     * decide whether system apps are appended.
     */
    private boolean openSystemApps;
    private AppInit prefs;

    private CheckBox sysCheckBox;


    /**
     * Set once in onCreate from isAccessibilityRestricted; when true, showAccessibilityTips shows
     * the bug caution before opening accessibility settings.
     */
    private boolean needsTips;

    /**
     * Holds the activity weakly so a pending load does not keep a finished activity alive, and
     * each phase returns early when the activity is gone or finishing.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        WeakReference<MainActivity> activityRef;

        LoadAppsTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            // Boost stays disabled until onPostExecute enables it again, so a run cannot start
            // while packages is being rebuilt.
            activity.boostButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;
            List<PackageInfo> packageInfos = AppUtils.getRunningApps(activity);
            if (activity.openSystemApps) {
                packageInfos.addAll(AppUtils.getSystemApps(activity, false, false));
            }
            // The ignored packages are joined as ",a,b," and each candidate is tested as ",name,",
            // so only whole names match: ",com.x,com.y," holds ",com.x," but not ",com.x.y,". An
            // empty table gives ",", which matches nothing.
            String blackPkgs = "";
            StringBuilder sb = new StringBuilder();
            List<IgnoreAppBean> list = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().loadAll();
            if (list != null && list.size() > 0) {
                for (IgnoreAppBean app : list) {
                    sb.append(",").append(app.getPkg());
                }
            }
            blackPkgs = sb.toString() + ",";

            List<PackageInfo> notIgnored = new ArrayList<>();
            for (PackageInfo packageInfo : packageInfos) {
                if (!blackPkgs.contains("," + packageInfo.packageName + ",")) {
                    notIgnored.add(packageInfo);
                }
            }

            // Labels are compared with the locale's Collator. Any exception leaves notIgnored
            // in its collected order: running apps first, then system apps.
            try {
                activity.packageManager = activity.getPackageManager();
                Collections.sort(notIgnored, (a, b) -> {
                    String aName = a.applicationInfo.loadLabel(activity.packageManager).toString();
                    String bName = b.applicationInfo.loadLabel(activity.packageManager).toString();
                    return Collator.getInstance().compare(aName, bName);
                });
            } catch (Exception ignored) {
            }

            // The shared list is replaced here on the background thread, and the adapter only sees
            // the new contents when refreshAppList rebinds it in onPostExecute.
            activity.packages.clear();
            activity.packages.addAll(notIgnored);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.refreshAppList();
            activity.boostButton.setEnabled(true);
        }
    }

    /**
     * True only when AppUtils reports an affected device on which the bug is not reported fixed.
     */
    private boolean isAccessibilityRestricted() {
        if (AppUtils.isAffectedDevice(this)) {
            return !AppUtils.isBugFixed(this);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new LoadAppsTask(this).execute();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press. Otherwise the default handling runs, and the
        // activity also finishes when no run is in progress.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            if (!stopping) {
                finish();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The busy flag lives in a shared singleton. It is cleared on creation so that onResume
        // does not continue a run left over from an earlier instance.
        ForceStopState.getInstance().setBusy(false);
        // Registration is paired with the unregister in onDestroy; ErrorEvent and BoostEvent are
        // delivered on the main thread.
        EventBus.getDefault().register(this);
        prefs = AppInit.getInstance();


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @SuppressWarnings("StatementWithEmptyBody")
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.nav_ignore_list) {
                    Intent intent = new Intent(MainActivity.this, IgnoreListActivity.class);
                    // Request code 2 gets no special handling, because onActivityResult reloads
                    // the list for any code.
                    startActivityForResult(intent, 2);
                } else if (id == R.id.nav_manual_list) {
                    startActivity(new Intent(MainActivity.this, ManualListActivity.class));
                } else if (id == R.id.nav_check_all) {
                    startActivity(new Intent(MainActivity.this, CheckAllActivity.class));
                } else if (id == R.id.nav_help) {
                    startActivity(new Intent(MainActivity.this, HelpActivity.class));
                } else if (id == R.id.nav_email) {
                    AppUtils.sendFeedbackEmail(MainActivity.this);
                }

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });


        noDataLayout = findViewById(R.id.rl_no_data);
        sysCheckBox = findViewById(R.id.cb_sys);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        boostButton = findViewById(R.id.bt_boost);

        // The checkbox is set before its listener is attached further down, so restoring the saved
        // state does not run onSysCheckedChanged and start a second load.
        if (prefs.getBoolean("is_open_sys", false)) {
            sysCheckBox.setChecked(true);
            openSystemApps = true;
        } else {
            sysCheckBox.setChecked(false);
            openSystemApps = false;
        }

        // The list must exist before the task runs, because doInBackground clears and refills it
        // in place.
        packages = new ArrayList<>();
        new LoadAppsTask(this).execute();
        boostButton.setOnClickListener(this::onBoostClicked);
        findViewById(R.id.iv_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, IgnoreListActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
            }
        });

        findViewById(R.id.bt_exit).setOnClickListener(this::onExitClicked);

        sysCheckBox.setOnCheckedChangeListener(this::onSysCheckedChanged);
        needsTips = isAccessibilityRestricted();
        // An ad is loaded only after more than 8 completed runs, so one may be ready when
        // showRateOrAd reaches its ad branch at 10.
        showAd();
    }

    /**
     * The system-app warning appears only the first time the box is checked, because its flag is
     * saved as soon as it is shown. After that the choice is saved, the field is updated and the
     * list reloads.
     */
    private void onSysCheckedChanged(CompoundButton b, boolean checked) {
        if (checked) {
            if (!prefs.getBoolean("is_no_show_danger", false)) {
                NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(MainActivity.this);
                dialog.withTitle(getResources().getString(R.string.caution));
                dialog.withMessage(getResources().getString(R.string.caution_text2));
                dialog.withDialogColor("#FF6E6E6E");
                dialog.withDuration(350);
                dialog.withButton1Text("OK");
                dialog.setButton1Click(v -> dialog.dismiss());
                dialog.show();

                prefs.putBoolean("is_no_show_danger", true);
            }
        }
        prefs.putBoolean("is_open_sys", checked);
        openSystemApps = checked;
        new LoadAppsTask(MainActivity.this).execute();
    }

    private void onExitClicked(View v) {
        // Once "not show" has been chosen the notice is skipped. Both dialog buttons lead to
        // openAppDetails, and only button 1 saves that choice.
        if (prefs.getBoolean("no_show_tips", false)) {
            openAppDetails();
        } else {
            NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(MainActivity.this);
            dialog.withTitle(getResources().getString(R.string.notice));
            dialog.withMessage(getResources().getString(R.string.notice_text));
            dialog.withDialogColor("#FF6E6E6E");
            dialog.withDuration(350);
            dialog.withButton1Text(getResources().getString(R.string.not_show));
            dialog.withButton2Text("OK");
            dialog.setButton1Click(v1 -> onNoticeConfirmed(dialog, v1));
            dialog.setButton2Click(v1 -> onNoticeSkipped(dialog, v1));
            dialog.show();
        }
    }

    private void onNoticeConfirmed(NiftyDialogBuilder d, View v) {
        prefs.putBoolean("no_show_tips", true);
        openAppDetails();
        d.dismiss();
    }

    private void onNoticeSkipped(NiftyDialogBuilder dialog, View v) {
        openAppDetails();
        dialog.dismiss();
    }

    /**
     * Without the accessibility service, the agree dialog comes first and the go-settings dialog
     * on later taps, and both lead to showAccessibilityTips. With the service enabled, the tap
     * starts a run through stopNextApp.
     */
    private void onBoostClicked(View view) {
        if (!AppUtils.isAccessibilityServiceEnabled(this,
                "com.pellezo.stop.apps/com.pellezo.stop.utils.ForceStopService")) {
            // the agree dialog is shown until it has been accepted once, then the go settings dialog
            if (prefs.getBoolean("no_show_tips3", false)) {
                NiftyDialogBuilder dialog2 = NiftyDialogBuilder.getInstance(MainActivity.this);
                dialog2.withTitle(getResources().getString(R.string.notice));
                dialog2.withMessage(getResources().getString(R.string.notice_text_accessibility1));
                dialog2.withDialogColor("#FF6E6E6E");
                dialog2.withDuration(350);
                dialog2.withButton1Text(getResources().getString(android.R.string.cancel));
                dialog2.withButton2Text(getResources().getString(R.string.go_set));
                dialog2.setButton1Click(v -> dialog2.dismiss());
                dialog2.setButton2Click(v1 -> onGoSettingsConfirmed(dialog2, v1));
                dialog2.show();
            } else {
                NiftyDialogBuilder dialog1 = NiftyDialogBuilder.getInstance(MainActivity.this);
                dialog1.withTitle(getResources().getString(R.string.notice));
                dialog1.withMessage(getResources().getString(R.string.notice_text_accessibility2));
                dialog1.withDialogColor("#FF6E6E6E");
                dialog1.withDuration(350);
                dialog1.withButton1Text(getResources().getString(android.R.string.cancel));
                dialog1.withButton2Text(getResources().getString(R.string.agree));
                dialog1.setButton1Click(v -> dialog1.dismiss());
                dialog1.setButton2Click(v1 -> onAgreeConfirmed(dialog1, v1));
                dialog1.show();
            }
        } else {
            stopNextApp();
        }
    }

    private void onAgreeConfirmed(NiftyDialogBuilder dialog, View v) {
        // Saving "no_show_tips3" switches later boost taps to the shorter go-settings dialog.
        showAccessibilityTips();
        prefs.putBoolean("no_show_tips3", true);
        dialog.dismiss();
    }

    private void onGoSettingsConfirmed(NiftyDialogBuilder dialog, View v) {
        showAccessibilityTips();
        dialog.dismiss();
    }

    private void showAccessibilityTips() {
        // The caution is skipped on devices that are not affected or after the user picked "not
        // show", and settings open directly.
        if (!needsTips || prefs.getBoolean("no_show_tips2", false)) {
            openAccessibilitySettings();
            return;
        }
        NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(MainActivity.this);
        dialog.withTitle(getResources().getString(R.string.caution));
        dialog.withMessage(getResources().getString(R.string.bug_text));
        dialog.withDialogColor("#FF6E6E6E");
        dialog.withDuration(350);
        dialog.withButton1Text(getResources().getString(R.string.not_show));
        dialog.withButton2Text("OK");
        dialog.setButton1Click(v -> onTipsConfirmed(dialog, v));
        dialog.setButton2Click(v -> onTipsSkipped(dialog, v));
        dialog.show();
    }

    private void onTipsSkipped(NiftyDialogBuilder dialog, View v) {
        openAccessibilitySettings();
        dialog.dismiss();
    }

    private void onTipsConfirmed(NiftyDialogBuilder dialog, View v) {
        prefs.putBoolean("no_show_tips2", true);
        openAccessibilitySettings();
        dialog.dismiss();
    }

    private void openAccessibilitySettings() {
        // If starting the settings screen throws, for example when nothing handles the action, a
        // not_supported toast is shown. The help toast appears only after a successful start.
        Intent accessibility = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        accessibility.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(accessibility);
            showHelpToast();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    private void openAppDetails() {
        // Busy is set before this app's own settings page opens, so the onResume that follows the
        // return calls stopNextApp. Without the service the activity simply finishes.
        if (AppUtils.isAccessibilityServiceEnabled(MainActivity.this,
                "com.pellezo.stop.apps/com.pellezo.stop.utils.ForceStopService")) {
            ForceStopState.getInstance().setBusy(true);
            AppUtils.openAppSettings(MainActivity.this, "com.pellezo.stop.apps");
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Clears the shared busy flag so it does not outlive this activity.
        ForceStopState.getInstance().setBusy(false);
        super.onDestroy();
    }

    /**
     * Called by the adapter and removes the item from the same list object the adapter was given.
     */
    private void removeFromList(PackageInfo info) {
        packages.remove(info);
    }

    /**
     * A new adapter is built on every refresh but reads the same packages list. The empty state
     * and the boost button swap visibility according to its size.
     */
    private void refreshAppList() {
        adapter = new RunningAppAdapter(this);
        adapter.setData(packages);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this::removeFromList);

        if (packages.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            boostButton.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            boostButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles one package per call and relies on onResume to call again after each settings page
     * is left. For example, with [A, B]: the first call opens A and leaves [B], the second opens B
     * and leaves [], and the third finds nothing, so it clears busy, refreshes, shows the finish
     * toast and counts the run.
     */
    private void stopNextApp() {
        if (packages == null) return;
        boolean finish = true;
        ForceStopState.getInstance().setBusy(true);  // Lock state for asynchronous busy task
        if (!stopping) {
            stopping = true;
        }

        // Only the first element is taken, and the loop breaks right after removing it, so the
        // iterator is never advanced over the changed list.
        for (PackageInfo packageInfo : packages) {
            finish = false;
            AppUtils.openAppSettings(MainActivity.this, packageInfo.packageName);
            packages.remove(packageInfo);
            break;
        }

        if (finish) {
            ForceStopState.getInstance().setBusy(false);  // Unlock the ForceStopState lock
            stopping = false;
            refreshAppList();
            Toast.makeText(this, R.string.finish, Toast.LENGTH_SHORT).show();
            showRateOrAd();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ErrorEvent event) {
        if (event.error) {
            stopping = false;
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            refreshAppList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoostEvent event) {
        ForceStopState.getInstance().setBusy(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continue stopping apps if a run is in progress
        if (ForceStopState.getInstance().isBusy()) {
            stopNextApp();
        }
    }

    private void showAd() {
        // Reads the run counter that showRateOrAd increments. The load is asynchronous, and any
        // exception thrown while starting it is only logged.
        if (prefs.getInt("stop_times", 0) > 8) {
            try {
                loadInterstitialAd();
            } catch (Exception ex) {
                Log.e("MainActivity", "showAd: " + ex.toString());
            }
        }
    }

    private void showHelpToast() {
        Toast toast = ToastUtils.getToast();
        View toastView = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_help, null, false);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    private void showInterstitialAd() {
        // Show the ad if it's ready.
        if (interstitialAd != null) {
            interstitialAd.show(MainActivity.this);
        } else {
            Log.e("MainActivity", "showInterstitial: Ad did not load");
        }
    }

    private void showRateOrAd() {
        // Counts completed runs. Runs 3, 6 and 9 show the rate dialog unless "is_no_show" is set,
        // and from 10 on every run tries an interstitial. When the counter reaches 61 it is stored
        // back as 10, so the next run counts as 11 and ads continue.
        int i = prefs.getInt("stop_times", 0);
        ++i;
        prefs.putInt("stop_times", i);
        Log.e("MainActivity", "showRateUsOrAd times: " + i);
        if (i < 10) {
            if ((i == 3 || i == 6 || i == 9) &&
                    !prefs.getBoolean("is_no_show", false)) {
                BaseRateDialog rateDialog = new RateDialog(this);
                rateDialog.setDismissible(false);
                rateDialog.showDialog();
            }
        } else {
            if (i >= 61) {
                prefs.putInt("stop_times", 10);
            }
            showInterstitialAd();
        }
    }

    // Interstitial ad
    private InterstitialAd interstitialAd;

    /**
     * Loads asynchronously, and the callback stores the ad in interstitialAd. It is called only
     * from showAd in onCreate, so at most one loaded ad is available per activity creation.
     */
    public void loadInterstitialAd() {
        InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("MainActivity", "onAdLoaded");
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the ad reference to null so you don't show the ad a second time.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("MainActivity", loadAdError.getMessage());
                        interstitialAd = null;
                        // A failed load leaves interstitialAd null, so showInterstitialAd only
                        // logs.
                        Log.e("MainActivity", "onAdFailedToLoad() with error: " + String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage()));
                    }
                }
        );

    }
}
