/*
 * Lists the stored ManualAppBean entries in the item_ignore_app_list layout, with the saved name
 * as the label and the icon looked up by package name. The ll_remove area is registered as a child
 * click target; ManualListActivity routes those taps to its delete logic.
 */
package com.pellezo.stop.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.bean.ManualAppBean;
import com.pellezo.stop.utils.AppUtils;

import java.util.List;

public class ManualAppListAdapter extends BaseQuickAdapter<ManualAppBean, BaseViewHolder> {

    private Context context;

    public ManualAppListAdapter(Context context, List<ManualAppBean> data) {
        super(R.layout.item_ignore_app_list, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, ManualAppBean bean) {
        helper.setText(R.id.tv_app_name, bean.getName());
        // A null icon, for example when the lookup fails, leaves the image view untouched; Glide
        // runs only when AppUtils.isValidContext accepts the constructor's context.
        Drawable icon = AppUtils.getAppIcon(context, bean.getPkg());
        ImageView iconView = helper.getView(R.id.iv_app_icon);
        if (icon != null) {
            if (AppUtils.isValidContext(context)) {
                Glide.with(context).asDrawable().load(icon).skipMemoryCache(true).into(iconView);
            }
        }
        helper.addOnClickListener(R.id.ll_remove);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Clears the request on recycle so an earlier app's icon cannot finish loading into this
        // reused row.
        ImageView imageView = holder.getView(R.id.iv_app_icon);
        if (imageView != null) {
            if (AppUtils.isValidContext(context)) {
                Glide.with(context).clear(imageView);
            }
        }
        super.onViewRecycled(holder);
    }
}
