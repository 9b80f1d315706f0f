/*
 * Binds installed packages into item_check_all_list rows, with each app's label and icon looked up
 * through the PackageManager taken at construction. The ll_remove area is registered as a child
 * click target, so the hosting screen's item-child listener handles a tap and this adapter only
 * displays rows.
 */
package com.pellezo.stop.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.utils.AppUtils;

import java.util.List;

public class CheckAllAdapter extends BaseQuickAdapter<PackageInfo, BaseViewHolder> {

    private PackageManager packageManager;

    public CheckAllAdapter(Context context, List<PackageInfo> data) {
        super(R.layout.item_check_all_list, data);
        packageManager = context.getPackageManager();
    }

    @Override
    protected void convert(BaseViewHolder helper, PackageInfo info) {
        helper.setText(R.id.tv_app_name, info.applicationInfo.loadLabel(packageManager).toString());
        Drawable icon = info.applicationInfo.loadIcon(packageManager);
        ImageView iconView = helper.getView(R.id.iv_app_icon);
        if (icon != null) {
            // Glide is used only while AppUtils.isValidContext accepts mContext, the base
            // adapter's context; the memory cache is skipped for these drawables.
            if (AppUtils.isValidContext(mContext)) {
                Glide.with(mContext).asDrawable().load(icon).skipMemoryCache(true).into(iconView);
            }
        }
        helper.addOnClickListener(R.id.ll_remove);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Cancels any pending icon load for a recycled row, so a stale load cannot show in a view
        // reused for another package.
        ImageView imageView = holder.getView(R.id.iv_app_icon);
        if (imageView != null) {
            if (AppUtils.isValidContext(mContext)) {
                Glide.with(mContext).clear(imageView);
            }
        }
        super.onViewRecycled(holder);
    }
}
