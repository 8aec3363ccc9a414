/*
 * Binds navigation drawer entries to drawer_list_item views, each with an optional section header,
 * a title, an optional last-update time, an icon and a counter. The update time comes from a
 * preference named by the item, and the counter comes from a DatabaseHelper query chosen by the
 * item's counter code. A helper is opened and closed on every getView call, so each bind reads the
 * current counts.
 */
package com.mobile.mother.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.mother.R;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.NavDrawerItem;
import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter{

    /**
     * Reassigned on each getView call and closed before it returns, so it is not held open between
     * rows.
     */
    private DatabaseHelper db;
    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtUpdate = (TextView) convertView.findViewById(R.id.update);
            holder.txtCount = (TextView) convertView.findViewById(R.id.counter);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.txtHeader = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        NavDrawerItem navdraweritem = navDrawerItems.get(position);
        // A null header hides the header view, which also clears any header a recycled row showed
        // before.
        if(navdraweritem.getHeader() != null) {
            holder.txtHeader.setVisibility(View.VISIBLE);
            holder.txtHeader.setText(navdraweritem.getHeader());
        }else{
            holder.txtHeader.setVisibility(View.GONE);
        }
        holder.txtTitle.setText(navdraweritem.getTitle());
        String updateTime;
        // An empty date key skips the lookup. Otherwise the time is read from the preference named
        // nav_ plus the key, so key news reads nav_news, with an empty default.
        if(navdraweritem.getDatePref().isEmpty())
            updateTime = "";
        else
            updateTime = PrefUtils.getString("nav_"+navdraweritem.getDatePref(),"");
        // An empty time from either path hides the update line.
        if(updateTime.isEmpty()) {
            holder.txtUpdate.setVisibility(View.GONE);
        }else{
            holder.txtUpdate.setText(updateTime);
            holder.txtUpdate.setVisibility(View.VISIBLE);
        }
        holder.imgIcon.setImageResource(navdraweritem.getIcon());
        final int counternumbercode = navdraweritem.getCounterNumberCode();
        long counter;
        db = new DatabaseHelper(context);
        // The three fixed codes map to whole-database counts. Any other code counts unread entries
        // for the page whose name equals the item's title.
        switch (counternumbercode){
            case Constants.ALL_NEWS_COUNTER:
                counter = db.getAllCount();
                break;
            case Constants.STARRED_NEWS_COUNTER:
                counter = db.getStarredCount();
                break;
            case Constants.UNREAD_NEWS_COUNTER:
                counter = db.getUnReadCount();
                break;
            default:
                counter = db.getPageUnReadCount(navdraweritem.getTitle());
                break;
        }
        db.close();
        // A count of zero hides the badge. The text is still set on every bind, so a recycled view
        // never shows an old number once it becomes visible.
        if(counter == 0) {
            holder.txtCount.setVisibility(View.GONE);
        }else{
            holder.txtCount.setVisibility(View.VISIBLE);
        }
        holder.txtCount.setText(String.valueOf(counter));
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtUpdate;
        public TextView txtCount;
        public TextView txtHeader;
    }
}
