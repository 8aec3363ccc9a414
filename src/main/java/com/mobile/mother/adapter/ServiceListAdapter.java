/*
 * Binds ServiceItem rows to service_item views with a header, an HTML body and an optional
 * checkbox selection mode. Selection is kept as row positions stored as Long values:
 * setSelectableTrue starts it, toggleSelection and checkbox clicks change it, getSelectedIds reads
 * it and setSelectableFalse clears it. Views are reused through a ViewHolder stored in the view
 * tag.
 */
package com.mobile.mother.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mobile.mother.R;
import com.mobile.mother.model.ServiceItem;

import java.util.ArrayList;

import org.sil.palaso.Graphite;

public class ServiceListAdapter extends BaseAdapter{

    private ArrayList<ServiceItem> ServiceItems;
    private boolean selectable = false;
    private Context context;
    /**
     * Holds row positions, not item identities, so an entry means a place in ServiceItems.
     */
    private ArrayList<Long> mSelectedItemsIds = new ArrayList<Long>();

    public ServiceListAdapter(Context context, ArrayList<ServiceItem> ServiceItems) {
        this.context = context;
        this.ServiceItems = ServiceItems;
    }
    /**
     * Clears the selection and the mode flag without calling notifyDataSetChanged, so visible
     * checkboxes remain until the list next redraws.
     */
    public void setSelectableFalse() {
        mSelectedItemsIds.clear();
        selectable = false;

    }
    public boolean isSelectable() {
        return selectable;
    }
    /**
     * Starts selection mode with pos as the first selected row, then redraws so the checkboxes
     * appear.
     */
    public void setSelectableTrue(int pos){
        mSelectedItemsIds.add(Long.valueOf(pos));
        selectable = true;
        notifyDataSetChanged();
    }
    /**
     * pos is boxed to a Long before remove, which keeps remove from treating the position as an
     * index.
     */
    public void toggleSelection(int pos){
        long id = Long.valueOf(pos);
        if(mSelectedItemsIds.contains(id))
            mSelectedItemsIds.remove(Long.valueOf(id));
        else
            mSelectedItemsIds.add(Long.valueOf(id));
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Return all selected ids
    public ArrayList<Long> getSelectedIds() {
        // Returns the adapter's own list, so changes made by a caller alter the selection.
        return mSelectedItemsIds;
    }
    @Override
    public int getCount() {
        return ServiceItems.size();
    }

    @Override
    public Object getItem(int position) {
        return ServiceItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation, view lookups and typeface setup run only for new rows, since recycled rows
        // already carry their holder.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.service_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.txtHeader = (TextView) convertView.findViewById(R.id.header);
            holder.txtHeader.setTypeface(Graphite.zawgyi);
            holder.txtBody = (TextView) convertView.findViewById(R.id.body);
            holder.txtBody.setTypeface(Graphite.zawgyi);
            holder.mCheckbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        if (selectable) {
            // The (long) cast boxes the position to Long so the lookup can match stored values. An
            // int would box to Integer and never match.
            if (mSelectedItemsIds.contains((long) position))
                holder.mCheckbox.setChecked(true);
            else
                holder.mCheckbox.setChecked(false);
            holder.mCheckbox.setVisibility(CheckBox.VISIBLE);
            // Replaced on each bind, so a click updates this row's position and not the position
            // from the view's previous use.
            holder.mCheckbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder.mCheckbox.isChecked()) {
                        mSelectedItemsIds.add(Long.valueOf(position));
                    }else {
                        mSelectedItemsIds.remove(Long.valueOf(position));
                    }

                }
            });

        } else {
            holder.mCheckbox.setVisibility(CheckBox.GONE);
        }
        holder.txtHeader.setText(ServiceItems.get(position).getHeader());
        // Only the body is parsed as HTML; the header is set as plain text.
        holder.txtBody.setText(Html.fromHtml(ServiceItems.get(position).getBody()));
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView txtHeader;
        public TextView txtBody;
        public CheckBox mCheckbox;
    }
}
