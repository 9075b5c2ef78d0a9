/*
 * Signs the user in through an embedded OAuth view and then forwards to the next screen, chosen
 * from the 'next_activity' extra: UploadActivity for 'upload_activity', otherwise
 * UserChoiceActivity. If a saved credential is still valid and 'force_login' is not set, onCreate
 * starts the next screens at once but still builds the OAuth view. After a successful sign-in the
 * credential is cached and saved through UserData before moving on, and an exception in those
 * steps shows a toast and returns to WelcomeActivity. A NetworkMonitorFragment with no view
 * reports connectivity, and onNetworkChange swaps between the OAuth view and a no-internet
 * message.
 */
package com.esri.snap2map.app;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.oauth.OAuthView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.snap2map.data.UserData;
import com.esri.snap2map.utility.Utility;

import java.util.Date;
import java.util.HashMap;

public class LoginActivity extends ActionBarActivity implements
		NetworkMonitorFragment.OnNetworkChangeListener {
	protected static final String TAG = "LoginActivity";
	private OAuthView oAuthView;
	private RelativeLayout container;
    private String nextActivityString;
    /**
     * Target screen after login; onCreate compares it by identity with UserChoiceActivity.class.
     */
    private Class nextActivity;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.i(TAG, "onCreate login");

		Context context = getApplicationContext();

		container = (RelativeLayout) findViewById(R.id.oauth2_view);
        Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

        Intent i = getIntent();
        boolean forceLogin = i.getBooleanExtra("force_login", false);
        nextActivityString = i.getStringExtra("next_activity");

        // The match ignores case, so 'UPLOAD_ACTIVITY' also selects UploadActivity; an empty or
        // missing extra selects UserChoiceActivity.
        if (TextUtils.isEmpty(nextActivityString) == false && nextActivityString.equalsIgnoreCase("upload_activity")) {
            nextActivity = UploadActivity.class;
        } else {
            nextActivity = UserChoiceActivity.class;
        }

        // if has valid credential, proceed to user choice activity
		try {
            if (forceLogin == false) {
                if (UserData.isValidCredentailExist(context)) {
                    // UserChoiceActivity is started first and UploadActivity on top of it when
                    // that is the target, so backing out of upload lands on the choice screen.
                    Intent myImpactIntent = new Intent(getApplicationContext(), UserChoiceActivity.class);
                    myImpactIntent.putExtra("isFirstLoggin", false);
                    startActivity(myImpactIntent);
                    Intent j = new Intent(getApplicationContext(), nextActivity);

                    if (nextActivity != UserChoiceActivity.class) startActivity(j);
                }
            }
		} catch (Exception e) {
			// Failures while checking the saved credential are only printed, and the login view is
			// still shown.
			e.printStackTrace();
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// get the view
		showOAuth(this);
		addNetworkMonitor();
	}

	private void showOAuth(final Context context) {
		// The portal address, client id and token lifetime come from resources; onCallback
		// receives the credentials once sign-in completes.
		oAuthView = new OAuthView(context,
				getResources().getString(R.string.portal_url),
				getResources().getString(R.string.client_id),
				getResources().getInteger(R.integer.token_expiration_time),
				new CallbackListener<UserCredentials>() {

					@Override
					public void onError(Throwable e) {
						Log.e(TAG, "", e);
					}

					@Override
					public void onCallback(UserCredentials userCredentials) {
						HashMap<String, String> attributes = new HashMap<String, String>();

						try {
							attributes.put("user", userCredentials.getUserName());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// persist the credential
						try {

                            // cache credential
                            UserData.setCredential(userCredentials);
                            Log.i("Token expire", new Date(userCredentials.getTokenExpiry()).toString());
                            // The credential is cached in UserData first, then saved, then
                            // checked, and only a passing check starts the next activity with
                            // isFirstLoggin set to true; an exception at any of these steps goes
                            // to LoginFailHandler.
                            UserData.encryptAndSaveCredential(context);

                            if (UserData.isUserCredentialValid()) {
                                Log.i(TAG, "Login Success");

                                Intent i = new Intent(getApplicationContext(),
                                        nextActivity);
                                i.putExtra("isFirstLoggin", true);
                                startActivity(i);
                            }

						} catch (Exception e) {

							e.printStackTrace();
							LoginFailHandler();

						}
					}
				});

		oAuthView.setOnSslErrorListener(new OAuthView.OnSslErrorListener() {

			@Override
			public void onReceivedSslError(OAuthView view,
					SslErrorHandler handler, SslError error) {
				Log.d(TAG, String.valueOf(error));
			}

		});
		container.addView(oAuthView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

	}

    private void LoginFailHandler() {
        Toast.makeText(getApplicationContext(),
                getString(R.string.login_fail),
                Toast.LENGTH_SHORT).show();
        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        // Starts WelcomeActivity with the 'noReturn' extra set to true.
        i.putExtra("noReturn", true);
        startActivity(i);
    }

	private void addNetworkMonitor() {
		// The tag lookup keeps a recreated activity from adding a second monitor fragment.
		if (getFragmentManager().findFragmentByTag("NetworkMonitorFragment") != null) {
			return;
		}
		getFragmentManager()
				.beginTransaction()
				.add(new NetworkMonitorFragment(), "NetworkMonitorFragment")
				.commit();
	}

	@Override
	public void onNetworkChange(Boolean isConnected) {
		// When connectivity returns, the OAuth view is refreshed and added back; when it is lost,
		// all children are removed and replaced by a centered no-internet message at text size 20.
		if (isConnected == true) {
			oAuthView.refresh();
			container.addView(oAuthView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {

			container.removeAllViews();

			TextView tv = new TextView(getApplicationContext());
			tv.setGravity(Gravity.CENTER);
			tv.setText(getString(R.string.login_activity_no_internet));
			tv.setTextSize(20);
			tv.setTextColor(getResources().getColor(R.color.black));

			container.addView(tv,
					new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
		}
	}
}
