/*
 * Picks the home screen's content after sign-in and routes the user to the create, view, draft and
 * help screens. Each onResume either runs AuthenticateUser in the background, which signs in to
 * the portal or reuses the user already held in UserData, or, when offline, builds the view from
 * the profile strings saved in UserData. Which buttons and messages show depends on the portal
 * role: publishers and admins get create and view, users without a role get a sign-up message, and
 * other roles get an upgrade message. A NetworkMonitorFragment reports connectivity changes, and
 * each change restarts the activity so the online or offline path runs again.
 */
package com.esri.snap2map.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalUser;
import com.esri.core.portal.PortalUserRole;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.UserData;
import com.esri.snap2map.utility.Utility;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserChoiceActivity extends AppCompatActivity implements NetworkMonitorFragment.OnNetworkChangeListener {
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; it covers both the
     * location and storage permissions, not only location.
     */
    private static final int PRC_REQ_LOCATION = 1;
    private static final String WELCOME_ACTIVITY = ".welcomeactivity";

    private Button draftButton;
    /**
     * Created in onCreate and used to post the hiding of the fetching-user-info container onto the
     * main thread's queue.
     */
    private Handler handler;

    boolean isFirstLoggin;
    /**
     * Left null until setView or setNoInternetView finds them, which is why onBackPressed checks
     * them for null.
     */
    TextView upgradeMsg, signUpMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_stroy_map);

        // Hide ActionBar icon
        Utility.hideActionBarIcon(getApplicationContext(), getSupportActionBar());

        handler = new Handler();

        // Another screen can pass a message under this extra to be shown once as a toast on
        // arrival.
        String upload_delete_success = getIntent().getStringExtra("upload_delete_success");
        if (upload_delete_success != null) {
            Toast.makeText(getApplicationContext(), upload_delete_success, Toast.LENGTH_SHORT).show();
        }

        draftButton = (Button) findViewById(R.id.choose_story_map_activity_draft_button);

        // Network monitoring starts here; the user info itself is loaded in onResume, which runs
        // after onCreate.
        addNetworkMonitor();
    }

    /**
     * Online layout built from the portal objects stored in UserData by AuthenticateUser, so it
     * must only run once UserData.getPortalUser() is non-null.
     */
    private void setView() {
        upgradeMsg = (TextView) findViewById(R.id.choose_story_map_activity_upgrade_msg);
        signUpMsg = (TextView) findViewById(R.id.choose_story_map_activity_upgrade_msg_free_user);
        Button createButton = (Button) findViewById(R.id.choose_story_map_activity_create_button);
        Button viewButton = (Button) findViewById(R.id.choose_story_map_activity_view_button);
        Button helpButton = (Button) findViewById(R.id.choose_story_map_activity_help_button);
        TextView welcomeText = (TextView) findViewById(R.id.choose_story_map_activity_welcome_msg);
        TextView userRoleText = (TextView) findViewById(R.id.choose_story_map_activity_welcome_user_msg);

        helpButton.setVisibility(View.VISIBLE);
        welcomeText.setVisibility(View.VISIBLE);
        userRoleText.setVisibility(View.VISIBLE);

        String welcome_string = "";
        welcome_string += getString(R.string.choose_story_map_activity_welcome);
        welcome_string += " ";
        welcome_string += UserData.getPortalUser().getFullName();
        welcomeText.setText(welcome_string);

        View offlineReminder = findViewById(R.id.choose_story_map_activity_offline_reminder);
        offlineReminder.setVisibility(View.GONE);

        String org_name = "";
        org_name = UserData.getPortalInfo().getOrganizationName();
        // The organization name may be missing or the literal text "null"; either case shows "NO
        // ORGANIZATION".
        if(org_name == null || org_name.equalsIgnoreCase("null")) {
            org_name = "NO ORGANIZATION";
        }
        org_name += " | ";

        String role = "PUBLIC";

        PortalUserRole role1 = UserData.getPortalUser().getRole();

        if(role1 != null) {
            // The role's text loses its "org_" prefix and is upper-cased, so "org_publisher"
            // becomes "PUBLISHER"; a user with no role keeps "PUBLIC", giving e.g. "NO
            // ORGANIZATION | PUBLIC".
            role = role1.toString().replace("org_","").toUpperCase();
        }

        org_name += role;
        userRoleText.setText(org_name);

        // Only publishers and admins may create or view story maps; the draft button is also
        // decided only for them.
        if(role1 != null && (role1 == PortalUserRole.ORG_PUBLISHER
                || role1 == PortalUserRole.ORG_ADMIN)) {
            Utility.resizeView(getWindowManager(), createButton, 0.8);
            Utility.resizeView(getWindowManager(), viewButton, 0.8);

            createButton.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);

            showDraftButton();
        } else if(role1 == null) {
            signUpMsg.setMovementMethod(LinkMovementMethod.getInstance());
            signUpMsg.setVisibility(View.VISIBLE);
        } else if (role1 != PortalUserRole.ORG_PUBLISHER
                && role1 != PortalUserRole.ORG_ADMIN) {

            upgradeMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline counterpart of setView, fed by the saved profile strings in UserData instead of live
     * portal objects; onResume calls it only when both a credential and a profile are stored.
     */
    private void setNoInternetView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.choose_story_map_activity_fetching_user_info_container).setVisibility(View.GONE);
            }
        });

        upgradeMsg = (TextView) findViewById(R.id.choose_story_map_activity_upgrade_msg);
        signUpMsg = (TextView) findViewById(R.id.choose_story_map_activity_upgrade_msg_free_user);
        Button createButton = (Button) findViewById(R.id.choose_story_map_activity_create_button);
        Button viewButton = (Button) findViewById(R.id.choose_story_map_activity_view_button);
        Button helpButton = (Button) findViewById(R.id.choose_story_map_activity_help_button);
        TextView welcomeText = (TextView) findViewById(R.id.choose_story_map_activity_welcome_msg);
        TextView userRoleText = (TextView) findViewById(R.id.choose_story_map_activity_welcome_user_msg);

        // The view button stays hidden offline, matching startViewStoryMapActivity, which refuses
        // to open without a network.
        viewButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.VISIBLE);
        welcomeText.setVisibility(View.VISIBLE);
        userRoleText.setVisibility(View.VISIBLE);

        String welcome_string = "";
        welcome_string += getString(R.string.choose_story_map_activity_welcome);
        welcome_string += " ";
        welcome_string += UserData.userFullNameString;
        welcomeText.setText(welcome_string);

        findViewById(R.id.choose_story_map_activity_offline_reminder).setVisibility(View.VISIBLE);

        String org_name = "";
        org_name = UserData.orgNameString;
        if(org_name == null || org_name.equalsIgnoreCase("null")) {
            org_name = "NO ORGANIZATION";
        }
        org_name += " | ";

        // Unlike setView, the default role text comes from a string resource.
        String role = getString(R.string.user_role_public);

        if(UserData.userRoleString != null) {
            role = UserData.userRoleString.replace("org_","").toUpperCase();
        }

        org_name += role;
        userRoleText.setText(org_name);

        // The saved role is plain text, so publisher and admin are detected by substring rather
        // than enum comparison; for example "org_admin" contains "admin".
        if(UserData.userRoleString != null && (UserData.userRoleString.contains("publisher")
                || UserData.userRoleString.contains("admin"))) {
            Utility.resizeView(getWindowManager(), createButton, 0.8);
            Utility.resizeView(getWindowManager(), viewButton, 0.8);
            createButton.setVisibility(View.VISIBLE);
            showDraftButton();
        } else if(UserData.userRoleString == null) {
            signUpMsg.setMovementMethod(LinkMovementMethod.getInstance());
            signUpMsg.setVisibility(View.VISIBLE);
        } else if (!UserData.userRoleString.contains("publisher")
                && !UserData.userRoleString.contains("admin")) {
            upgradeMsg.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.choose_stroy_map, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_choose_story_map_sign_out) {
            HashMap<String, String> logsAppInfo = new HashMap<String, String>();
            try {
                logsAppInfo.put("user", UserData.getPortalUser().getUsername());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removes the access token for credential
            try {
                // On success the credential is gone and WelcomeActivity is started with CLEAR_TOP
                // before this activity finishes.
                boolean isCredentialRemoved = UserData.removeCredential(getApplicationContext());
                if (isCredentialRemoved) {
                    Log.i("SIGN OUT", "SUCCESS");
                    Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else Log.i("SIGN OUT", "FAIL");
                // Back to the welcome screen also when the credential could not be removed (once
                // only: the branch above has started it after a successful sign-out).
                if (!isCredentialRemoved) startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when user clicks the create story map button
     *
     * @param view The clicked view
     */
    public void startCreateStoryMapActivity(View view) {
        //Trigger the activity for creating story map from photos.

        // Check if permissions are granted.
        if (permissionsNeeded().size() == 0)
            doStartCreateStoryMapActivity();
        else
            requestPermissions();
    }

    /**
     * StoryMap's state and gallery are initialised before every screen that works with story maps,
     * as the other start methods also do.
     */
    private void doStartCreateStoryMapActivity() {
        StoryMap.init(getApplicationContext());
        StoryMap.initGallery(this);
        Intent intent = new Intent(getApplicationContext(), NewStoryMapActivity.class);
        startActivity(intent);
    }

    /**
     * Called when user clicks the view story map button.
     *
     * @param view The clicked view
     */
    public void startViewStoryMapActivity(View view) {
        StoryMap.init(getApplicationContext());
        StoryMap.initGallery(this);
        Intent intent = new Intent(getApplicationContext(), ViewStoryMapActivity.class);
        // The intent is built regardless, but the screen opens only when connected; otherwise a
        // toast explains why.
        if (Utility.isNetworkConnected(getApplicationContext()))
            startActivity(intent);
        else
            Toast.makeText(getApplicationContext(), getString(R.string.view_activity_no_internet), Toast.LENGTH_SHORT).show();
    }

    public void startViewDraftActivity(View view) {

        StoryMap.init(getApplicationContext());
        StoryMap.initGallery(this);
        Intent intent = new Intent(getApplicationContext(), ViewDraftActivity.class);
        startActivity(intent);
    }

    public void startHelpActivity(View view) {
        Intent intent = new Intent(UserChoiceActivity.this, HelpActivity.class);
        intent.putExtra("previous_activity", "user_choice_activity");
        startActivity(intent);
    }

    /**
     * Sends the user back to the welcome screen with the "noReturn" extra after a toast; this
     * activity is not finished here.
     */
    private void LoginFailHandler() {
        Toast.makeText(getApplicationContext(), getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        intent.putExtra("noReturn", true);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case PRC_REQ_LOCATION: {
                // Any denied result blocks the start; an empty results array leaves the flag true
                // and the create screen starts.
                boolean isAllPermissionsGranted = true;

                for(int result : results)
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        isAllPermissionsGranted = false;
                        break;
                    }

                if (isAllPermissionsGranted)
                    doStartCreateStoryMapActivity();
                else {
                    // If there is at least one permission which is not granted, show permission rationale.
                    List<String> rationaleList = new ArrayList<>();

                    // A rationale is added only for permissions the platform says deserve one; if
                    // neither qualifies, nothing is shown and the user stays here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                        rationaleList.add(getString(R.string.permission_rationale_fine_location));

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                        rationaleList.add(getString(R.string.permission_rationale_read_external));

                    // Rationale texts are joined with a blank line between them into a single
                    // dialog message.
                    if (rationaleList.size() > 0)
                        new AlertDialog.Builder(this)
                                .setMessage(StringUtils.join(rationaleList.iterator(), "\n\n"))
                                .setTitle("Permission Requested")
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                }

                break;
            }
        }
    }

    // Add the network monitor (which is a fragment) to this activity.
    private void addNetworkMonitor() {
        // When the activity is recreated, the fragment it holds can already be there; the tag
        // lookup keeps a second monitor from being added.
        if (getFragmentManager().findFragmentByTag("NetworkMonitorFragment") != null) {
            return;
        }
        getFragmentManager().beginTransaction().add(new NetworkMonitorFragment(), "NetworkMonitorFragment").commit();
    }

    // Restart this activity.
    private void restartActivity() {
        // Reusing the current intent keeps its extras, such as "isFirstLoggin", for the new
        // instance.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    // This callback function is called when network changed.
    @Override
    public void onNetworkChange(Boolean isNetworkConnected) {
        // Any change, connected or not, restarts the activity so that onResume picks the matching
        // online or offline path.
        restartActivity();
    }

    @Override
    public void onBackPressed() {
        // When the user is shown an upgrade or sign-up message, back also opens the welcome screen
        // before the normal back handling finishes this activity.
        if ((upgradeMsg != null && upgradeMsg.isShown()) || (signUpMsg != null && signUpMsg.isShown()))
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));

        super.onBackPressed();
    }


    @Override
    public void onResume() {
        // The draft count is checked again only if the button is showing, since drafts may have
        // been uploaded or deleted on another screen.
        if (draftButton.isShown()) {
            showDraftButton();
        }

        isFirstLoggin = getIntent().getBooleanExtra("isFirstLoggin", false);

        // Online, the user is fetched or reused in the background; offline, the view is built from
        // the saved profile only when both credential and profile exist, otherwise the layout is
        // left as inflated.
        if(Utility.isNetworkConnected(getApplicationContext())) {
            try {
                AuthenticateUser authenticateUser = new AuthenticateUser(getApplicationContext());
                authenticateUser.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // Failing to start the task is treated the same as a failed sign-in.
                LoginFailHandler();
            }
        } else {
            try {
                if(UserData.isCredentailExist(getApplicationContext()) && UserData.isProfileExist(getApplicationContext()))
                    setNoInternetView();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



        super.onResume();
    }

    /*
     * Show the draft button if there is a draft
     * */
    private void showDraftButton() {
        // If the draft list cannot be read, the count stays 0 and the button is hidden.
        int draft_count = 0;
        try {
            draft_count = StoryMap.getDraftList(getApplicationContext()).size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (draft_count > 0) {
            Utility.resizeView(getWindowManager(), draftButton, 0.8);
            draftButton.setVisibility(View.VISIBLE);
        }
        else
            draftButton.setVisibility(View.GONE);
    }

    /**
     * Returns only the permissions still missing, so an empty list means both location and storage
     * are already granted.
     */
    private List<String> permissionsNeeded() {
        // Gets needed permissions.
        List<String> permissionList = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        return permissionList;
    }

    private void requestPermissions() {
        // Requests permissions.
        List<String> neededList = permissionsNeeded();
        String[] permissions = neededList.toArray(new String[neededList.size()]);

        // Nothing is requested when every permission is already granted, so no callback arrives in
        // that case.
        if (neededList.size() > 0)
            ActivityCompat.requestPermissions(this, permissions, PRC_REQ_LOCATION);
    }

    /**
     * Runs sign-in off the main thread and stores the result in UserData; its result is read in
     * onPostExecute through UserData rather than through the returned role.
     */
    private class AuthenticateUser extends AsyncTask<Void, Void, PortalUserRole> {

        private Context context;
        private Portal portal = null;
        private PortalInfo portalInfo = null;
        private PortalUser portalUser = null;
        private UserCredentials userCredentials;

        public AuthenticateUser(Context context) {
            this.context = context;
            // The credential is read once when the task is built on the main thread and used later
            // by doInBackground.
            this.userCredentials = UserData.getCredential();
        }

        @Override
        protected PortalUserRole doInBackground(Void... params) {
            // Sign-in into the portal.
            try {
                // Without a valid stored credential no sign-in is tried and null is returned.
                if (!UserData.isValidCredentailExist(context))
                    return null;

                // Reuses the signed-in user when a portal and user are already held and the stored
                // credential belongs to that same user, avoiding a second fetch.
                if(UserData.getPortal() != null && UserData.getPortalUser() != null
                        && UserData.getCredential().getUserName().equalsIgnoreCase(UserData.getPortalUser().getUsername())) {
                    return UserData.userRole;
                }

                portal = new Portal(context.getString(R.string.portal_url), userCredentials);
                portalInfo = portal.fetchPortalInfo();
                portalUser = portal.fetchUser();
            } catch (Exception exception) {
                // All three are reset together so a partly completed fetch is never stored in
                // UserData.
                portal = null;
                portalInfo = null;
                portalUser = null;
                exception.printStackTrace();
            }


            // Only a fetched user is stored; portal, info and user are written together, and the
            // role is cached in UserData.userRole for the reuse check above.
            if (portalUser != null) {
                UserData.setPortal(portal);
                UserData.setPortalInfo(portalInfo);
                UserData.setPortalUser(portalUser);
                UserData.userRole = portalUser.getRole();
                return portalUser.getRole();
            }



            return null;
        }

        @Override
        protected void onPostExecute(PortalUserRole role) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.choose_story_map_activity_fetching_user_info_container).setVisibility(View.GONE);
                }
            });

            // The choice rests on the user held in UserData, which the reuse path above keeps and
            // the fetch path sets.
            if (UserData.getPortalUser() != null) {
                setView();

                try {
                    // The profile is saved so that setNoInternetView can rebuild this screen from
                    // it when offline later.
                    UserData.saveUserProfile(context);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                LoginFailHandler();
            }

            super.onPostExecute(role);
        }
    }
}
