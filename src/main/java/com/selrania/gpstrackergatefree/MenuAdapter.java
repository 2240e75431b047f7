/*
 * Adapter for a menu list of MenuItem rows, where header rows and normal rows use two different
 * layouts. addHeader and addItem append to the list. getView inflates the matching layout when no
 * view is recycled, caches its title, icon and counter views in a MenuRowHolder tag, and then
 * fills them. getItemViewType and getViewTypeCount keep recycled views within one kind, and
 * isEnabled makes headers unclickable.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuAdapter extends ArrayAdapter {

    /**
     * Headers get icon id -1, which getView treats as no icon and hides.
     */
    public void addHeader(int titleResId) {
        add(new MenuItem(titleResId, -1, true));
    }

    public void addItem(MenuItem item){
        add(item);
    }



    /**
     * Returns 0 for headers and 1 for other rows; the list only hands getView a recycled view of
     * the same type, so the layout chosen at inflation matches the item.
     */
    public int getItemViewType(int position) {
        return ((MenuItem)getItem(position)).isHeader ? 0 : 1;
    }

    public View getView(int position, View view, ViewGroup viewgroup) {
        MenuItem item = (MenuItem)getItem(position);
        MenuRowHolder holder = null;
        if(view == null) {
            int layoutResId = item.isHeader ? R.layout.ns_menu_row_header : R.layout.ns_menu_row_counter;
            view = LayoutInflater.from(getContext()).inflate(layoutResId, null);
            TextView titleView = (TextView)view.findViewById(R.id.menurow_title);
            ImageView iconView = (ImageView)view.findViewById(R.id.menurow_icon);
            TextView counterView = (TextView)view.findViewById(R.id.menurow_counter);
            MenuRowHolder holderToSet = new MenuRowHolder(titleView, iconView, counterView);
            view.setTag(holderToSet);
            holder = holderToSet;
        }
        // Reached when the view was recycled: its holder is read back from the tag set at
        // inflation.
        if(holder == null && view != null) {
            Object viewTag = view.getTag();
            if(viewTag instanceof MenuRowHolder) {
                holder = (MenuRowHolder)viewTag;
            }
        }
        if(item != null && holder != null) {
            if(holder.titleView != null) {
                holder.titleView.setText(item.titleResId);
            }
            if(holder.counterView != null && item != null) {
                // Zero or negative counters hide the badge.
                if(item.counter > 0) {
                    holder.counterView.setVisibility(View.VISIBLE);
                    holder.counterView.setText(String.valueOf(item.counter));
                } else {
                    holder.counterView.setVisibility(View.GONE);
                }
            }
            if(holder.iconView != null && item != null) {
                // Ids of 0 or less, such as a header's -1, hide the icon.
                if(item.iconResId > 0) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(item.iconResId);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int position) {
        return !((MenuItem)getItem(position)).isHeader;
    }

    public MenuAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layouts.
        super(context, 0);
    }

    /**
     * Each field is null if the inflated layout has no view with that id, which getView checks
     * before use.
     */
    public static class MenuRowHolder {

        public final TextView titleView;
        public final ImageView iconView;
        public final TextView counterView;

        public MenuRowHolder(TextView titleView, ImageView iconView, TextView counterView) {
            this.titleView = titleView;
            this.iconView = iconView;
            this.counterView = counterView;
        }
    }
}
