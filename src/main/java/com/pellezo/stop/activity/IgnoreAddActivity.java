/*
 * Shows installed apps that are not yet in the ignore table so the user can add them.
 * IgnoreAddLoadTask fills packageList directly in the background, keeping only packages missing
 * from the stored names and sorting them by label. onPostExecute then binds that list to a new
 * adapter. A tapped row is inserted into the table and removed from the list, and the result set
 * at that point makes IgnoreListActivity reload.
 */
package com.pellezo.stop.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.AddAppAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.bean.IgnoreAppBeanDao;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgnoreAddActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private AddAppAdapter adapter;
    private List<PackageInfo> packageList;
    private PackageManager packageManager;

    private ProgressBar progressBar;

    /**
     * Called only from onPostExecute, after the list has been filled and sorted.
     */
    private void setupAdapter() {
        adapter = new AddAppAdapter(this, packageList);
        adapter.openLoadAnimation(BaseQuickAdapter.SLIDEIN_LEFT);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
    }

    private void addToIgnoreList(final int position) {
        // Positions past the end of the list are ignored.
        if (position < packageList.size()) {
            IgnoreAppBeanDao appDao = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao();
            PackageInfo packageInfo = packageList.get(position);
            // packageManager is set by the load task before this adapter exists. The null id lets
            // the database assign one.
            IgnoreAppBean appBean = new IgnoreAppBean(null, packageInfo.applicationInfo.loadLabel(packageManager).toString(), packageInfo.packageName);
            // Only a positive row id from insert counts as stored, and only then does the row
            // leave the list.
            if (appDao.insert(appBean) > 0) {
                adapter.remove(position);
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
            // IgnoreListActivity reloads its table only on this result with request code 1. It is
            // set on every in-range tap, even when the insert did not return a positive id.
            setResult(RESULT_OK);
        }

    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        addToIgnoreList(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ignore_add);

        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progress_bar);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Created before the task starts, since doInBackground adds to this list.
        packageList = new ArrayList<>();

        new IgnoreAddLoadTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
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
    }

    private static class IgnoreAddLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The weak reference keeps a running task from holding the activity. Every callback
         * returns early when the activity is gone or finishing.
         */
        WeakReference<IgnoreAddActivity> activityRef;

        IgnoreAddLoadTask(IgnoreAddActivity activity) {
            super();
            this.activityRef = new WeakReference<IgnoreAddActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            IgnoreAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;

            // The list is changed here, off the UI thread. No adapter reads it until onPostExecute
            // calls setupAdapter, so setupAdapter must not be called before this task finishes.
            activity.packageList.clear();

            List<PackageInfo> thirdApps = AppUtils.getInstalledApps(activity, true);
            StringBuilder ignoredPkg = new StringBuilder();
            List<IgnoreAppBean> ignoreList = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().loadAll();
            if (ignoreList != null && ignoreList.size() > 0) {
                for (IgnoreAppBean appBean : ignoreList){
                    ignoredPkg.append(",");
                    ignoredPkg.append(appBean.getPkg());
                }
            }
            // Whole-name matching: ",a,b" with a trailing comma gives ",a,b,", and ",name," cannot
            // match part of a longer name. An empty table leaves "," and keeps every app.
            String allIgnoredPkgs = ignoredPkg.toString() + ',';
            for (PackageInfo item : thirdApps){
                if (!allIgnoredPkgs.contains("," + item.packageName + ",")){
                    activity.packageList.add(item);
                }
            }

            try {
                // Also stores the package manager for addToIgnoreList. Labels are loaded on each
                // comparison and ordered with the default locale's Collator. An exception is
                // swallowed, leaving the list in the order the sort had reached.
                activity.packageManager = activity.getPackageManager();
                Collections.sort(activity.packageList, (lhs, rhs) -> {
                    String appNameLhs = lhs.applicationInfo.loadLabel(activity.packageManager).toString();
                    String appNameRhs = rhs.applicationInfo.loadLabel(activity.packageManager).toString();
                    return Collator.getInstance().compare(appNameLhs, appNameRhs);
                });
            } catch (Exception ignored){

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            IgnoreAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            // Hides the progress bar shown by onPreExecute before the list becomes visible.
            activity.progressBar.setVisibility(View.GONE);
            activity.setupAdapter();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            IgnoreAddActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressBar.setVisibility(View.VISIBLE);
        }

    }
}
