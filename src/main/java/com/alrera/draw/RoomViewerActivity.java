/*
 * The drawing comes only from the static preview field, and a missing preview closes the screen at
 * once. The bitmap is rendered on a worker thread and set on the UI thread, while the rest of the
 * screen is filled from the intent extras. The "publish" extra picks which group of views is
 * hidden. In publish mode the categories go to SetCategoriesActivity and come back through
 * onActivityResult, and publishClicked returns them. In preview mode the delete goes through a
 * confirm dialog before it returns.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;

/**
 * Shows the drawing held in the static preview. Preview mode (a room from the room list) adds the
 * room's name, users and contributors, and for the owner or an admin a delete that returns code
 * 434 with "rid". Publish mode ("publish") lets the user pick categories and returns RESULT_OK
 * with them as the ParcelableArrayList "categories".
 */
public class RoomViewerActivity extends AppCompatActivity {

    /**
     * Set by the caller before starting this activity; MainActivity reads it back to upload.
     */
    public static RoomPreview preview;

    /**
     * Matched in onActivityResult to tell the category screen's answer apart.
     */
    final int REQUEST_SET_CATEGORIES = 5;
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a delete from a
     * publish or a back press.
     */
    final int RESULT_DELETE_ROOM = 434;

    String userID;
    boolean publish;
    /**
     * Starts empty. It is sent to the category screen as the current choice, replaced by that
     * screen's answer, and returned by publishClicked, even if it is still empty.
     */
    ArrayList<Category> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView means no view lookup runs on a screen with nothing to
        // show.
        if (preview == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_room_viewer);
        userID = getIntent().getStringExtra("userid");
        publish = getIntent().getBooleanExtra("publish", false);

        // Renders the 700 unit square off the UI thread.
        final RoomPreview shownPreview = preview;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = shownPreview.getBitmap(RoomViewerActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) findViewById(R.id.room_viewer_drawing)).setImageBitmap(bitmap);
                    }
                });
            }
        }).start();

        // Contributors are shown in both modes; a null array adds nothing.
        addProfileChips((ChipGroup) findViewById(R.id.room_viewer_contrib_group), getIntent().getStringArrayExtra("contributors"));

        if (publish) {
            ((TextView) findViewById(R.id.room_viewer_title)).setText(R.string.publish_button);
            findViewById(R.id.room_viewer_users).setVisibility(View.GONE);
            findViewById(R.id.room_viewer_online_group).setVisibility(View.GONE);
            findViewById(R.id.room_viewer_delete).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.room_viewer_title)).setText(getIntent().getStringExtra("title"));
            ((TextView) findViewById(R.id.room_viewer_users)).setText(getIntent().getIntExtra("users", 0) + " " + getString(R.string.users));
            ArrayList<String> usersOnline = getIntent().getStringArrayListExtra("usersonline");
            if (usersOnline != null) {
                addProfileChips((ChipGroup) findViewById(R.id.room_viewer_online_group), usersOnline.toArray(new String[0]));
            }
            findViewById(R.id.room_viewer_categories).setVisibility(View.GONE);
            findViewById(R.id.room_viewer_publish).setVisibility(View.GONE);
            // The delete stays only for a signed-in viewer who owns the room or is an admin; a
            // null userID always hides it.
            if (userID == null || !(userID.equals(preview.getOwnerID()) || Properties.isAdmin(userID))) {
                findViewById(R.id.room_viewer_delete).setVisibility(View.GONE);
            }
        }
    }

    private void addProfileChips(ChipGroup group, String[] userIDs) {
        if (userIDs == null) {
            return;
        }
        for (String uid : userIDs) {
            // Empty ids are skipped, so no chip is made without a profile id.
            if (uid.length() > 0) {
                ProfileChipView chip = new ProfileChipView(this);
                chip.setProfileID(uid, this);
                group.addView(chip);
            }
        }
    }

    /**
     * The signed-in user is passed as both uid and puid, with POST_ID_NEW as the post id, because
     * the post does not exist yet.
     */
    public void setCategoriesClicked(View view) {
        Intent intent = new Intent(this, SetCategoriesActivity.class);
        intent.putExtra("uid", userID);
        intent.putExtra("puid", userID);
        intent.putExtra("pid", SharedVars.POST_ID_NEW);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("categories", categories);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_SET_CATEGORIES);
    }

    /**
     * Returns whatever categories are chosen, possibly none.
     */
    public void publishClicked(View view) {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("categories", categories);
        result.putExtras(bundle);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    public void deleteRoomClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.room_delete)
                .setMessage(preview.getName())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        // The room id is read from the static preview when OK is tapped.
                        result.putExtra("rid", preview.getID());
                        setResult(RESULT_DELETE_ROOM, result);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled category screen or one with no data leaves the earlier choice and its chips
        // untouched.
        if (requestCode == REQUEST_SET_CATEGORIES && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Category> chosen = data.getParcelableArrayListExtra("categories");
            // A null list keeps the previous categories, and the chips are still rebuilt from
            // them.
            if (chosen != null) {
                categories = chosen;
            }
            ChipGroup group = findViewById(R.id.room_viewer_categories_group);
            // Clearing first stops a second choice from stacking chips on top of the first.
            group.removeAllViews();
            for (Category category : categories) {
                Chip chip = new Chip(this);
                chip.setText(category.getName());
                group.addView(chip);
            }
        }
    }
}
