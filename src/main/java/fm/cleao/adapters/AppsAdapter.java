/*
 * Lists EntityObjects: one without ApplicationInfo is an ad slot, whose own prebuilt view is
 * returned, filled from AdsFetcher by its ad position when an ad has been fetched. Other entries
 * are app rows that recycle listitem_file views through an AppViewHolder kept in the view's tag.
 * Each bind reads the row's selection from InstalledAppsFragment.isSelected, and a tap on the icon
 * area passes the row's position to the listener. Two view types keep recycled app rows apart from
 * ad views.
 */
package fm.cleao.adapters;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import fm.cleao.R;
import fm.cleao.adapters.holders.AppViewHolder;
import fm.cleao.adapters.holders.NativeAdHolder;
import fm.cleao.fragments.InstalledAppsFragment;
import fm.cleao.objects.EntityObject;
import fm.cleao.utils.BackgroundUtils;
import fm.cleao.utils.Tools;
import fm.cleao.utils.ads.AdsFetcher;

import java.io.File;
import java.util.List;

/**
 * The rows of the installed-apps list: an app (icon, name, APK size) for each app entry, and for
 * each ad entry its own view, filled with the fetched ad at its place when there is one.
 */
public class AppsAdapter extends BaseAdapter {

    /**
     * Told when a row's icon is tapped, which selects the row.
     */
    public interface OnIconClickListener {
        /**
         * The position is the row's index in items, ad rows included.
         */
        void onIconClick(int position);
    }

    /**
     * Separate types give ads and apps separate recycling pools, so getView never receives an ad
     * view as an app row's convertView.
     */
    private static final int TYPE_APP = 0;
    private static final int TYPE_AD = 1;

    private final Activity activity;
    private final InstalledAppsFragment fragment;
    private final List<EntityObject> items;
    private final OnIconClickListener listener;

    public AppsAdapter(Activity activity, InstalledAppsFragment fragment, List<EntityObject> items,
            OnIconClickListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EntityObject getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Same rule as getView: no app info means an ad slot.
        return items.get(position).getAppInfo() == null ? TYPE_AD : TYPE_APP;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EntityObject item = items.get(position);
        // Ad rows ignore convertView and return the entry's own view every time.
        if (item.getAppInfo() == null) {
            View adView = item.getView();
            NativeContentAd ad = AdsFetcher.getInstance().getAdmobAd(item.getAdPosition());
            if (ad != null && adView instanceof NativeContentAdView) {
                // The holder is made once per ad view and refilled on each bind; without an ad, or
                // with another view class, the view is returned unfilled.
                if (adView.getTag() == null) {
                    adView.setTag(new NativeAdHolder((NativeContentAdView) adView));
                }
                ((NativeAdHolder) adView.getTag()).makeAds(ad);
            }
            return adView;
        }

        AppViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_file, parent, false);
            holder = new AppViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        ApplicationInfo info = item.getAppInfo();
        // nonLocalizedLabel is set only for a literal label, so apps with a label resource show
        // their package name.
        holder.title.setText(info.nonLocalizedLabel != null ? info.nonLocalizedLabel : info.packageName);
        // Shows the size of the APK file at sourceDir; File.length() gives 0 when the file cannot
        // be read.
        holder.size.setText(Tools.humanReadableByteCount(new File(info.sourceDir).length(), false));
        // Rebound on every bind because a recycled row now stands for a different position.
        holder.itemClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIconClick(position);
            }
        });
        // A selected row shows a check mark in place of its icon.
        if (fragment.isSelected(position)) {
            holder.iconView.setVisibility(View.GONE);
            holder.selectedView.setVisibility(View.VISIBLE);
            holder.selectedView.setImageResource(R.drawable.ic_file_selected);
            convertView.setBackgroundColor(BackgroundUtils.getSecondaryBackgroundColor());
        } else {
            holder.selectedView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            // The icon loads only for unselected rows, and the background is cleared because a
            // recycled view may still carry a selected row's colour.
            Glide.with(activity).load(info).into(holder.iconView);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
