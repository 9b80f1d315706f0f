/*
 * Lists installed apps that are not yet in the manual table, with system apps included when the
 * checkbox is on, and adds the app behind a tapped item view to that table. LoadManualAppsTask
 * collects, filters and sorts the apps in its own list on a background thread. It then copies them
 * into packages on the UI thread, and initAdapter binds a new adapter over that list. A successful
 * insert removes the row from the adapter. The system-app choice and its warning use preference
 * keys separate from the main screen's.
 */
package com.pellezo.stop.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.AddAppAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.ManualAppBean;
import com.pellezo.stop.bean.ManualAppBeanDao;
import com.pellezo.stop.utils.AppInit;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManualAddActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<PackageInfo> packages;
    private AddAppAdapter adapter;
    private PackageManager packageManager;
    private boolean openSystemApps;
    private CheckBox sysCheckBox;
    private ProgressBar progressBar;

    /**
     * Each reload creates a new task, so loadedList starts empty every time. The weak reference
     * and the isFinishing checks let a late task do nothing.
     */
    private static class LoadManualAppsTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ManualAddActivity> activityRef;
        // Filled in doInBackground; packages, which the adapter reads, is refilled from it on the
        // UI thread.
        private final List<PackageInfo> loadedList = new ArrayList<>();

        LoadManualAppsTask(ManualAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ManualAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ManualAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;
            // The second argument is the inverse of the system-app checkbox.
            List<PackageInfo> packageInfos = AppUtils.getInstalledApps(
                    activity, !activity.openSystemApps);

            // Packages already in the manual table are joined as ",a,b," and matched as ",name,",
            // so only whole names are excluded: ",com.x," does not match com.x.y. An empty table
            // yields ",", which matches nothing.
            String blackManualPkgs = "";
            StringBuilder sb = new StringBuilder();
            List<ManualAppBean> manualList = TheApplication.getInstance().getDaoSession().getManualAppBeanDao().loadAll();
            if (manualList != null && manualList.size() > 0) {
                for (ManualAppBean app : manualList) {
                    sb.append(",").append(app.getPkg());
                }
            }
            blackManualPkgs = sb.toString() + ",";

            for (PackageInfo packageInfo : packageInfos) {
                if (!blackManualPkgs.contains("," + packageInfo.packageName + ",")) {
                    loadedList.add(packageInfo);
                }
            }

            // If loading a label or comparing throws, loadedList keeps the order in which it was
            // collected. This assignment also sets the packageManager that addManualApp later uses
            // for labels.
            try {
                activity.packageManager = activity.getPackageManager();
                Collections.sort(loadedList, (a, b) -> {
                    String aName = a.applicationInfo.loadLabel(activity.packageManager).toString();
                    String bName = b.applicationInfo.loadLabel(activity.packageManager).toString();
                    return Collator.getInstance().compare(aName, bName);
                });
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ManualAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.progressBar.setVisibility(View.GONE);
            // The shared list is replaced only on the UI thread, before a new adapter is bound to
            // it.
            activity.packages.clear();
            activity.packages.addAll(loadedList);
            activity.initAdapter();
        }
    }

    private void initAdapter() {
        adapter = new AddAppAdapter(ManualAddActivity.this, packages);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_LEFT);
        recyclerView.setAdapter(adapter);
        // Clicks on an item's child views pass the row position to addManualApp.
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        addManualApp(position);
    }

    private void addManualApp(int position) {
        // The position is checked against the list size before use. The label uses packageManager,
        // which the load task set before the adapter existed.
        if (position < packages.size()) {
            ManualAppBeanDao dao = TheApplication.getInstance().getDaoSession().getManualAppBeanDao();
            PackageInfo info = packages.get(position);
            ManualAppBean manualAppBean = new ManualAppBean(null, info.applicationInfo.loadLabel(packageManager).toString(), info.packageName);
            long rowId = dao.insert(manualAppBean);
            // The row is removed only when insert reports a positive row id. The recycled views
            // are dropped and everything is redrawn, so no stale row views are reused.
            if (rowId > 0) {
                adapter.remove(position);
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycler_view);
        sysCheckBox = findViewById(R.id.cb_sys);

        // The saved state is restored before the listener is attached, so it does not start a
        // second load.
        if (AppInit.getInstance().getBoolean("is_open_sys_manual_add", false)) {
            sysCheckBox.setChecked(true);
            openSystemApps = true;
        } else {
            sysCheckBox.setChecked(false);
            openSystemApps = false;
        }

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);

        packages = new ArrayList<>();
        new LoadManualAppsTask(this).execute();

        sysCheckBox.setOnCheckedChangeListener(this::onSysCheckedChanged);
    }

    private void onSysCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The warning shows only the first time, because its flag is saved once it is displayed.
        // The choice is then saved and the list reloads.
        if (isChecked) {
            if (!AppInit.getInstance().getBoolean("is_no_show_danger_manual_add", false)) {
                NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(ManualAddActivity.this);
                dialog.withTitle(getResources().getString(R.string.caution));
                dialog.withMessage(getResources().getString(R.string.caution_text2));
                dialog.withDialogColor("#FF6E6E6E");
                dialog.withDuration(350);
                dialog.withButton1Text("OK");
                dialog.setButton1Click(v -> dialog.dismiss());
                dialog.show();

                AppInit.getInstance().putBoolean("is_no_show_danger_manual_add", true);
            }
        }
        AppInit.getInstance().putBoolean("is_open_sys_manual_add", isChecked);
        openSystemApps = isChecked;
        new LoadManualAppsTask(ManualAddActivity.this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home item finishes the activity, yet true is returned for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

}
