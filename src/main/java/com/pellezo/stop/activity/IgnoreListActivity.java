/*
 * Shows the stored ignore entries of apps that are still installed and lets the user delete them
 * or open IgnoreAddActivity to add more. onCreate loads the table, drops entries whose package is
 * no longer installed and binds the rest with a banner header and an ad footer. onActivityResult
 * repeats that load when IgnoreAddActivity returns RESULT_OK for request 1. Deleting a row removes
 * it from both the table and the adapter.
 */
package com.pellezo.stop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.TheApplication;
import com.pellezo.stop.adapter.IgnoreAppListAdapter;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.IgnoreAppBean;
import com.pellezo.stop.utils.AppUtils;
import com.pellezo.stop.utils.WrapContentLinearLayoutManager;

import java.util.Iterator;
import java.util.List;

public class IgnoreListActivity extends BaseActivity {

    private RelativeLayout emptyView;
    private IgnoreAppListAdapter adapter;
    private List<IgnoreAppBean> ignoreList;
    private View footerView;

    /**
     * When a removal empties the list, the empty view is shown; only a later non-empty reload
     * hides it again.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        removeIgnoreApp(position);
        if (ignoreList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void removeIgnoreApp(int position) {
        // Out-of-range positions are ignored. The row is deleted through the same object the list
        // holds, then dropped from the adapter.
        if (position < ignoreList.size()) {
            TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().delete(ignoreList.get(position));
            adapter.remove(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reload needs both RESULT_OK and request code 1, the code used when opening
        // IgnoreAddActivity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                ignoreList = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().loadAll();
                // Entries of uninstalled apps stay hidden, as in onCreate.
                Iterator<IgnoreAppBean> iterator = ignoreList.listIterator();
                while (iterator.hasNext()) {
                    if (!AppUtils.isAppInstalled(this, iterator.next().getPkg())) {
                        iterator.remove();
                    }
                }
                // An empty reload, or an adapter that was never created because onCreate got a
                // null list, leaves the shown rows and the empty view as they were.
                if (adapter != null && ignoreList != null && ignoreList.size() > 0) {
                    adapter.setNewData(ignoreList);
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ignore_list);

        Toolbar toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        emptyView = findViewById(R.id.rl_no_data);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        footerView = getLayoutInflater().inflate(R.layout.layout_footer_ad_native, (ViewGroup) recyclerView.getParent(), false);

        View headerView = getLayoutInflater().inflate(R.layout.layout_ad_banner_ignore, (ViewGroup) recyclerView.getParent(), false);

        ignoreList = TheApplication.getInstance().getDaoSession().getIgnoreAppBeanDao().loadAll();
        // On null, no adapter is created and adapter stays null, which onActivityResult checks.
        if (ignoreList != null){
            if (ignoreList.size() > 0){
                // hide entries whose app is no longer installed
                Iterator<IgnoreAppBean> iterator = ignoreList.listIterator();
                // Filtering only hides entries; rows of uninstalled apps stay in the table.
                while (iterator.hasNext()) {
                    String pkg = iterator.next().getPkg();
                    if (!AppUtils.isAppInstalled(this, pkg)) {
                        iterator.remove();
                    }
                }
                // The empty view is shown when every stored entry belonged to an uninstalled app.
                emptyView.setVisibility(ignoreList.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter = new IgnoreAppListAdapter(this, ignoreList);
            // Header and footer were inflated against the list's parent but not attached; the
            // adapter places them above and below the rows.
            adapter.setHeaderView(headerView);
            adapter.setFooterView(footerView);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }


        this.findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult checks before reloading.
                startActivityForResult(new Intent(IgnoreListActivity.this, IgnoreAddActivity.class), 1);
            }
        });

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
}
