/*
 * Binds EntryItem rows to entry_list_item views, showing a title, a date, an optional cached
 * preview image, the read state and a star toggle. Rows reuse views through a ViewHolder stored in
 * the view tag. A selection mode keyed by entry ID shows checkboxes: the caller switches it with
 * setSelectableTrue and setSelectableFalse and reads it with getSelectedIds. Tapping the star
 * writes the favorite state to DatabaseHelper and to the EntryItem, and in starred-only mode it
 * removes the entry from the shared list.
 */
package com.mobile.mother.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobile.mother.R;
import com.mobile.mother.app.MainApplication;
import com.mobile.mother.db.DatabaseHelper;
import com.mobile.mother.model.EntryItem;
import com.mobile.mother.parser.DateParser;
import com.mobile.mother.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sil.palaso.Graphite;

public class EntryListAdapter extends BaseAdapter {
    private static final String DASH_HTML = " &#8211; ";
    private static final String IMAGE_LOCATION = "file://"+Constants.MOBILE_MOTHER_FOLDER + File.separator + "%s" + File.separator + "0";
    private LayoutInflater inflater;
    /**
     * The caller's list is stored by reference, so removals made in the star handler also change
     * that list.
     */
    private List<EntryItem> EntryItems;
    /**
     * Holds entry IDs from EntryItem.getID, not list positions.
     */
    private ArrayList<Long> mSelectedItemsIds = new ArrayList<Long>();
    private boolean selectable = false;
    private Activity activity;
    /**
     * When true, each row's date line also shows the entry's page name.
     */
    private Boolean allfeed;
    /**
     * When true, unstarring an entry removes its row instead of only changing the icon.
     */
    private Boolean onlyStarred;

    public EntryListAdapter(Activity activity, List<EntryItem> EntryItems, Boolean allfeed, Boolean onlyStarred) {
        this.activity = activity;
        this.EntryItems = EntryItems;
        this.allfeed = allfeed;
        this.onlyStarred = onlyStarred;
    }

    public void setSelectableFalse() {
        mSelectedItemsIds.clear();
        selectable = false;
        notifyDataSetChanged();
    }

