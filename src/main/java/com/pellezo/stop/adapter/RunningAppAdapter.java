/*
 * A plain RecyclerView adapter over its own list of PackageInfo, filled by setData, drawing one
 * card per app with its label and icon. Tapping the remove area drops the app from the list and
 * then reports it through OnItemRemovedListener. A long press asks whether to open the ignore list
 * and, on OK, starts IgnoreListActivity for a result with request code 2 from the hosting
 * activity. Icons load through Glide and are cleared when a row is recycled.
 */
package com.pellezo.stop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import com.pellezo.stop.activity.IgnoreListActivity;
import com.pellezo.stop.apps.R;
import com.pellezo.stop.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RunningAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * List owned by the adapter; setData copies entries into it, so later changes to the caller's
     * list do not show here.
     */
    private List<PackageInfo> infos = new ArrayList<>();
    private OnItemRemovedListener listener;
    private PackageManager packageManager;

    public RunningAppAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
    }

    private void removeItem(PackageInfo info, View view) {
        // Removes the first matching entry, then redraws every row because the positions of later
        // rows shift; the listener runs only after the list has changed.
        infos.remove(info);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemRemoved(info);
        }
    }

    public void setData(List<PackageInfo> list) {
        // Replaces the whole contents rather than appending; an empty list clears the screen.
        infos.clear();
        infos.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(RunningAppAdapter.OnItemRemovedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return infos == null ? 0 : infos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            final AppViewHolder appHolder = (AppViewHolder) holder;
            PackageInfo info = infos.get(position);

            if (info != null) {
                appHolder.nameView.setText(info.applicationInfo.loadLabel(packageManager).toString());

                Drawable icon = info.applicationInfo.loadIcon(packageManager);
                if (icon != null && AppUtils.isValidContext(context)) {
                    Glide.with(context).asDrawable().load(icon).skipMemoryCache(true).into(appHolder.iconView);
                }

                // Listeners are set on every bind because holders are reused; each new lambda
                // captures this position's info and replaces the one from the holder's previous
                // app.
                appHolder.removeView.setOnClickListener(v -> removeItem(info, v));

                appHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The dialog is built afresh on each long press; NO only dismisses it, and
                        // OK opens the ignore list.
                        NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
                        dialog.withTitle(context.getResources().getString(R.string.ignore_list));
                        dialog.withMessage(context.getResources().getString(R.string.go_ignore));
                        dialog.withDuration(100);
                        dialog.withDialogColor("#FF6E6E6E");
                        dialog.withButton1Text("NO");
                        dialog.withButton2Text("OK");
                        dialog.setButton1Click(v1 -> dialog.dismiss());
                        dialog.setButton2Click(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openIgnoreList(dialog, v);
                            }
                        });
                        dialog.show();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }

                    private void openIgnoreList(NiftyDialogBuilder dialog, View v) {
                        // The cast requires the constructor's context to be an Activity; otherwise
                        // this throws ClassCastException. The result comes back to that activity's
                        // onActivityResult with code 2.
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(new Intent(context, IgnoreListActivity.class), 2);
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.item_main_running_apps, viewGroup, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder creates only AppViewHolder instances.
        ImageView imageView = ((AppViewHolder) holder).iconView;
        if (imageView != null) {
            if (AppUtils.isValidContext(context)) {
                Glide.with(context).clear(imageView);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * Caches the four views, found once per inflated row, so that binding does not search the
     * layout again.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        ImageView iconView;
        LinearLayout removeView;

        AppViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            nameView = view.findViewById(R.id.tv_app_name);
            iconView = view.findViewById(R.id.iv_app_icon);
            removeView = view.findViewById(R.id.ll_remove);
        }
    }

    /**
     * Called after the item has left the adapter's list and the rows have been refreshed.
     */
    public interface OnItemRemovedListener {
        void onItemRemoved(PackageInfo info);
    }
}
