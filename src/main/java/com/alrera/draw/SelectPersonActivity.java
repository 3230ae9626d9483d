/*
 * Lets the user pick a person and hands that person's id back to the calling screen. One list
 * adapter reads ids from one of three lists, chosen by the current mode. Each of the three click
 * handlers sets the mode, refreshes the list at once, fetches that list through NetTools on a
 * background thread with the user's own id removed, and refreshes again on the UI thread. A tap on
 * a chip, or a profile chosen on the search screen, ends in selectProfile, which returns the id
 * under "uid" with RESULT_OK and closes this screen.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alrera.draw.ui.ProfileChipView;

import java.util.ArrayList;

public class SelectPersonActivity extends AppCompatActivity {

    /**
     * Current user's id, read from the "userid" default preference; it is passed to every NetTools
     * fetch and removed from each fetched list.
     */
    String userID;
    /**
     * Static, so it outlives this screen: a new instance shows the online list from an earlier one
     * until its own fetch replaces it.
     */
    public static ArrayList<String> people;
    ArrayList<String> following=new ArrayList<>();
    ArrayList<String> followers=new ArrayList<>();

    final int MODE_ONLINE=0;
    final int MODE_FOLLOWING=1;
    final int MODE_FOLLOWERS=2;
    /**
     * Decides which of the three lists getCount and getView read; the click handlers are the only
     * code that changes it.
     */
    int peopleAdapterMode=MODE_ONLINE;

    final int REQUEST_SELECT_SEARCHED_PROFILE=787;

    TextView usersAdapterTitleView;

    /**
     * Every row is a ProfileChipView bound to one user id, with profileClick attached, so a tap
     * reads the id from the chip and never needs getItem.
     */
    public BaseAdapter peopleAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String userId="";
        if(peopleAdapterMode==MODE_ONLINE){
            userId=people.get(position);

        }
        else if(peopleAdapterMode==MODE_FOLLOWERS) {
            userId=followers.get(position);
        }
        else if(peopleAdapterMode==MODE_FOLLOWING) {
            userId=following.get(position);
        }
            ProfileChipView chip;

            // Reuses the recycled row when the list offers one; otherwise it builds a new chip.
            if(convertView!=null){
                chip=(ProfileChipView)convertView;
            }
            else{
                chip=new ProfileChipView(SelectPersonActivity.this);
            }

            // A recycled chip that already holds the same id is returned as it is, so its icon is
            // not reset. If the id differs or is unset, the text and icon are cleared before the
            // new id is bound.
            if(chip.getUserID()==null||!chip.getUserID().equals(userId)){//set image again
                Log.d("llk","not matching or null "+chip.getUserID()+","+userId);
                chip.setText("");
                chip.setChipIconResource(R.drawable.ic_social_person);
                chip.setChipIcon(null);
                chip.setProfileID(userId, SelectPersonActivity.this);
                Log.d("llk","now match "+chip.getUserID().equals(userId));
                chip.setOnClickListener(profileClick);
            }
            else{
                Log.d("llk","matching or not null "+chip.getUserID()+","+userId);
            }

            return chip;
        }

        @Override
        public int getCount() {
            // people is null until the first online fetch finishes, so a count of 0 keeps the list
            // empty instead of throwing.
            if(peopleAdapterMode==MODE_ONLINE){
                return people==null ? 0 : people.size();
            }
            else if(peopleAdapterMode==MODE_FOLLOWERS){
                return followers==null?0:followers.size();
            }
            else if(peopleAdapterMode==MODE_FOLLOWING){
                return following==null?0:following.size();
            }
            else{
                return 0;
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person);
        final View userSearch =findViewById(R.id.search_users);
        usersAdapterTitleView=findViewById(R.id.usersAdapterTitle);
        userID= PreferenceManager.getDefaultSharedPreferences(this).getString("userid",null);

        // The search screen is opened with request code 787, which lets onActivityResult pick out
        // its reply.
        userSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search= new Intent(SelectPersonActivity.this,SearchActivity.class);
                search.putExtra("selectMode",true);
                startActivityForResult(search,REQUEST_SELECT_SEARCHED_PROFILE);

            }
        });
        ListView participantsList=findViewById(R.id.participants_list);

        participantsList.setAdapter(peopleAdapter);

        onlineUsersClicked(null);//loads online users (hence "null")
    }

    public void onlineUsersClicked(View view){
        Log.d("tte","onlineUsersClicked clicked");
        usersAdapterTitleView.setText(R.string.online);
        peopleAdapterMode=MODE_ONLINE;
        // The first notify switches the list at once to whatever the chosen list already holds;
        // the second one, after the fetch, shows the new data.
        peopleAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> online=NetTools.getOnlineUsers(userID);
                // ArrayList.remove(Object) drops only the first entry equal to the user's own id.
                online.remove(userID);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced on the UI thread in the same step as the notify, so
                        // getCount and getView never see it change between the two.
                        people=online;
                        peopleAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();
    }


    public void followingClicked(View view){
        Log.d("tte","followingClicked");
        peopleAdapterMode=MODE_FOLLOWING;
        peopleAdapter.notifyDataSetChanged();
        usersAdapterTitleView.setText(R.string.following);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is replaced on the UI thread together with the notify, so the list view
                // sees a consistent count.
                final ArrayList<String> fetched=NetTools.getFollowing(userID);
                fetched.remove(userID);
                Log.d("tte","following:"+fetched.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        following=fetched;
                        peopleAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();
    }

    public void followersClicked(View view){
        Log.d("tte","followers clicked");
        usersAdapterTitleView.setText(R.string.followers);
        peopleAdapterMode=MODE_FOLLOWERS;
        peopleAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other two handlers, this one replaces the list and removes the own id
                // on the worker thread; only the notify is posted to the UI thread.
                followers=NetTools.getFollowers(userID);
                followers.remove(userID);
                Log.d("tte","followers:"+followers.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peopleAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Shared by every chip that getView binds. It reads the id from the tapped chip itself, so it
     * does not depend on the row's position.
     */
    View.OnClickListener profileClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ProfileChipView chip=(ProfileChipView)view;
            selectProfile(chip.getUserID());
        }
    };

    /**
     * Puts the id under "uid" with RESULT_OK and closes the screen, so the caller receives exactly
     * one chosen person.
     */
    public void selectProfile(String uid){
        Intent selectPerson= new Intent();
        selectPerson.putExtra("uid",uid);
        setResult(Activity.RESULT_OK,selectPerson);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a successful reply to the search request is forwarded. Its "uid" is passed on
        // unchanged as this screen's own result.
        if(resultCode==Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_SEARCHED_PROFILE) {
                selectProfile(data.getStringExtra("uid"));//send back
            }
        }
    }
}
