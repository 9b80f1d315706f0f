/*
 * Shows the user's saved list of apps to force-stop, loaded from the greenDAO session and filtered
 * to installed packages, and drives a stop run that handles one app at a time. Boost copies the
 * visible list into a pending queue and then either sends the user to accessibility settings or
 * opens the first app's settings page. After that, each onResume opens the next app while the
 * shared ForceStopState flag is set, until the queue is empty. The boosting field blocks the back
 * button during a run, and EventBus events can set the shared flag or end a run with an error
 * toast.
 */
package com.pellezo.stop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.ManualAppListAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.ManualAppBean;
import com.pellezo.stop.event.BoostEvent;
import com.pellezo.stop.event.ErrorEvent;
import com.pellezo.stop.utils.AppInit;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.ForceStopState;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManualListActivity extends BaseActivity {

    private ImageView emptyView;
    /**
     * Rows shown to the user, reloaded from the database in onCreate and onActivityResult with
     * packages that are no longer installed removed.
     */
    private List<ManualAppBean> manualApps;
    /**
     * Queue for the current run; refilled from manualApps on every Boost press and drained by
     * forceStopNext, one entry per call.
     */
    private List<ManualAppBean> pendingApps;
    private ManualAppListAdapter adapter;
    private View footerView;
    private Button boostButton;

    /**
     * True from the first forceStopNext call until the queue runs dry or an error event arrives;
     * while it is true the back button does nothing.
     */
    private boolean boosting = false;

    private void openAccessibilitySettings() {
        Intent accessibleIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        accessibleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // If no activity can handle the settings intent, the exception is caught and a
        // not-supported toast replaces the help toast.
        try {
            startActivity(accessibleIntent);
            showHelpToast();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    private void onRemoveClick(BaseQuickAdapter adapter, View view, int position) {
        // When the last row is removed the empty image appears; only onActivityResult hides it
        // again, after a non-empty reload.
        deleteItem(position);
        if (manualApps.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void onBoostClick(View v) {
        // Both branches reset the queue to the whole current list, so a second press restarts it
        // instead of appending. Without the ForceStopService accessibility service, only the
        // settings screen opens; onResume drains the queue only once ForceStopState is marked
        // running, which a BoostEvent does.
        if (!AppUtils.isAccessibilityServiceEnabled(this, "com.pellezo.stop.apps/com.pellezo.stop.utils.ForceStopService")) {
            pendingApps.clear();
            pendingApps.addAll(manualApps);
            openAccessibilitySettings();
        } else {
            pendingApps.clear();
            pendingApps.addAll(manualApps);
            forceStopNext();
        }
    }

    private void deleteItem(int position) {
        // Out-of-range positions are ignored; the row leaves the database first and then the
        // adapter, so storage and screen stay in step.
        if (position < manualApps.size()) {
            TheApplication.getInstance().getDaoSession().getManualAppBeanDao().delete(manualApps.get(position));
            adapter.remove(position);
        }
    }

    private void showHelpToast() {
        // Inflated with no parent and shown as a long toast at the bottom, over the settings
        // screen that was just opened.
        View toastView = LayoutInflater.from(this).inflate(R.layout.view_help, null, false);
        Toast toast = ToastUtils.getToast();
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Handles one pending app per call; onResume calls it again until the list is empty.
    private void forceStopNext() {
        // Example: with [A, B] queued, the first call opens A's settings and leaves [B]; onResume
        // then opens B and leaves []; the next onResume finds nothing, clears the flag and
        // boosting, and shows the finish toast.
        if (pendingApps != null) {
            // The flag is set before the queue is checked, so an empty queue still ends through
            // the finish branch below, which clears it again.
            ForceStopState.getInstance().setRunning(true);
            if (!boosting) {
                boosting = true;
            }

            boolean isFinish = true;
            Iterator<ManualAppBean> iterator = pendingApps.iterator();
            if (iterator.hasNext()) {
                ManualAppBean info = iterator.next();
                AppUtils.openAppSettings(this, info.getPkg());
                isFinish = false;
                // Removing through the list instead of the iterator is harmless here because the
                // iterator is not used again.
                pendingApps.remove(info);
            }
            if (isFinish) {
                ForceStopState.getInstance().setRunning(false);
                boosting = false;
                Toast.makeText(this, R.string.finish, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded for any request code, including the add screen started with code 3;
        // only a non-empty result replaces the adapter data and hides the empty image.
        manualApps = TheApplication.getInstance().getDaoSession().getManualAppBeanDao().loadAll();
        // Entries of uninstalled apps stay hidden, as in onCreate.
        Iterator<ManualAppBean> iterator = manualApps.listIterator();
        while (iterator.hasNext()) {
            if (!AppUtils.isAppInstalled(this, iterator.next().getPkg())) {
                iterator.remove();
            }
        }
        if (adapter != null && manualApps != null && manualApps.size() > 0) {
            adapter.setNewData(manualApps);
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a run is in progress the press is ignored, so the user cannot leave partway
        // through the queue.
        if (!boosting) {
            super.onBackPressed();
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_list);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Clears any flag left over from an earlier run, so the first onResume does not start
        // stopping apps.
        ForceStopState.getInstance().setRunning(false);
        // Lets both onMessageEvent handlers receive events on the main thread; onDestroy must
        // unregister to match.
        EventBus.getDefault().register(this);

        AppInit.init(this);
        emptyView = findViewById(R.id.iv_empty);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        boostButton = findViewById(R.id.bt_boost);

        // Inflated against the RecyclerView's parent to get layout parameters but not attached;
        // the adapter adds them as header and footer rows.
        footerView = getLayoutInflater().inflate(R.layout.layout_footer_ad_native,
                (ViewGroup) recyclerView.getParent(), false);
        View headerView = getLayoutInflater().inflate(R.layout.layout_ad_banner_manual,
                (ViewGroup) recyclerView.getParent(), false);

        manualApps = TheApplication.getInstance().getDaoSession().getManualAppBeanDao().loadAll();
        pendingApps = new ArrayList<>();
        // When the DAO returns null no adapter is created, so remove clicks are never wired and
        // onActivityResult skips its update.
        if (manualApps != null) {
            if (manualApps.size() > 0) {
                Iterator<ManualAppBean> iterator = manualApps.listIterator();
                while (iterator.hasNext()) {
                    ManualAppBean bean = iterator.next();
                    if (!AppUtils.isAppInstalled(this, bean.getPkg())) {
                        iterator.remove();
                    }
                }
            }
            if (manualApps.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter = new ManualAppListAdapter(this, manualApps);
            adapter.setHeaderView(headerView);
            adapter.setFooterView(footerView);
            recyclerView.setAdapter(adapter);
            // Fires only for child views the adapter registered, here the ll_remove area of each
            // row.
            adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    onRemoveClick(adapter, view, position);
                }

            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3; when this screen returns, onActivityResult reloads the list.
                startActivityForResult(new Intent(ManualListActivity.this, ManualAddActivity.class), 3);
            }
        });

        boostButton.setOnClickListener(this::onBoostClick);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Clears the shared flag so that no run appears active after this activity, which holds
        // the queue, is gone.
        ForceStopState.getInstance().setRunning(false);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ErrorEvent event) {
        // Only error-flagged events act, and they clear boosting alone; ForceStopState and the
        // queue are unchanged, so a later onResume still calls forceStopNext.
        if (event.error) {
            boosting = false;
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BoostEvent event) {
        // Marks a run as active so the next onResume drains the queue, including one filled before
        // the user was sent to accessibility settings.
        ForceStopState.getInstance().setRunning(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow finishes the activity; every item returns true, so all of them count as
        // handled.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return from an app's settings page arrives here and moves the queue forward by one.
        if (ForceStopState.getInstance().isRunning()) {
            forceStopNext();
        }
    }


}
