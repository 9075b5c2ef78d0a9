/*
 * Collects a story map's title and description and lets the user pick one basemap from a grid
 * before going to the photo step. The fields are prefilled from the static StoryMap values, so
 * coming back here shows what was entered before. Tapping a grid cell hides the keyboard and marks
 * only that cell as selected in the adapter's data. The Next action writes the trimmed text back
 * to StoryMap and starts AddPhotoActivity. Cancel goes to UserChoiceActivity.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.snap2map.data.BasemapData;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

public class NewStoryMapActivity extends AppCompatActivity{
	private TextView title, description;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_story_map);
		
		GridView baseMapGrid = (GridView) findViewById(R.id.base_map_gridview);
		Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());
		title = (TextView) findViewById(R.id.new_story_map_title);
		description = (TextView) findViewById(R.id.new_story_map_description);
		
		//set title and description if already entered
		if (!StoryMap.title.isEmpty()){
			title.setText(StoryMap.title);
		}
		if (!StoryMap.description.isEmpty()){
			description.setText(StoryMap.description);
		}
		BasemapGridCellAdapter adapter = new BasemapGridCellAdapter(getApplicationContext());
		baseMapGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View container, int position,
					long id) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(
						title.getWindowToken(), 0);
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(
						description.getWindowToken(), 0);
				//set selected
				ArrayList<BasemapData> data = adapter.getData();
				// Clears every other flag so only one basemap is selected; tapping position 2 of 4
				// leaves only the item at index 2 true.
				for (int i = 0; i < data.size(); i++) {
					if (i == position) {
						data.get(i).isSelected = true;
					} else {
						data.get(i).isSelected = false;
					}
				}				
				// Hands the changed list back so the grid redraws its selection.
				adapter.updateData(data);
			}
		});
		baseMapGrid.setAdapter(adapter);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_story_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch(item.getItemId()){
		case R.id.action_new_story_map_next:
			// The emptiness check runs on the untrimmed text, so a title of only spaces passes and
			// is stored as an empty string after trim.
			if(title.getText().toString().isEmpty()){
				Toast.makeText(getApplicationContext(), getString(R.string.new_story_map_activity_require_title), 
						Toast.LENGTH_SHORT).show();
			}else{
				StoryMap.title = title.getText().toString().trim();
				// An empty description leaves the earlier StoryMap value unchanged.
				if(!description.getText().toString().isEmpty()){
					StoryMap.description = description.getText().toString().trim();
				}
				startActivity(new Intent(getApplicationContext(), AddPhotoActivity.class));
			}
			break;
		case R.id.action_new_story_map_cancel:
			startActivity(new Intent(getApplicationContext(), UserChoiceActivity.class));
			break;
		default:
			// Items this menu doesn't own go to the superclass, and its result is returned.
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}	
	
}