    /**
     * Enters selection mode with the given ID as the first selected entry, then redraws so the
     * checkboxes appear.
     */
    public void setSelectableTrue(Long id) {
        mSelectedItemsIds.add(id);
        selectable = true;
        notifyDataSetChanged();
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Because the argument is a Long, remove resolves to the remove(Object) overload and drops the
     * ID by value instead of treating it as an index.
     */
    public void toggleSelection(Long id) {
        if (mSelectedItemsIds.contains(id))
            mSelectedItemsIds.remove(id);
        else
            mSelectedItemsIds.add(id);
        notifyDataSetChanged();
    }

    // Return the count of selection
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Return all selected ids
    public ArrayList<Long> getSelectedIds() {
        // Returns the adapter's own list, so any change a caller makes alters the selection.
        return mSelectedItemsIds;
    }

    @Override
    public int getCount() {
        return EntryItems.size();
    }

    @Override
    public EntryItem getItem(int position) {
        return EntryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the adapter ID, while selection uses entry IDs instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflation and child lookups happen only for new rows. Recycled rows already carry
            // their holder in the tag.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.entry_list_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.favicon);
            holder.imgPreview = (ImageView) convertView.findViewById(R.id.imgPreview);
            holder.mCheckbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            holder.title.setTypeface(Graphite.zawgyi);
            convertView.setTag(holder);
        }

        final EntryItem m = EntryItems.get(position);
        final int mPosition = position;
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(Html.fromHtml(m.getTitle()));


        // The check state is set on every bind because a recycled row may still show another
        // entry's check.
        if (selectable) {
            if (mSelectedItemsIds.contains(m.getID()))
                holder.mCheckbox.setChecked(true);
            else
                holder.mCheckbox.setChecked(false);
            holder.mCheckbox.setVisibility(CheckBox.VISIBLE);

            // A new listener is attached on each bind so it captures this row's entry, not the
            // entry the recycled view showed before.
            holder.mCheckbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (holder.mCheckbox.isChecked()) {
                        mSelectedItemsIds.add(Long.valueOf(m.getID()));
                    } else {
                        mSelectedItemsIds.remove(Long.valueOf(m.getID()));
                    }
                }
            });
        } else {
            holder.mCheckbox.setVisibility(CheckBox.GONE);
        }

        /*Display a preview image of the current item*/
        if(!m.getImgUrlList().equals("#no4n7ei1m4a8ge3s#")) {
            // Runs unless the image list equals the no-image marker. It loads the entry's first
            // cached file from IMAGE_LOCATION, with ic_no_image as the default drawable.
            UrlImageViewHelper.setUrlDrawable(holder.imgPreview, String.format(IMAGE_LOCATION, m.getID()), R.drawable.ic_no_image);
            // Visibility is reset in both directions because a recycled row may have shown or
            // hidden the preview for an earlier entry.
            if (holder.imgPreview.getVisibility() == View.GONE)
                holder.imgPreview.setVisibility(View.VISIBLE);
        }else{
            if (holder.imgPreview.getVisibility() == View.VISIBLE)
                holder.imgPreview.setVisibility(View.GONE);
        }


        // DateParser turns the stored SQL date into display text. With allfeed set, the result
        // becomes the date, then a dash entity, then the page name, all rendered as HTML.
        StringBuilder Date = new StringBuilder(DateParser.sqlToPost(m.getDate()));

        if (allfeed) {
            Date.append(DASH_HTML).append(m.getPage());
        }
        holder.date.setText(Html.fromHtml(Date.toString()));

        // Display item in different colors depending on its state
        if (m.getIs_Read() == 1) {
            // Entries with is_read equal to 1 get disabled text views. Any other value enables
            // them again.
            holder.title.setEnabled(false);
            holder.date.setEnabled(false);
        } else {
            holder.title.setEnabled(true);
            holder.date.setEnabled(true);
        }

        // Display star on favorite or not
        if (m.getFav() == 1) {
            holder.imgIcon.setImageResource(R.drawable.ic_dimmed_rating_important);
            // The tag records the star state on the view itself, so the click handler can read it
            // without reloading the entry.
            holder.imgIcon.setTag("true");
        } else {
            holder.imgIcon.setImageResource(R.drawable.ic_dimmed_rating_not_important);
            holder.imgIcon.setTag("false");
        }
        holder.imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tag other than "true" counts as not starred, so each click flips the current
                // state.
                boolean newFavorite = !"true".equals(holder.imgIcon.getTag());

                DatabaseHelper db = new DatabaseHelper(MainApplication.getContext());

                if (newFavorite) {
                    holder.imgIcon.setTag("true");
                    holder.imgIcon.setImageResource(R.drawable.ic_dimmed_rating_important);
                    db.setFav(m.getID(), 1);
                    m.setFav(1);
                } else {
                    if (onlyStarred) {
                        // In starred-only mode, the entry is removed at the position captured when
                        // this row was bound. The notifyDataSetChanged call below then redraws the
                        // shorter list.
                        EntryItems.remove(mPosition);
                    } else {
                        holder.imgIcon.setTag("false");
                        holder.imgIcon.setImageResource(R.drawable.ic_dimmed_rating_not_important);
                    }
                    // The model and the database are updated in both cases, so the state persists
                    // whether the row is removed or redrawn.
                    m.setFav(0);
                    db.setFav(m.getID(), 0);
                }

                YoYo.with(Techniques.FlipInX)
                        .duration(500)
                        .playOn(holder.imgIcon);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views so that getView avoids repeating findViewById on recycled rows.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView date;
        public ImageView imgIcon;
        public ImageView imgPreview;
        public CheckBox mCheckbox;
    }
}
