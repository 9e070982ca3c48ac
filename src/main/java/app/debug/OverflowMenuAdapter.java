/*
 * Adapts a list of MenuItem2 into rows of the overflow menu. Each item's kind is its view type:
 * kind 1 inflates a separator, kind 3 a buy row, and any other kind the common row. getView fills
 * in title, summary, colors, ad mark and icon or emoji only for kinds 0, 3 and 4, and returns
 * other kinds just as inflated. Because getViewTypeCount returns 5, kinds must lie in 0 to 4 for
 * the list's view recycling to work.
 */
package app.debug;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.menu.MenuItem2;

import java.util.List;

import androidutils.IconLoader;

import app.diagnostics.CrashReporter;

import app.locale.Localizer;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public class OverflowMenuAdapter extends BaseAdapter {
    private final Activity activity;
    private LayoutInflater inflater;
    private final List<MenuItem2> items;

    public OverflowMenuAdapter(Activity activity, List<MenuItem2> list) {
        this.activity = activity;
        this.items = list;
        // The inflater is fetched once; "layout_inflater" is the system service name for
        // LayoutInflater.
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    private View inflateItemView(ViewGroup viewGroup, int viewType) {
        if (viewType != 1) {
            // Kind 4, and any kind other than 1 and 3, uses the same list item layout.
            return viewType != 3 ? viewType != 4 ? this.inflater.inflate(R.layout.overflow_menu_list_item, viewGroup, false) : this.inflater.inflate(R.layout.overflow_menu_list_item, viewGroup, false) : this.inflater.inflate(R.layout.buy_unlimited_menu_list_item, viewGroup, false);
        }
        return this.inflater.inflate(R.layout.overflow_menu_list_separator, viewGroup, false);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).kind;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textView;
        MenuItem2 menuItem2 = this.items.get(position);
        boolean isNotificationAd = false;
        // A recycled view is reused as it is; it fits this kind because getItemViewType returns
        // the item's kind.
        if (view == null) {
            view = inflateItemView(viewGroup, menuItem2.kind);
        }
        int emojiVisibility = View.VISIBLE;
        if (this.activity == null) {
            // With no activity, the row cannot be tinted, so the error is reported and the bare
            // view is returned.
            CrashReporter.Companion.report(new RuntimeException("Activity null"));
            return view;
        } else if (menuItem2.kind == 0 || menuItem2.kind == 3 || menuItem2.kind == 4) {
            TextView titleView = view.findViewById(R.id.title);
            TextView summaryView = view.findViewById(R.id.summary);
            ImageView imageView = view.findViewById(R.id.icon);
            TextView emojiView = view.findViewById(R.id.emoji);
            // -1 means unset. Any other value is cast to an int color: getEndTime sets the row
            // background and getStartTime sets the title text.
            if (menuItem2.getEndTime() != -1) {
                view.setBackgroundColor((int) menuItem2.getEndTime());
            }
            if (menuItem2.getStartTime() != -1) {
                titleView.setTextColor((int) menuItem2.getStartTime());
            }
            if (menuItem2.promoted) {
                titleView.setTypeface(null, Typeface.BOLD);
            }
            titleView.setText(menuItem2.label);
            if (summaryView != null) {
                summaryView.setText(menuItem2.extra);
            }
            // The notification item counts as an ad unless the remote config flag
            // "overflow_notification_not_ad" is true.
            if (!"notification".equals(menuItem2.id) ? false : !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad")) {
                isNotificationAd = true;
            }
            if ((menuItem2.kind == 3 || isNotificationAd) && (textView = view.findViewById(R.id.ad_mark)) != null) {
                String translate = Localizer.translate("Advertising");
                // When the translation comes back unchanged as "Advertising", the shorter "Ad" is
                // shown instead.
                textView.setText("Advertising".equals(translate) ? "Ad" : translate);
            }
            // Icon and emoji are exclusive.
            imageView.setVisibility(menuItem2.emoji != null ? View.GONE : View.VISIBLE);
            if (emojiView != null) {
                // When the layout has an emoji view, it is hidden if the item has no emoji.
                if (menuItem2.emoji == null) {
                    emojiVisibility = View.GONE;
                }
                emojiView.setVisibility(emojiVisibility);
            }
            String str = menuItem2.icon;
            if (str != null) {
                int iconResId = MenuIcons.instance.getIconResId(str);
                // Featured items, kinds other than 0, and the "test" and "notification" items keep
                // the icon's own colors; every other kind-0 item gets its icon tinted with
                // default_icon_color.
                if (menuItem2.isFeatured || menuItem2.kind != 0 || "test".equals(menuItem2.id) || "notification".equals(menuItem2.id)) {
                    imageView.setImageResource(iconResId);
                } else {
                    imageView.setImageDrawable(IconLoader.loadTinted(this.activity, iconResId, R.color.default_icon_color));
                }
            } else if (menuItem2.emoji == null || emojiView == null) {
                imageView.setImageDrawable(null);
            } else {
                emojiView.setText(menuItem2.emoji);
            }
            return view;
        } else {
            return view;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }
}
