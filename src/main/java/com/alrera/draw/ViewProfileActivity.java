/*
 * Displays one user's profile and turns each choice into either a background network call (follow,
 * report, blacklist) or a result Intent handed back to the caller (block, unblock, delete,
 * invite). onCreate reads the profile from the launching Intent, hides action groups depending on
 * who is looking, and starts a worker thread that fetches our following list to set the follow
 * button's label. Every network call runs on a new Thread and posts its outcome with
 * runOnUiThread, so views are only touched on the UI thread. The static userId is set in onCreate
 * and cleared in onDestroy, and reports go out to ReportActivity and come back through
 * onActivityResult.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows one user's name and picture with follow, block, report and invite actions, plus delete
 * and blacklist for an admin. Block, delete and invite are returned as the result (request 24 in
 * MaterialActivity): RESULT_OK with "blockprofile" or "deleteprofile", or with only "uid" for an
 * invite. Nothing else returns RESULT_OK, because the caller takes any other OK as an invite.
 */
public class ViewProfileActivity extends AppCompatActivity {

    /**
     * The id of the profile on screen, null when none is shown.
     */
    public static String userId;

    /**
     * userName comes straight from the Intent and may be null; ourUserID is null when no user is
     * stored in preferences, which hides every action.
     */
    String userName, ourUserID;
    /**
     * Set first by the worker thread in onCreate, later only by a successful follow call;
     * followClicked inverts it to decide which request to send.
     */
    boolean following;
    Button followButton;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ourUserID = Properties.getUserID(prefs);
        // The same extra is sent back in every result Intent, so a missing "userid" extra is
        // passed on as a null "uid".
        userId = getIntent().getStringExtra("userid");
        userName = getIntent().getStringExtra("username");
        String imageURL = getIntent().getStringExtra("imageurl");
        // Callers may omit "imageurl"; the URL is then derived from the user id alone.
        if (imageURL == null) {
            imageURL = SimplePerson.getImageURL(userId);
        }

        ((TextView) findViewById(R.id.view_profile_name)).setText(userName);
        // The person drawable is the placeholder shown while the picture loads or if it can't be
        // loaded.
        Tools.roundedPicaso(R.drawable.ic_social_person, (ImageView) findViewById(R.id.view_profile_profile_image), imageURL);
        followButton = findViewById(R.id.profile_follow);

        // Your own profile has no actions; an invite makes no sense from inside the room.
        if (ourUserID == null || ourUserID.equals(userId)) {
            findViewById(R.id.profile_actions).setVisibility(View.GONE);
        } else {
            // Defaults to false, so the invite button stays visible unless the caller says the
            // profile was opened from inside a room.
            if (getIntent().getBooleanExtra("inroom", false)) {
                findViewById(R.id.profile_invite).setVisibility(View.GONE);
            }
            if (!Properties.isAdmin(ourUserID)) {
                findViewById(R.id.profile_admin_actions).setVisibility(View.GONE);
            }
            // The follow button waits for the following list to tell which way it goes.
            followButton.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> followingList = NetTools.getFollowing(ourUserID);
                    // A failed fetch (null list) counts as not following, so the button then
                    // offers to follow.
                    following = followingList != null && followingList.contains(userId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            followButton.setText(following ? R.string.profile_unfollow : R.string.profile_follow);
                            followButton.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared id so no stale profile id outlives this screen.
        userId = null;
    }

    public void followClicked(View view) {
        // Both values are copied before the thread starts, so the request keeps its target even if
        // onDestroy nulls userId, and a second toggle can't change it mid-flight.
        final String profileID = userId;
        final boolean follow = !following;
        // Stays disabled until the reply arrives, which blocks a second, conflicting request.
        followButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = NetTools.followProfile(profileID, follow, ViewProfileActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only RESULT_CODE_OK changes the state; PERM_DENIED shows an alert, and
                        // any other code just re-enables the button with the old label.
                        if (result == SharedVars.RESULT_CODE_OK) {
                            following = follow;
                            followButton.setText(following ? R.string.profile_unfollow : R.string.profile_follow);
                        } else if (result == SharedVars.RESULT_CODE_PERM_DENIED) {
                            Tools.alert(R.string.cant_follow, ViewProfileActivity.this);
                        }
                        followButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    public void blockClicked(View view) {
        sendBlock(true);
    }

    public void unblockClicked(View view) {
        sendBlock(false);
    }

    /**
     * Block and unblock share one result shape: "blockprofile" marks the kind and "block" carries
     * the direction, with uid and name for the caller.
     */
    private void sendBlock(boolean block) {
        Intent result = new Intent();
        result.putExtra("blockprofile", true);
        result.putExtra("block", block);
        result.putExtra("uid", userId);
        result.putExtra("name", userName);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * An invite carries only "uid"; the caller recognizes it by the absence of the block and
     * delete flags.
     */
    public void inviteClicked(View view) {
        Intent result = new Intent();
        result.putExtra("uid", userId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    public void reportClicked(View view) {
        // "rptuid" is the profile being reported and "uid" is the reporter, our own id.
        Intent report = new Intent(this, ReportActivity.class);
        report.putExtra("rptuid", userId);
        report.putExtra("uid", ourUserID);
        startActivityForResult(report, ActivityIDs.ACTIVITY_REPORT_REQUEST);
    }

    public void blacklistClicked(View view) {
        Intent report = new Intent(this, ReportActivity.class);
        report.putExtra("rptuid", userId);
        report.putExtra("uid", ourUserID);
        report.putExtra("blacklst", true);
        startActivityForResult(report, ActivityIDs.ACTIVITY_REPORT_REQUEST);
    }

    /**
     * Deleting needs a confirmation showing the user's name; the cancel button has no listener, so
     * it only closes the dialog.
     */
    public void deleteProfileClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_delete)
                .setMessage(userName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        result.putExtra("deleteprofile", true);
                        result.putExtra("uid", userId);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * ReportActivity answers with REPORT_OK; its "blacklst" flag tells a blacklist reason from a
     * report.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled report, another result code or a null Intent sends nothing.
        if (requestCode == ActivityIDs.ACTIVITY_REPORT_REQUEST && resultCode == ActivityIDs.REPORT_OK && data != null) {
            final String reported = data.getStringExtra("rptuid");
            final String text = data.getStringExtra("com");
            final boolean blacklist = data.getBooleanExtra("blacklst", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blacklisting and reporting both send the reason text typed in ReportActivity
                    // ("com"); the blacklist call also passes true.
                    final int result = blacklist ? NetTools.blacklistProfile(reported, text, true, ViewProfileActivity.this)
                            : NetTools.reportProfile(reported, text, ViewProfileActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // OK gives "blacklisted" or "report sent" by the flag; any other
                            // result code gives the same failure toast for both.
                            Toast.makeText(ViewProfileActivity.this, result == SharedVars.RESULT_CODE_OK
                                    ? (blacklist ? R.string.blacklisted : R.string.report_sent) : R.string.report_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
    }
}
