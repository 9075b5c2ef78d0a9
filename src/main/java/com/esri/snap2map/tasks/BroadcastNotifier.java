/*
 * Sends upload progress events through the app-local broadcast manager, so only receivers in the
 * same process hear them. Each call packs a state key, a title and an error message into a string
 * array extra on an intent with a fixed action and the default category.
 */
package com.esri.snap2map.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * This class encapsulates the code for broadcasting backgroud job progress
 *  
 *
 */
public class BroadcastNotifier {
	private LocalBroadcastManager broadcastManager;
	
    public BroadcastNotifier(Context context){
        super();
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void broadcast(String state, String title) {
    	this.broadcast(state, title, null);
    }

    public void broadcast(String state, String title, String errorMsg) {
    	// Null title or message becomes an empty string, so receivers always get three non-null
    	// entries: state, title, error.
    	title = (title == null) ? "" : title;
    	errorMsg = (errorMsg == null) ? "" : errorMsg;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("upload_state_broadcast");
        broadcastIntent.putExtra("upload_state_data", new String[] { state, title, errorMsg });
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
