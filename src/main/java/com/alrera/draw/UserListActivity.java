/*
 * Shows the users currently in a room and the room's top contributors as profile chips.
 * Participants come from the static participants list and contributors from the "contributors"
 * string array extra. Holding any chip builds that user's strokes from the static points into
 * DrawView.contributedCanvasBitmap, hides the other chips and headers and removes the dim so the
 * canvas shows through; releasing restores everything. A press shorter than 160 ms counts as a
 * click and opens the user's profile. Contributor chips can show a close icon whose tap asks for
 * confirmation and returns the user id under REMOVE_USER_ID.
 */
package com.alrera.draw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;

public class UserListActivity extends AppCompatActivity{

    /**
     * Time of the last ACTION_DOWN that started a preview; shared by all chips and compared on
     * ACTION_UP to tell a click from a hold.
     */
    long touchTime;
    /**
     * Set at the start of onCreate; setParticipantsViews and the touch listeners reach the current
     * screen through it.
     */
    public static UserListActivity activity;
    String userID;
    String[] contributors;
    static LayoutInflater inflater;
    /**
     * Filled by other code before this screen opens; null or empty shows the "no users in room"
     * text.
     */
    public static ArrayList<SimplePerson> participants;
    /**
     * Must be non-null whenever a chip is pressed, because both touch listeners call
     * invalidateData and getPointsByID on it; finish() sets it back to null.
     */
    public static PointsArray points;
    /**
     * True only when the last ACTION_DOWN on a chip with a visible close icon landed in its
     * rightmost Tools.numtodp(30) pixels.
     */
    boolean touchingcloseIcon;
    boolean isOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = this;

        // Assumes the launching Intent carries extras; getExtras() is dereferenced without a null
        // check.
        userID = getIntent().getExtras().getString("userid");
        String profilename = getIntent().getExtras().getString("profilename");
        String ownerUID = getIntent().getExtras().getString("ownerUID");
        // A null ownerUID means the viewer is never treated as owner.
        isOwner = (ownerUID != null && ownerUID.equals(userID));

        setContentView(R.layout.activity_online_users);

        TextView username = findViewById(R.id.view_profile_name);
        username.setText(profilename);
        if(userID != null){
            final ImageView profileImage = findViewById(R.id.view_profile_profile_image);
            Tools.roundedPicaso(R.drawable.ic_social_person, profileImage, SimplePerson.getImageURL(userID));
        }

        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        //populates the participants chip group
        setParticipantsViews();
        contributors = getIntent().getExtras().getStringArray("contributors");

