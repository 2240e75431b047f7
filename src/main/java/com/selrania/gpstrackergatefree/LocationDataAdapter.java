/*
 * List adapter that shows LocationSummary rows, each with a date, a total, a sent count and a
 * not-sent count. The list passed to the constructor is kept by reference, so later changes to it
 * appear once the ListView asks for rows again, for example after notifyDataSetChanged. Rows are
 * recycled through convertView, with a ViewHolder stored as the view's tag.
 */
package com.selrania.gpstrackergatefree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LocationDataAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Raw list: every element must be a LocationSummary, or getView throws ClassCastException
     * while binding.
     */
    private ArrayList items;

    public LocationDataAdapter(Context context, ArrayList data) {
        items = data;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever rows are inserted or removed before
        // it.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need to reinflate it.
        // We only inflate a new View when the convertView supplied by ListView is null.
        if (convertView == null) {
            // Inflated without a parent, so the row layout's root layout attributes are not
            // applied here.
            convertView = inflater.inflate(R.layout.locationdataitem, null);

            // Creates a ViewHolder and store references to the four children views.
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.Date);
            holder.total = (TextView) convertView.findViewById(R.id.Total);
            holder.sent = (TextView) convertView.findViewById(R.id.Sent);
            holder.notSent = (TextView) convertView.findViewById(R.id.Notsent);
            convertView.setTag(holder);
        } else {
            // The convertView is recycled, we can reuse the view and avoid inflating it again.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.date.setText(((LocationSummary) items.get(position)).getDate());
        holder.total.setText(((LocationSummary) items.get(position)).getTotal());
        holder.sent.setText(((LocationSummary) items.get(position)).getSent());
        holder.notSent.setText(((LocationSummary) items.get(position)).getNotSent());
        return convertView;
    }

    static class ViewHolder {
        TextView date;
        TextView total;
        TextView sent;
        TextView notSent;
    }
}
