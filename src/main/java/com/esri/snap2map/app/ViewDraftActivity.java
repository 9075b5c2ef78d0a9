/*
 * Lists the story map drafts saved on the device and lets the user resume or delete one through a
 * context menu. The list is loaded once in onCreate; if loading throws, an empty list is shown
 * instead. A tap or a long press on a row opens the same context menu, and the chosen entry is
 * recognised by its title text. Resuming loads the draft and starts NewStoryMapActivity. Deleting
 * removes the draft file, then its row, and leaves the screen once no drafts remain.
 */
package com.esri.snap2map.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.StoryMapDraft;
import com.esri.snap2map.utility.Utility;

import java.util.ArrayList;

/**
 * an activity listing draft story maps.
 * a draft can be deleted or resume editing.
 *
 */
public class ViewDraftActivity extends AppCompatActivity  {
    /**
     * Created once in onCreate; its getItem yields a draft whose title and filename the menu
     * callbacks use.
     */
    DraftItemAdapter draftItemAdapter;
    /**
     * Set when the context menu opens, from the row that a tap or a long press opened it on; the
     * menu callbacks below read it to know which draft they act on.
     */
    int selectedItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_draft);
        Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

        // Starting from an empty list means the adapter still gets a list when getDraftList
        // throws.
        ArrayList<StoryMapDraft> draftList = new ArrayList<StoryMapDraft>();
        try {
            draftList = StoryMap.getDraftList(getApplicationContext());
        }catch(Exception e) {
            e.printStackTrace();
        }

        draftItemAdapter = new DraftItemAdapter(getApplicationContext(), draftList);
        ListView myListView = (ListView) findViewById(R.id.draft_item_listview);
        myListView.setAdapter(draftItemAdapter);
        // Registration lets a long press open the menu; the click listener below opens it for
        // plain taps.
        registerForContextMenu(myListView);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItemPosition = position;
                openContextMenu(view);

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_draft, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_draft_cancel) {
            // The cancel action starts UserChoiceActivity without finishing this one.
            Intent myIntent = new Intent(getApplicationContext(), UserChoiceActivity.class);
            startActivity(myIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position comes from the list's AdapterContextMenuInfo, so it overwrites the value
        // the tap handler set.
        selectedItemPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle(draftItemAdapter.getItem(selectedItemPosition).title);
        // Both entries share group 0, the view's id and order 0, so onContextItemSelected can tell
        // them apart only by title.
        menu.add(0, v.getId(), 0, getString(R.string.draft_activity_context_menu_start_edit));
        menu.add(0, v.getId(), 0, getString(R.string.delete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(getString(R.string.draft_activity_context_menu_start_edit).equals(item.getTitle())){
            StoryMap.loadDraft(this, draftItemAdapter.getItem(selectedItemPosition));
            Intent myIntent = new Intent(getApplicationContext(), NewStoryMapActivity.class);
            startActivity(myIntent);
        } else if(getString(R.string.delete).equals(item.getTitle())){
            // The row is removed only if the file deletion succeeds; on failure the list is left
            // as it was.
            boolean isSuccess = StoryMap.deleteDraft(draftItemAdapter.getItem(selectedItemPosition).filename);
            if(isSuccess){
                Toast.makeText(getApplicationContext(), getString(R.string.draft_activity_delete_success), Toast.LENGTH_SHORT).show();
                draftItemAdapter.removeData(selectedItemPosition);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.draft_activity_delete_fail), Toast.LENGTH_SHORT).show();
            }
            // go back to previous intent
            if(draftItemAdapter.getCount()==0)
                this.onBackPressed();
        } else {
            // Returning false lets other handlers process a menu entry this activity does not
            // recognise.
            return false;
        }
        return true;
    }
}
