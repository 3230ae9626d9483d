/*
 * Lets the user choose one room and a list of people, then hands both back to the calling activity
 * as its result. onCreate applies the theme from default preferences, seeds the invite list with
 * the "uid" extra, and builds room chips from a "rooms" parcelable list in the extras or, if that
 * is missing or empty, from NetTools.getRooms on a background thread. People chips are rebuilt
 * from usersToInvite whenever SelectPersonActivity returns a person. sendButtonClicked enforces
 * the invite limit and asks for a password on protected rooms before sendResult packs people, room
 * id and optional password into the result and finishes.
 */
package com.alrera.draw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;

public class InviteActivity extends AppCompatActivity {
    ChipGroup peopleGroup, roomsGroup;
    /**
     * Ids returned as "people"; the people chips mirror this list, and a chip's close icon removes
     * its id from it.
     */
    ArrayList<String> usersToInvite;
    /**
     * Set to the first room when the chips are built and changed when another chip is checked;
     * while it is null, the send button does nothing.
     */
    Room selectedRoom;
    Dialog passwordDialog;
    String userID;
    SharedPreferences prefs;
    ArrayList<Room> rooms;
    final int REQUEST_SELECT_PERSON = 229;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView, so the layout
        // inflates with the dark or light style.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userID = prefs.getString("userid", null);
        if (prefs.getBoolean("dark_mode", false)) {
            setTheme(R.style.AppBaseThemeDark);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            setTheme(R.style.AppBaseTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        peopleGroup = findViewById(R.id.peopleGroup);

        roomsGroup = findViewById(R.id.roomsGroup);
        usersToInvite = new ArrayList<>();
        // The isChecked test skips events where the selection was cleared, so unchecking a chip
        // keeps the previously selected room.
        roomsGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup chipGroup, int i) {
                Chip chip = chipGroup.findViewById(i);
                if (chip != null && chip.isChecked()) {
                    selectedRoom = ((Room) chip.getTag());
                    Log.d("draw", "RID set to " + selectedRoom.getId());
                }
            }
        });

        // The uid extra becomes the first invitee and is also the id used to fetch rooms when none
        // were passed.
        final String uid = getIntent().getStringExtra("uid");
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            rooms = bd.getParcelableArrayList("rooms");
        }
        // Guarantees a non-null list so the size check below works; an empty list takes the
        // network path.
        if (rooms == null) {
            rooms = new ArrayList<>();
        }
        Log.d("ttk", "ROOMS:" + rooms.size());

        usersToInvite.add(uid);
        if (rooms.size() > 0) {
            addRoomsToMenu();
        } else {
            // no rooms were passed in, so load them in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.roomspinner).setVisibility(View.VISIBLE);
                        }
                    });
                    // Assigned on the worker thread, but the chips are only built afterwards on
                    // the UI thread, with the spinner shown before the fetch and hidden after.
                    rooms = NetTools.getRooms(uid);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addRoomsToMenu();
                            findViewById(R.id.roomspinner).setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        }
        addPeopleToMenu();
    }

    /**
     * Rebuilds every room chip from scratch, so calling it again after a reload leaves no stale
     * chips; the first room is checked and selected, e.g. rooms [A, B] leave A checked and
     * selectedRoom = A.
     */
    public void addRoomsToMenu() {
        roomsGroup.removeAllViews();
        if (rooms != null) {
            for (final Room r :
                    rooms) {
                ProfileChipView cm = new ProfileChipView(this);
                cm.setText(r.getName());

                cm.setTag(r);
                // Protected rooms get a lock icon, all others an image icon, both tinted with the
                // secondary color below.
                if (r.isPasswordProtected()) {
                    Log.d("draws", rooms.indexOf(r) + "PW");
                    cm.setChipIcon(getResources().getDrawable(R.drawable.ic_lock));
                } else {
                    Log.d("draws", rooms.indexOf(r) + "NPW");
                    cm.setChipIcon(getResources().getDrawable(R.drawable.ic_image_image));
                }
                // highlight rooms the user owns or has a saved password for
                if ((r.getOwnerUserID() != null && userID != null && userID.equals(r.getOwnerUserID())) || prefs.contains(r.getId() + "")) {
                    cm.setTextAppearanceResource(R.style.TextAppearance_AppCompat_Subhead);
                    cm.setTextColor(getResources().getColor(R.color.secondary));
                }
                cm.setChipIconTint(ColorStateList.valueOf(getResources().getColor(R.color.secondary)));
                cm.setCheckable(true);
                if (r.equals(rooms.get(0))) {
                    cm.setChecked(true);
                    selectedRoom = r;
                }
                roomsGroup.addView(cm);
            }
        }
    }

    /**
     * Duplicates are ignored, but the chips are always rebuilt.
     */
    public void addPerson(String userID) {
        if (!usersToInvite.contains(userID))
            usersToInvite.add(userID);
        addPeopleToMenu();
    }

    /**
     * Each invitee gets a closable chip, followed by one trailing add chip that opens
     * SelectPersonActivity, so the group always holds one more child than there are invitees.
     */
    public void addPeopleToMenu() {
        if (usersToInvite != null) {
            peopleGroup.removeAllViews();
            for (String u :
                    usersToInvite) {
                ProfileChipView c = new ProfileChipView(this);
                c.setProfileID(u, this);
                c.setCloseIconVisible(true);
                c.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileChipView chip = (ProfileChipView) view;
                        // Removes the id and the view directly, without rebuilding the group.
                        usersToInvite.remove(chip.getUserID());
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                });
                peopleGroup.addView(c);
            }
            Chip cn = new Chip(this);
            cn.setChipIcon(getResources().getDrawable(R.drawable.ic_content_add));
            cn.setText(R.string.add_profile);
            cn.setChipIconTint(ColorStateList.valueOf(cn.getResources().getColor(R.color.secondary)));
            cn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(InviteActivity.this, SelectPersonActivity.class);
                    startActivityForResult(intent, REQUEST_SELECT_PERSON);
                }
            });
            peopleGroup.addView(cn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful person selection adds anyone; a cancelled selection leaves the list
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SELECT_PERSON) {
                String newPerson = data.getStringExtra("uid");
                addPerson(newPerson);
            }
        }
    }

    public void sendButtonClicked(View v) {
        // The count includes the trailing add chip, so five invitees give six children and show
        // the limit toast, while four invitees give five and pass.
        if (peopleGroup.getChildCount() > 5) {
            Toast.makeText(this, R.string.invite_limit, Toast.LENGTH_LONG).show();
        } else if (selectedRoom != null) {
            if (selectedRoom.isPasswordProtected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.enter_password_dialog, null);
                final CheckBox savePwdChk = view.findViewById(R.id.saveCheckBox);
                final EditText passwordInput = view.findViewById(R.id.enter_password);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // saved room passwords are keyed by room id
                if (pref.contains(selectedRoom.id + "")) {
                    // A saved password for this room pre-fills the field and pre-checks the save
                    // box.
                    passwordInput.setText(pref.getString(selectedRoom.id + "", ""));
                    savePwdChk.setChecked(true);
                }
                // Fixes the dialog content at full width and a height of Tools.numtodp(100, this).
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Tools.numtodp(100, this)));
                builder.setView(view);
                builder.setTitle(R.string.enter_password);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The entered password is stored on the Room itself, which is where
                        // sendResult reads it.
                        selectedRoom.setPasswordProtected(true);
                        selectedRoom.setPassword(passwordInput.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        sendResult();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                passwordDialog = builder.create();
                passwordDialog.show();
                // Runs after both OK and Cancel, so the checkbox state decides whether the typed
                // password is saved or any saved one is removed, even when nothing was sent.
                passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (savePwdChk.isChecked()) {
                            pref.edit().putString(selectedRoom.id + "", passwordInput.getText().toString()).apply();
                        } else {
                            pref.edit().remove(selectedRoom.id + "").apply();
                        }
                    }
                });
            } else {
                sendResult();
            }
        }
    }

    /**
     * Callers reach this only with selectedRoom set; "pass" is added only for protected rooms, so
     * the caller must treat it as optional.
     */
    public void sendResult() {
        Intent i = new Intent();
        i.putStringArrayListExtra("people", usersToInvite);
        i.putExtra("rid", selectedRoom.id);
        if (selectedRoom.isPasswordProtected()) {
            i.putExtra("pass", selectedRoom.getPassword());
        }
        setResult(RESULT_OK, i);
        finish();
    }
}
