/*
 * Adapts a list of drawer items to rows inflated from drawer_list_item, reusing recycled rows when
 * the list passes one in. Each call sets the visibility of the icon, title, divider and extra
 * margin view in every branch, because a recycled row keeps whatever its previous position left.
 * The checks run in order, and the last-row rule is applied after the separator rule, so it
 * overrides it.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerListAdapter(Context c, ArrayList<DrawerItem> it){
        context = c;
        items = it;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        if (null == v) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.title);
        View divider = v.findViewById(R.id.divider);

        icon.setImageResource(items.get(position).getIconRes());
        title.setText(items.get(position).getTitle());

        MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM);
        // Only the first row shows the extra margin view.
        if (position == 0) {
            TextView extraMargion = (TextView) v.findViewById(R.id.extraMargion);
            extraMargion.setVisibility(View.VISIBLE);
        } else {
            TextView extraMargion = (TextView) v.findViewById(R.id.extraMargion);
            extraMargion.setVisibility(View.GONE);
        }

        // An item with the preabout_null icon is a separator: its icon and title are hidden, and
        // its divider shows unless the title is "blank", which leaves an empty spacer row.
        if (items.get(position).getIconRes() == R.drawable.preabout_null) {
            icon.setVisibility(View.GONE);
            title.setVisibility(View.GONE);

            if (items.get(position).getTitle().equals("blank")) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        } else {
            icon.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);

            divider.setVisibility(View.INVISIBLE);
        }

        // The last row overrides the cases above: its icon shows while its title and divider stay
        // hidden, whatever the item holds.
        if (position == getCount() - 1) {
            icon.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);

            divider.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
