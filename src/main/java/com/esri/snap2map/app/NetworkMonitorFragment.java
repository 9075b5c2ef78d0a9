/*
 * Watches connectivity broadcasts and tells the host activity when the device goes online or
 * offline. onCreate builds the receiver and its filter once, and the retained instance keeps them.
 * onResume registers the receiver with the activity and onPause unregisters it, so broadcasts
 * arrive only while the fragment is resumed. The receiver compares the current state with a static
 * flag and calls the listener only when the state flips. toastNetworkChange reads the same flag to
 * pick its message.
 */
package com.esri.snap2map.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.esri.snap2map.utility.Utility;

public class NetworkMonitorFragment extends Fragment{

	public interface OnNetworkChangeListener {
		public void onNetworkChange(Boolean status);
	}
	
	private NetworkMonitor networkMonitor;
	private IntentFilter newworkStatusFilter;
	/**
	 * Static, so every instance shares it and it outlives a recreated fragment; it starts false,
	 * so the first connected broadcast counts as a change.
	 */
	private static boolean isConnected = false;
	private OnNetworkChangeListener listener;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		newworkStatusFilter = new IntentFilter();
		newworkStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkMonitor = new NetworkMonitor();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The host must implement the interface; if the cast fails, the error is only printed
			// and listener stays null.
			listener = (OnNetworkChangeListener)activity;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}	

	@Override
	public void onPause() {
		super.onPause();
		try{
		getActivity().unregisterReceiver(networkMonitor);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
		getActivity().registerReceiver(networkMonitor, newworkStatusFilter);
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}	
	
	public void toastNetworkChange(){
		String message = isConnected ? getString(R.string.internet_connected) :
			getString(R.string.internet_disconnected);
		
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}	
	
	/*
	 * Broadcast Receiver to monitor network status
	 */
	public class NetworkMonitor extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// True only on a transition: the flag is false and the network is up, or the other
				// way round.
				if((!Utility.isNetworkConnected(context) && isConnected) || 
                    (Utility.isNetworkConnected(context) && !isConnected)){
					// Logs the state before the change.
					Log.i("network fragment", Boolean.toString(isConnected));
					isConnected =  Utility.isNetworkConnected(context);
					listener.onNetworkChange(isConnected);
				}
			}catch(Exception exc){
				exc.printStackTrace();
			}
		}				
		
	}
}
