/*
 * Feeds a RecyclerView of profile chips from one of four lists, chosen by peopleAdapterMode:
 * online mode uses SimplePerson objects, while followers, following and blacklisted hold plain
 * user ID strings. getItemCount, getItemId and onBindViewHolder all switch on the same mode, so
 * the mode and the list it names must agree before the view is refreshed. Each bound chip gets a
 * user ID through setProfileID. A tap opens ViewProfileActivity for that user through the owning
 * activity.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> {
    /**
     * The four modes are 0 to 3; any other value makes the adapter report zero items and an id of
     * 0.
     */
    public static final int MODE_BLACKLISTED = 3;
    public static final int MODE_FOLLOWERS = 2;
    public static final int MODE_FOLLOWING = 1;
    public static final int MODE_ONLINE = 0;

    /**
     * Changing the mode or any list through the setters only stores the new value and does not
     * notify the RecyclerView itself.
     */
    int peopleAdapterMode = MODE_ONLINE;
    ArrayList<String> following = new ArrayList<>();
    ArrayList<String> followers = new ArrayList<>();
    ArrayList<String> blacklisted = new ArrayList<>();
    ArrayList<SimplePerson> people = new ArrayList<>();
    Activity activity;

    public int getPeopleAdapterMode() {
        return peopleAdapterMode;
    }

    /**
     * @param peopleAdapterMode Set mode, either MODE_BLACKLISTED, MODE_FOLLOWERS, MODE_FOLLOWING, OR MODE_ONLINE
     */
    public void setPeopleAdapterMode(int peopleAdapterMode) {
        this.peopleAdapterMode = peopleAdapterMode;
    }

    public PeopleAdapter(ArrayList<SimplePerson> people, Activity activity) {
        this.activity = activity;
        this.people = people;
    }

    public ArrayList<String> getFollowing() {
        return following;
    }

    /**
     * List of user ids of people you are currently following
     *
     * @param following
     */
    public void setFollowing(ArrayList<String> following) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up here; a
        // null list makes this mode report no items.
        this.following = following;
    }

    public void setBlacklisted(ArrayList<String> blacklisted) {
        this.blacklisted = blacklisted;
    }

    public ArrayList<String> getBlacklisted() {
        return blacklisted;
    }

    public ArrayList<String> getFollowers() {
        return followers;
    }

    /**
     * List of user ids of all followers
     *
     * @param followers
     */
    public void setFollowers(ArrayList<String> followers) {
        this.followers = followers;
    }

    public ArrayList<SimplePerson> getPeople() {
        return people;
    }

    public void setPeople(ArrayList<SimplePerson> people) {
        this.people = people;
    }

    @Override
    public long getItemId(int position) {
        // Each id is the hashCode of the entry at that position: the SimplePerson object in online
        // mode, the user ID string otherwise, so in the string modes the same user ID keeps the
        // same id across rebinds.
        if (peopleAdapterMode == MODE_ONLINE) {
            if (people == null) return 0;
            return people.get(position).hashCode();
        } else if (peopleAdapterMode == MODE_FOLLOWERS) {
            if (followers == null) return 0;
            return followers.get(position).hashCode();
        } else if (peopleAdapterMode == MODE_FOLLOWING) {
            if (following == null) return 0;
            return following.get(position).hashCode();
        } else if (peopleAdapterMode == MODE_BLACKLISTED) {
            if (blacklisted == null) return 0;
            return blacklisted.get(position).hashCode();
        } else {
            return 0;
        }
    }

    @Override
    public PeopleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        ProfileChipView chip = new ProfileChipView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chip.setLayoutParams(params);
        chip.setPadding(Tools.numtodp(5, activity), 0, Tools.numtodp(5, activity), 0);
        return new PeopleAdapter.ViewHolder(chip);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PeopleAdapter.ViewHolder holder, int position) {
        // getItemCount is 0 for an unknown mode, so binding only happens in one of the four modes
        // and userID is always replaced before use.
        String userID = "";
        if (peopleAdapterMode == MODE_ONLINE) {
            userID = people.get(position).getUserID();
        } else if (peopleAdapterMode == MODE_FOLLOWERS) {
            userID = followers.get(position);
        } else if (peopleAdapterMode == MODE_FOLLOWING) {
            userID = following.get(position);
        } else if (peopleAdapterMode == MODE_BLACKLISTED) {
            userID = blacklisted.get(position);
        }

        ProfileChipView profileChipView = (ProfileChipView) holder.getChip();

        // A recycled chip that already shows this user is left alone, so its name and icon are not
        // cleared and set again.
        if (profileChipView.getUserID() != null && profileChipView.getUserID().equals(userID)) {
            Log.d("llk", "matching or not null " + profileChipView.getUserID() + "," + userID);

        } else {
            Log.d("llk", "not matching or null " + profileChipView.getUserID() + "," + userID);

            // Text, fields and icon are cleared first, so nothing of the chip's previous user
            // stays on it when setProfileID is called.
            profileChipView.setText("");
            profileChipView.userID = null;
            profileChipView.profileName = null;
            profileChipView.setChipIconResource(R.drawable.ic_social_person);
            profileChipView.setChipIcon(null);

            profileChipView.setProfileID(userID, activity);
            Log.d("llk", "now match " + profileChipView.getUserID().equals(userID));
            profileChipView.setOnClickListener(profileClick);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (peopleAdapterMode == MODE_ONLINE) {
            if (people == null) return 0;
            return people.size();
        } else if (peopleAdapterMode == MODE_FOLLOWERS) {
            if (followers == null) return 0;
            return followers.size();
        } else if (peopleAdapterMode == MODE_FOLLOWING) {
            if (following == null) return 0;
            return following.size();
        } else if (peopleAdapterMode == MODE_BLACKLISTED) {
            if (blacklisted == null) return 0;
            return blacklisted.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the chip made in onCreateViewHolder; that method always passes a ProfileChipView, so
     * the cast back in onBindViewHolder holds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Chip chip;

        public ViewHolder(View view) {
            super(view);
            chip = (Chip) view;
        }

        public Chip getChip() {
            return chip;
        }
    }

    /**
     * Passes the chip's name, user ID and image URL to ViewProfileActivity; the bottom sheet of a
     * MaterialActivity host is dismissed first, and the result comes back under
     * REQUEST_VIEW_PROFILE.
     */
    View.OnClickListener profileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ProfileChipView profileChipView = (ProfileChipView) v;
            Intent intent = new Intent(activity, ViewProfileActivity.class);
            intent.putExtra("username", profileChipView.getProfileName());
            intent.putExtra("userid", profileChipView.getUserID());
            intent.putExtra("imageurl", profileChipView.getImageURL());
            if (activity instanceof MaterialActivity)
                ((MaterialActivity) activity).bottomOnlineSheetDialog.dismiss();
            activity.startActivityForResult(intent, MaterialActivity.REQUEST_VIEW_PROFILE);
        }
    };
}
