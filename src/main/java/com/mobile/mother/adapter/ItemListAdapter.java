/*
 * Binds ListItem rows to list_item views showing a branch, an address, a phone number and a name
 * line, with an optional checkbox selection mode. Selection is tracked by row position:
 * setSelectableTrue starts it, toggleSelection and checkbox clicks change it, getSelectedIds reads
 * it and setSelectableFalse clears it. Rows reuse views through a ViewHolder kept in the view tag.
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
import com.mobile.mother.model.ListItem;

import java.util.ArrayList;

import org.sil.palaso.Graphite;

public class ItemListAdapter extends BaseAdapter {

    private ArrayList<ListItem> ListItems;
    private boolean selectable = false;
    /**
     * Only the three-argument constructor sets this. While it is false, the name line appears on
     * the first row only.
     */
    private boolean nameOnEveryRow = false;
    private Context context;
    /**
     * Holds row positions boxed as Long values, so a selection refers to places in ListItems
     * rather than to particular items.
     */
    private ArrayList<Long> mSelectedItemsIds = new ArrayList<Long>();

    public ItemListAdapter(Context context, ArrayList<ListItem> ListItems) {
        this.context = context;
        this.ListItems = ListItems;
    }

    public ItemListAdapter(Context context, ArrayList<ListItem> ListItems, boolean nameOnEveryRow) {
        this.context = context;
        this.ListItems = ListItems;
        this.nameOnEveryRow = nameOnEveryRow;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectableFalse() {
        mSelectedItemsIds.clear();
        selectable = false;
        notifyDataSetChanged();
    }

    /**
     * pos is boxed to a Long before remove so that the remove(Object) overload runs. Passing the
     * int pos directly would remove the entry at that index instead.
     */
    public void toggleSelection(int pos) {
        long id = Long.valueOf(pos);
        if (mSelectedItemsIds.contains(id))
            mSelectedItemsIds.remove(Long.valueOf(id));
        else
            mSelectedItemsIds.add(Long.valueOf(id));
        notifyDataSetChanged();
    }
    /**
     * Starts selection mode with pos as the first selected row, then redraws so the checkboxes
     * show.
     */
    public void setSelectableTrue(int pos) {
        mSelectedItemsIds.add(Long.valueOf(pos));
        selectable = true;
        notifyDataSetChanged();
    }

    // Return the count of selection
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
        return ListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return ListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, this call does not attach the row to a parent.
            convertView = mInflater.inflate(R.layout.list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.txtBranch = (TextView) convertView.findViewById(R.id.branch);
            holder.txtBranch.setTypeface(Graphite.zawgyi);
            holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
            holder.txtPhone = (TextView) convertView.findViewById(R.id.phone);
            holder.txtFax = (TextView) convertView.findViewById(R.id.fax);
            holder.mCheckbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final ListItem listitem = ListItems.get(position);


        if (selectable) {
            // The (long) cast makes the lookup box to Long. An int would box to Integer and never
            // equal any stored Long.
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

        holder.txtBranch.setText(listitem.getBranch());
        // Address and phone are parsed as HTML, while the branch is set as plain text.
        holder.txtAddress.setText(Html.fromHtml(listitem.getAddress()));
        holder.txtPhone.setText(Html.fromHtml(listitem.getPhone()));
        // txtFax carries getName(). It shows on row 0 always, on every row when nameOnEveryRow is true,
        // and is hidden otherwise.
        if(position == 0 || nameOnEveryRow) {
            holder.txtFax.setVisibility(View.VISIBLE);
            holder.txtFax.setText(Html.fromHtml(listitem.getName()));
        } else {
            holder.txtFax.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView txtBranch;
        public TextView txtAddress;
        public TextView txtPhone;
        public TextView txtFax;
        public CheckBox mCheckbox;
    }

}
