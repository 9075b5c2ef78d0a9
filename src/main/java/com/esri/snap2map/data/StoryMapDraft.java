/*
 * Serializable snapshot of one story map draft. Its field initializers copy the current StoryMap
 * state and the signed-in credential's user name at construction, so both must be set before
 * creating one.
 */
package com.esri.snap2map.data;

import com.esri.android.map.MapOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class StoryMapDraft implements Serializable{

    private static final String LOG_TAG = "StoryMapDraft";

    public String dir;
    public String filename;
    public Date date = new Date();
    public MapOptions.MapType mapType = StoryMap.mapType;
    public String title = StoryMap.title;
    public String description = StoryMap.description;
    public String username = UserData.getCredential().getUserName();
    public ArrayList<SelectedPhoto> selectedPhotos = StoryMap.selectedPhotos;
}
