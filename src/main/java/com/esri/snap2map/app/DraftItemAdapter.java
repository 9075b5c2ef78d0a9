/*
 * Lists story map drafts with a title, a description and a line giving the created date and photo
 * count. Row views are reused through a ViewHolder kept in each row's tag. The adapter works on
 * the list passed in, so addData and removeData change the caller's list too and then refresh the
 * view.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esri.snap2map.data.StoryMapDraft;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

public class DraftItemAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<StoryMapDraft> drafts;

	private ViewDraftActivity activity;

	public DraftItemAdapter(Context context, ArrayList<StoryMapDraft> drafts) {
		this.context = context;
		// Stored by reference; this is the same list the caller holds.
		this.drafts = drafts;
	}

	@Override
	public int getCount() {
		return drafts.size();
	}

	@Override
	public StoryMapDraft getItem(int position) {
		return drafts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View view;
		// ListView: A new View is inflated only for the items that are displayed or about to be displayed.
		// Otherwise, it uses the View passed in the convertView parameter.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.draft_item_cell_layout, null);
			 
			// link the UIs
			holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.draft_item_title);
			holder.description = (TextView) view.findViewById(R.id.draft_item_description);
			holder.stat = (TextView) view.findViewById(R.id.draft_item_stat);
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		StoryMapDraft d = drafts.get(position);

		// manually assign values
		holder.titleText = d.title;
		holder.title.setText(d.title);
		// An empty description shows a hint instead; description must be non-null here.
		if (d.description.isEmpty())
			holder.description.setText(context.getString(R.string.draft_activity_no_description_hint));
		else
			holder.description.setText(d.description);
		// For example, a draft with three photos reads Created:, then the formatted date and a
		// bar, then the photo hint followed by 3.
		String stat = "Created: " + Utility.dateFormatter(d.date.getTime())  + " | ";
		stat +=  context.getString(R.string.draft_activity_photo_hint) + Integer.toString(d.selectedPhotos.size());
		holder.stat.setText(stat);

		return view;
	}

	// add a new draft
	public void addData(StoryMapDraft d) {
		this.drafts.add(d);
		notifyDataSetChanged();
	}

	// remove draft at position
	public void removeData(int position) {
		// Removes by index, so position must be from 0 to getCount() minus one.
		this.drafts.remove(position);
		notifyDataSetChanged();
	}

	// a view holder for item list
	public class ViewHolder {
		String titleText;
		TextView title;
		TextView description;
		TextView stat;
	}

}
