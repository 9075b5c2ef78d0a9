/*
 * Binds a list of the user's published portal items, one row each, showing thumbnail, title,
 * modified date, description and a coloured access level. Tapping a row opens the item's app URL
 * in a viewer, but only when a network is available. Each row's popup menu can share the item
 * (public items only), delete it through the owning activity's DeleteItemTask, or open the
 * activity's access-level context menu on the row title. The adapter owns its own list, which
 * addData, removeData and changeData change before asking the list view to redraw.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.snap2map.data.UserData;
import com.esri.snap2map.data.UserItem;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

/**
 * adapter for story map list in ViewStoryMapActivity
 */
public class UserItemAdapter extends BaseAdapter {
    private static final String VIEW_STORY_MAP_URL_PREFIX_1 = "http://";
    private static final String VIEW_STORY_MAP_URL_PREFIX_2 = ".maps.arcgis.com/apps/MapTour/index.html?appid=";

    private Context context;
    /**
     * Backs every row; list positions index straight into this list, and changeData replaces the
     * whole object.
     */
    private ArrayList<UserItem> data;
    /**
     * Used for starting intents, context-menu registration and DeleteItemTask, which the context
     * field cannot provide.
     */
    private ViewStoryMapActivity activity;

    public UserItemAdapter(Context context, ViewStoryMapActivity viewStoryMapActivity){
        this.context=context;
        this.activity = viewStoryMapActivity;
        data = new ArrayList<UserItem>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after removeData every later row's id shifts down by
        // one.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v = convertView;

        // Inflation and findViewById happen only for brand-new rows; a recycled row gets its
        // cached holder back from the view tag.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.user_item_cell_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView)v.findViewById(R.id.user_item_image);
            viewHolder.icon = (ImageView) v.findViewById(R.id.user_item_menu);
            viewHolder.title = (TextView)v.findViewById(R.id.user_item_title);
            viewHolder.modified = (TextView)v.findViewById(R.id.user_item_modified);
            viewHolder.description = (TextView)v.findViewById(R.id.user_item_description);
            viewHolder.access = (TextView)v.findViewById(R.id.user_item_access_level);

            // Registration happens once per inflated row; recycled rows keep it, so it is not
            // repeated on rebind.
            activity.registerForContextMenu(viewHolder.title);

            v.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final UserItem userItem = data.get(pos);
        viewHolder.image.setImageBitmap(userItem.itemThumbnail);
        viewHolder.title.setText(userItem.portalItem.getTitle());
        // The tag is rewritten on every bind, so a recycled title always carries the position it
        // currently shows.
        viewHolder.title.setTag(pos);

        // Access is matched case-insensitively against the localized level strings, so "PUBLIC"
        // and "public" both get the public colour.
        if (userItem.access.equalsIgnoreCase(context.getString(R.string.public_level))) {
            viewHolder.access.setText(context.getString(R.string.access_level) + ": " + context.getResources().getString(R.string.public_level));
            viewHolder.access.setTextColor(context.getResources().getColor(R.color.custom_green));
        } else if (userItem.access.equalsIgnoreCase(context.getString(R.string.organization_level))) {
            viewHolder.access.setText(context.getString(R.string.access_level) + ": " + context.getResources().getString(R.string.organization_level));
            viewHolder.access.setTextColor(context.getResources().getColor(R.color.esriOrangeExpanded3));
        } else if (userItem.access.equalsIgnoreCase(context.getString(R.string.private_level))) {
            viewHolder.access.setText(context.getString(R.string.access_level) + ": " + context.getResources().getString(R.string.private_level));
            viewHolder.access.setTextColor(context.getResources().getColor(R.color.esriRedExpanded3));

        }

        viewHolder.modified.setText(Utility.dateFormatter(userItem.portalItem.getModified()));

        // A fresh PopupMenu is built on each bind and replaces the holder's previous one, anchored
        // to the row's menu icon.
        viewHolder.popupMenu = new PopupMenu(context, viewHolder.icon);
        viewHolder.popupMenu.getMenuInflater().inflate(R.menu.user_item_menu, viewHolder.popupMenu.getMenu());

        String description = userItem.portalItem.getDescription();
        // A leading dot is dropped and the rest trimmed, e.g. ". Coastal walk" becomes "Coastal
        // walk"; a null description is passed through unchanged.
        if (description != null && description.startsWith(".")) {
            description = description.substring(1, description.length()).trim();
        }
        viewHolder.description.setText(description);

        // One listener serves four child views; it reads data.get(pos) at click time, so it uses
        // whatever item sits at that position then.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utility.isNetworkConnected(activity))
                {
                    Toast.makeText(activity, activity.getString(R.string.view_activity_no_internet), Toast.LENGTH_SHORT).show();
                } else {
                    String appUrl = Utility.getAppUrl(data.get(pos).portalItem.getItemId());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    activity.startActivity(intent);
                }
            }
        };

        viewHolder.image.setOnClickListener(clickListener);
        viewHolder.title.setOnClickListener(clickListener);
        viewHolder.modified.setOnClickListener(clickListener);
        viewHolder.description.setOnClickListener(clickListener);

        // The anonymous click listener needs a final reference to reach this row's popup menu.
        final ViewHolder holder = viewHolder;
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.popupMenu.show();
            }
        });

        viewHolder.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The connectivity check runs before any menu choice, so offline every action is
                // refused and the click is reported as unhandled.
                if (!Utility.isNetworkConnected(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.view_activity_no_internet), Toast.LENGTH_SHORT).show();
                    return false;
                } else if (item.getItemId() == R.id.user_item_menu_share) {
                    // Only public items can be shared; for any other level a hint is shown and the
                    // click is consumed.
                    if (!userItem.access.equalsIgnoreCase(context.getString(R.string.public_level))) {
                        Toast.makeText(context, context.getString(R.string.view_activity_share_none_public_item_hint), Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        Intent shareIntent = Utility.getShareIntent(context, Utility.getShareUrl(data.get(pos).portalItem.getItemId()),
                                data.get(pos).portalItem.getTitle());
                        // When no share intent is produced, nothing is started.
                        if (shareIntent != null) {
                            activity.startActivity(shareIntent);
                        }
                    }
                } else if (item.getItemId() == R.id.user_item_menu_delete) {
                    // get folderId stored in tags of a portal item
                    String folderId = null;
                    // The first tag containing the marker wins, and every occurrence of the marker
                    // is removed, e.g. "folderid_f12" yields "f12".
                    for (String tag : data.get(pos).portalItem.getTags()) {
                        if (tag.contains("folderid_")) {
                            folderId = tag.replace("folderid_", "");
                            break;
                        }
                    }
                    if (folderId == null) {
                        Toast.makeText(context, context.getString(R.string.view_activity_no_folderid), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.view_activity_delete_deleting), Toast.LENGTH_SHORT).show();
                        // DeleteItemTask is an inner class of the activity, so it needs an
                        // activity instance to create it; the row position is passed along.
                        activity.new DeleteItemTask(data.get(pos).portalItem.getItemId(), folderId, pos).execute();
                    }
                    return true;

                } else if (item.getItemId() == R.id.user_item_menu_access_level) {
                    // This works because the title view was registered for a context menu when the
                    // row was inflated.
                    activity.openContextMenu(holder.title);
                }
                // The share and access-level paths also reach this line and report the click as
                // unhandled.
                return false;
            }
        });

        return v;
    }

    public void addData(UserItem item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void removeData(int position) {
        // Positions after the removed one move down by one; an out-of-range position throws
        // IndexOutOfBoundsException.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void changeData() {
        // Swaps in a copy of UserData.userItems, so later addData and removeData calls change
        // this list only.
        data = new ArrayList<UserItem>(UserData.userItems);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views and its current popup menu so rebinding skips the lookups.
     */
    public class ViewHolder {
        ImageView image;
        TextView title;
        TextView modified;
        TextView description;
        ImageView icon;
        TextView access;
        ImageView popupIcon;
        PopupMenu popupMenu;
    }
}
