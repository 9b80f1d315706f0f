/*
 * Lists installed apps that are not in the ignore table and force-stops them one at a time by
 * opening each app's settings screen. CheckAllLoadTask reads installed apps off the UI thread,
 * drops ignored packages, sorts by label, then refills packageList before setupAdapter binds it.
 * The boost button either sends the user to accessibility settings or calls forceStopNext, which
 * sets the shared ForceStopState flag. Each later onResume sees that flag and handles the next app
 * until the list is empty. Tapping a row moves that app into the ignore table, and returning from
 * the ignore list screen reloads everything.
 */
package com.pellezo.stop.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.CheckAllAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.bean.IgnoreAppBeanDao;
import com.pellezo.stop.event.BoostEvent;
import com.pellezo.stop.event.ErrorEvent;
import com.pellezo.stop.utils.AppInit;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.ForceStopState;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;
import com.hjq.toast.ToastUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckAllActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private CheckAllAdapter adapter;
    private List<PackageInfo> packageList;
    private PackageManager packageManager;

    private ProgressBar progressBar;

    private Button boostButton;
    private ImageView finishImage, ignoreListButton;

    /**
     * True during a stop run, and back is ignored while it is set. It is cleared when the list
     * runs out or an ErrorEvent arrives.
     */
    private boolean forceStopRunning = false;

    /**
     * Inflated once in onCreate and handed to every adapter that setupAdapter builds.
     */
    private View footerView;

    /**
     * Set once the ignore list screen has returned. From then on, setupAdapter knows the footer
     * may still sit inside the previous adapter's list.
     */
    private boolean resultReceived = false;

    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
            // The help toast is shown right after the settings screen is started, so it appears
            // over that screen. If starting the settings screen throws, a not-supported toast is
            // shown instead.
            showHelpToast();
        } catch (Exception e) {
            Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupAdapter() {
        // A view can have only one parent, so the shared footer is detached from the old adapter's
        // row before the new adapter takes it.
        if (resultReceived && footerView.getParent() != null) {
            ((ViewGroup) footerView.getParent()).removeView(footerView);
        }
        adapter = new CheckAllAdapter(this, packageList);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_LEFT);
        adapter.setFooterView(footerView);
        recyclerView.setAdapter(adapter);
        // The lambda's adapter parameter shadows the field and is not used; only the position is
        // passed on.
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
    }

    private void addToIgnoreList(final int position) {
        // A tap on a position past the end, such as position 3 in a list of 3, does nothing.
        if (position < packageList.size()) {
            IgnoreAppBeanDao appDao = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao();
            PackageInfo packageInfo = packageList.get(position);
            // packageManager is set in CheckAllLoadTask.doInBackground, which runs before
            // setupAdapter makes rows tappable. The null id lets the database assign one.
            IgnoreAppBean appBean = new IgnoreAppBean(null, packageInfo.applicationInfo.loadLabel(packageManager).toString(), packageInfo.packageName);
            // insert returns the new row id. Only a positive id counts as stored, and only then
            // does the row leave the list.
            if (appDao.insert(appBean) > 0) {
                adapter.remove(position);
                // Clearing the recycled view pool before the full refresh makes every row bind
                // again from scratch.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        addToIgnoreList(position);
    }

    private void onBoostClick(View view) {
        if (!AppUtils.isAccessibilityServiceEnabled(this, "com.pellezo.stop.apps/com.pellezo.stop.utils.ForceStopService")) {
            openAccessibilitySettings();
        } else {
            forceStopNext();
        }
    }

    private void showHelpToast() {
        Toast toast = ToastUtils.getToast();
        View view = LayoutInflater.from(this).inflate(R.layout.view_help, null, false);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Stops the first remaining app; once the list is empty, the run is finished.
    private void forceStopNext() {
        if (packageList != null) {
            // Set on every call so that the next onResume, after the user leaves the app settings
            // screen, calls this method again.
            ForceStopState.getInstance().setRunning(true);
            if (!forceStopRunning) {
                forceStopRunning = true;
            }
            boolean last = true;
            // Only the first element is touched: its settings screen is opened, it is removed and
            // the loop breaks, so the for-each iterator is never advanced after the removal.
            // Example: [A, B] opens A and leaves [B]; the next call opens B and leaves []; the
            // call after that finds nothing and takes the finished branch.
            for (PackageInfo packageInfo : packageList) {
                AppUtils.openAppSettings(this, packageInfo.packageName);
                packageList.remove(packageInfo);
                adapter.notifyDataSetChanged();
                last = false;
                break;
            }
            // last stays true only when the list was already empty on entry.
            if (last) {
                ForceStopState.getInstance().setRunning(false);
                forceStopRunning = false;
                Toast.makeText(this, R.string.finish, Toast.LENGTH_SHORT).show();
                finishImage.setVisibility(View.VISIBLE);
                ignoreListButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5 is the code used when opening IgnoreListActivity. The list reloads whatever the result
        // code, since ignore entries may have been added or removed there.
        if (requestCode == 5) {
            resultReceived = true;
            new CheckAllLoadTask(this).execute();
        }
    }

    @Override
    public void onBackPressed() {
        // During a run back is ignored, so the screen stays open.
        if (!forceStopRunning) {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_all);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Clears a flag that may be left set, so the first onResume does not start stopping apps
        // before boost is tapped.
        ForceStopState.getInstance().setRunning(false);
        // Registered here and unregistered in onDestroy; both subscriber methods below run on the
        // main thread.
        EventBus.getDefault().register(this);
        AppInit.init(this);
        progressBar = findViewById(R.id.progress_bar);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The parent is passed only for layout parameters. With false, the footer is not attached
        // here; the adapter attaches it.
        footerView = getLayoutInflater().inflate(R.layout.layout_footer_ad_native, (ViewGroup) recyclerView.getParent(), false);
        boostButton = findViewById(R.id.bt_boost);
        finishImage = findViewById(R.id.iv_finish);
        ignoreListButton = findViewById(R.id.iv_ignore_list);
        finishImage.setVisibility(View.GONE);
        ignoreListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CheckAllActivity.this, IgnoreListActivity.class), 5);
            }
        });

        // Must exist before the load task starts, because onPostExecute fills this list.
        packageList = new ArrayList<>();
        new CheckAllLoadTask(this).execute();

        boostButton.setOnClickListener(this::onBoostClick);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cleared so the shared flag does not report a run for a screen that is gone.
        ForceStopState.getInstance().setRunning(false);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ErrorEvent errorEvent) {
        // Clears only the back-press guard. ForceStopState stays running, so onResume still goes
        // on to the next app.
        if (errorEvent.error) {
            forceStopRunning = false;
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoostEvent boostEvent) {
        // Marks a run as active, so the next onResume calls forceStopNext.
        ForceStopState.getInstance().setRunning(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu selection is reported as handled, not only home.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is how a run advances: coming back here from an app's settings screen moves on to
        // the next app.
        if (ForceStopState.getInstance().isRunning()) {
            forceStopNext();
        }

    }

    private static class CheckAllLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The weak reference lets the activity be collected while the task runs. Each callback
         * returns early when the activity is gone or finishing.
         */
        WeakReference<CheckAllActivity> activityRef;
        // Filled in doInBackground; packageList, which the adapter reads, is refilled from it on
        // the UI thread.
        private List<PackageInfo> loadedList;

        CheckAllLoadTask(CheckAllActivity activity) {
            super();
            this.activityRef = new WeakReference<CheckAllActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CheckAllActivity activity = activityRef.get();
            // This return leaves loadedList null. The same condition cannot turn false again, so
            // onPostExecute also returns before reading it.
            if (activity == null || activity.isFinishing()) return null;
            List<PackageInfo> thirdApps = AppUtils.getInstalledApps(activity, true);
            StringBuilder ignoredPkg = new StringBuilder();
            List<IgnoreAppBean> ignoreList = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().loadAll();
            if (ignoreList != null && ignoreList.size() > 0) {
                for (IgnoreAppBean appBean : ignoreList) {
                    ignoredPkg.append(",");
                    ignoredPkg.append(appBean.getPkg());
                }
            }
            List<PackageInfo> tmpList = new ArrayList<>();
            // Names are joined as ",a,b" and a trailing comma gives ",a,b,". Searching for
            // ",name," matches whole names only, so "com.x" is not found inside ",com.xy,". An
            // empty ignore table yields just ",", and every app is kept.
            String allIgnoredPkgs = ignoredPkg.toString() + ',';
            for (PackageInfo item : thirdApps) {
                if (!allIgnoredPkgs.contains("," + item.packageName + ",")) {
                    tmpList.add(item);
                }
            }

            try {
                // Also stores the package manager that addToIgnoreList uses. Each comparison loads
                // both labels and orders them with the default locale's Collator. Any exception is
                // swallowed, and the list keeps whatever order the sort had reached.
                activity.packageManager = activity.getPackageManager();
                Collections.sort(tmpList, (lhs, rhs) -> {
                    String appNameLhs = lhs.applicationInfo.loadLabel(activity.packageManager).toString();
                    String appNameRhs = rhs.applicationInfo.loadLabel(activity.packageManager).toString();
                    return Collator.getInstance().compare(appNameLhs, appNameRhs);
                });
            } catch (Exception ignored) {

            }

            loadedList = tmpList;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CheckAllActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressBar.setVisibility(View.GONE);
            // Clearing and refilling keeps the same list object that forceStopNext and
            // addToIgnoreList read.
            activity.packageList.clear();
            activity.packageList.addAll(loadedList);
            // The adapter is created only after the list has been filled.
            activity.setupAdapter();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CheckAllActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressBar.setVisibility(View.VISIBLE);
        }

    }
}