        if(contributors != null){
            for(final String contributor : contributors){
                ProfileChipView chip = new ProfileChipView(this);
                // The chip shows and is tagged with the base id from Tools.getBaseUID, while the
                // preview lookup below passes the raw contributor string to getPointsByID.
                chip.setProfileID(Tools.getBaseUID(contributor), this);

                // The close icon appears for an admin, for the viewer's own chip, or for every
                // chip when the viewer owns the room.
                if(Properties.isAdmin(userID) || chip.getUserID().equals(userID) || isOwner){
                    chip.setCloseIconVisible(true);
                }
                chip.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        Chip chip = ((Chip) v);
                        if(chip.isCloseIconVisible()){
                            // Removal needs both the press and the release inside the icon zone;
                            // pressing the icon and releasing elsewhere does nothing.
                            if(touchingcloseIcon && event.getAction() == MotionEvent.ACTION_UP){
                                // With a chip 400 px wide and a threshold of 90, a touch at x =
                                // 320 counts as the close icon and x = 300 does not.
                                if(event.getX() > v.getWidth() - Tools.numtodp(30, activity)){
                                    Log.d("draw9", "remmove clicked");
                                    String thisID = v.getTag().toString();
                                    removeUserPopup(thisID, chip.getText().toString());
                                    // Cleared after showing the dialog so the next ACTION_DOWN is
                                    // judged again from scratch.
                                    touchingcloseIcon = false;
                                }
                            }else if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(event.getX() > v.getWidth() - Tools.numtodp(30, activity)){
                                    touchingcloseIcon = true;
                                }else{
                                    touchingcloseIcon = false;
                                }
                            }
                        }else{
                            touchingcloseIcon = false;
                        }

                        // A press off the close icon starts the preview; returning false passes
                        // ACTION_DOWN on to the chip's own touch handling.
                        if(event.getAction() == MotionEvent.ACTION_DOWN && !touchingcloseIcon){
                            // invalidateData is called before getPointsByID so the preview bitmap
                            // is rebuilt from the current points.
                            points.invalidateData();
                            DrawView.contributedCanvasBitmap = points.getPointsByID(contributor, userID).getFullBitmapFromPointData(MainActivity.drawView);
                            touchTime = System.currentTimeMillis();
                            Log.d("draw5", "ACTION_DOWN");
                            makeInvisable(contributor, v);
                            getWindow().setDimAmount(0.0f);
                            MainActivity.drawView.invalidate();

                            Log.d("draw10", "touching" + v.getTag().toString());
                            return false;
                        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                            Log.d("draw5", "ACTION_UP");
                            // Down at 1000 ms and up at 1120 ms gives 120 < 160, a click that
                            // opens the profile; up at 1200 ms gives 200 and only ends the
                            // preview.
                            if(System.currentTimeMillis() - touchTime < 160 && event.getAction() == MotionEvent.ACTION_UP){ //click

                                String thisName = chip.getText().toString();
                                String thisID = (String) v.getTag();

                                Log.d("draw5", "ACTION_UP_CLICK " + thisName);


                                Intent showProfile = new Intent(UserListActivity.this, ViewProfileActivity.class);
                                showProfile.putExtra("inroom", true);
                                showProfile.putExtra("username", thisName);
                                showProfile.putExtra("userid", thisID);
                                // Started for a result with request code 3, unlike the participant
                                // chips, which use plain startActivity.
                                activity.startActivityForResult(showProfile, 3);
                            }
                            // The view is restored on every ACTION_UP or ACTION_CANCEL, clicked or
                            // not.
                            makeVisible();
                            getWindow().setDimAmount(0.4f);
                        }else{
                            return false;
                        }
                        // ACTION_UP and ACTION_CANCEL are consumed here; other actions such as
                        // moves return false above.
                        return true;
                    }
                });
                chip.setTag(Tools.getBaseUID(contributor));
                ((ChipGroup) findViewById(R.id.contributors_chip_group)).addView(chip);
            }
            ((TextView) activity.findViewById(R.id.contrib_title)).setText(R.string.top_contributors);
        }else{
            // With no contributors extra the whole contributors frame is hidden and the title
            // switches to the "no contributors" text.
            findViewById(R.id.contributors_mainframe).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.contrib_title)).setText(R.string.no_contrib);
        }
    }

    /**
     * OK returns RESULT_OK with uid under SharedVars.REMOVE_USER_ID and closes the screen, leaving
     * the removal to the activity that opened it; cancel only closes the dialog.
     */
    public void removeUserPopup(final String uid, String name){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(UserListActivity.this);
        builder.setTitle(R.string.remove_traces);
        builder.setMessage(name);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                Intent result = new Intent();
                result.putExtra(SharedVars.REMOVE_USER_ID, uid);
                UserListActivity.this.setResult(RESULT_OK, result);
                UserListActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public void userClicked(View view){
    }

    /**
     * Hides the headers and every contributor chip except v, so only the held chip stays over the
     * preview; chips in the participants group are not hidden here.
     */
    public void makeInvisable(String contrib, View v){
        findViewById(R.id.header_holder).setVisibility(View.INVISIBLE);
        findViewById(R.id.view1).setVisibility(View.INVISIBLE);
        findViewById(R.id.online_users_title).setVisibility(View.INVISIBLE);
        findViewById(R.id.contrib_title).setVisibility(View.INVISIBLE);
		
        setTheme(R.style.TransparentDialog);
		
		for(int i = 0; i < ((ChipGroup) findViewById(R.id.contributors_chip_group)).getChildCount();i++){
			if(v != ((ChipGroup) findViewById(R.id.contributors_chip_group)).getChildAt(i)){
			    ((ChipGroup) findViewById(R.id.contributors_chip_group)).getChildAt(i).setVisibility(View.INVISIBLE);
			}
		}
        MainActivity.drawView.invalidate();
    }

    /**
     * Clearing contributedCanvasBitmap and invalidating drawView makes the canvas stop drawing the
     * preview.
     */
    public void makeVisible(){
        findViewById(R.id.header_holder).setVisibility(View.VISIBLE);
        findViewById(R.id.view1).setVisibility(View.VISIBLE);
        findViewById(R.id.online_users_title).setVisibility(View.VISIBLE);
        findViewById(R.id.contrib_title).setVisibility(View.VISIBLE);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        setTheme(R.style.ColorPickerTheme);
        DrawView.contributedCanvasBitmap = null;
		
		 for(int i = 0; i < ((ChipGroup) findViewById(R.id.contributors_chip_group)).getChildCount();i++){
			    ((ChipGroup) findViewById(R.id.contributors_chip_group)).getChildAt(i).setVisibility(View.VISIBLE);
		}
        MainActivity.drawView.invalidate();
    }

    /**
     * Removes all chips first so repeated calls rebuild the participants group instead of adding
     * duplicates.
     */
    public void setParticipantsViews(){
        if(participants != null){
            Log.d("draw9", "setParticipantsViews " + participants.size());
        }

        ((ChipGroup) activity.findViewById(R.id.participants_chip_group)).removeAllViews();
        if(participants != null && participants.size() > 0){
            for(final SimplePerson p : participants){
                ProfileChipView chip = new ProfileChipView(this);
                // The chip's profile uses the base id, but the tag and the points lookup use
                // p.userID unchanged.
                chip.setProfileID(Tools.getBaseUID(p.userID), activity);
                chip.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event){
                        // Participant chips have no close icon logic; any ACTION_DOWN starts the
                        // preview.
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            points.invalidateData();
                            DrawView.contributedCanvasBitmap = points.getPointsByID(p.userID, activity.userID).getFullBitmapFromPointData(MainActivity.drawView);
                            activity.touchTime = System.currentTimeMillis();
                            Log.d("draw5", "ACTION_DOWN");
                            activity.makeInvisable(p.userID, v);
                            activity.getWindow().setDimAmount(0.0f);
                            MainActivity.drawView.invalidate();
                            return false;
                        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                            Log.d("draw5", "ACTION_UP");
                            if(System.currentTimeMillis() - activity.touchTime < 160 && event.getAction() == MotionEvent.ACTION_UP){ //click
                                Log.d("draw5", "ACTION_UP_CLICK");

                                Intent showProfile = new Intent(activity, ViewProfileActivity.class);
                                showProfile.putExtra("inroom", true);
                                showProfile.putExtra("username", ((Chip) v).getText().toString());
                                showProfile.putExtra("userid", (String) v.getTag());
                                // Opened without a result request, so no removal can come back
                                // from a participant's profile.
                                activity.startActivity(showProfile);
                            }
                            activity.makeVisible();
                            activity.getWindow().setDimAmount(0.4f);
                        }else{
                            return false;
                        }
                        return true;
                    }
                });
                chip.setTag(p.userID);
                ((ChipGroup) activity.findViewById(R.id.participants_chip_group)).addView(chip);
            }
            ((TextView) activity.findViewById(R.id.online_users_title)).setText(R.string.users_in_room);
            activity.findViewById(R.id.participants_chip_group).setVisibility(View.VISIBLE);
        }else{
            Log.d("draw5", "no users in room");
            activity.findViewById(R.id.participants_chip_group).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.online_users_title)).setText(R.string.no_users_in_room);
        }
    }

    /**
     * points is cleared on every exit path that calls finish(), including the remove dialog's OK
     * button.
     */
    @Override
    public void finish(){
        points = null;
        super.finish();
    }

}
