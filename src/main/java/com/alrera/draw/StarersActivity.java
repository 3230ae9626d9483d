/*
 * Shows the people listed in a JSON string passed as the "starers" extra. onCreate parses the
 * PEOPLE array into SimplePerson objects, then builds a ListView in code whose rows show each name
 * and rounded avatar. Tapping a row closes this screen and opens ViewProfileActivity for that
 * person. If the extra is missing or not valid JSON the activity finishes at once, and an empty
 * list shows a text message instead.
 */
package com.alrera.draw;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarersActivity extends AppCompatActivity{
    /**
     * Filled once in onCreate before the adapter is attached; the adapter and the click listener
     * both index it by list position.
     */
    ArrayList<SimplePerson> people;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        people = new ArrayList<>();
        JSONObject peopleObject = null;

        // Launched without extras, peopleObject stays null and the activity closes below.
        if(getIntent().getExtras() != null){
            try{
                peopleObject = new JSONObject(getIntent().getExtras().getString("starers"));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
		// Returning right after finish() keeps the rest of onCreate from running with no data and
		// no content view.
		if(peopleObject==null){finish(); return;}
		
        if(peopleObject.has(SharedVars.PEOPLE)){
            // A JSONException partway through keeps the people added so far; if element 2 is not
            // an object, entries 0 and 1 are still shown.
            try{
                JSONArray peopleArray = peopleObject.getJSONArray(SharedVars.PEOPLE);
                for(int x = 0; x < peopleArray.length(); x++){
                    JSONObject personJSON = peopleArray.getJSONObject(x);
                    SimplePerson person = getPerson(personJSON);
                    people.add(person);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
		
		ListView lv = new ListView(this);
        // getItem returns null and getItemId 0 for every row, so the click listener looks people
        // up by position i instead.
        lv.setAdapter(new BaseAdapter(){
            @Override
            public int getCount(){
                return people.size();
            }

            @Override
            public Object getItem(int position){
                return null;
            }

            @Override
            public long getItemId(int position){
                return 0;
            }

            @SuppressWarnings("deprecation")
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                // A fresh row is inflated on every call; convertView is not reused.
                LinearLayout participant = (LinearLayout) getLayoutInflater().inflate(R.layout.participant, null);

                ((TextView) participant.findViewById(R.id.username)).setText(people.get(position).getName());
                ((TextView) participant.findViewById(R.id.username)).setTextColor(Color.BLACK);
                // Uses ic_social_person as the placeholder while the image at the URL built from
                // the user id loads.
                Tools.roundedPicaso(R.drawable.ic_social_person, (ImageView) participant.findViewById(R.id.participant_image), SimplePerson.getImageURL(people.get(position).userID));
                participant.setPadding(Tools.numtodp(15, StarersActivity.this), 0, 0, 0);
                participant.setBackgroundResource(R.drawable.buttondark);
                return participant;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long l){
                // This screen is finished before the profile is started, so going back from the
                // profile skips this list.
                StarersActivity.this.finish();
                Intent showProfile = new Intent(StarersActivity.this, ViewProfileActivity.class);
                showProfile.putExtra("username", people.get(i).name);
                showProfile.putExtra("userid", people.get(i).userID);
                showProfile.putExtra("imageurl", people.get(i).getImageURL());
                StarersActivity.this.startActivity(showProfile);
            }
        });
        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The empty-list check happens after parsing, so a parse failure that added no one also
        // shows the "nobody" message.
        if(people.size() > 0){
            setContentView(lv);
        }else{
            TextView message = new TextView(this);
            message.setText(R.string.stars_nobody);
            message.setPadding(Tools.numtodp(25, this), Tools.numtodp(5, this), Tools.numtodp(5, this), Tools.numtodp(5, this));
            setContentView(message);
        }
    }

    /**
     * Missing USER_ID or USER_NAME keys leave those fields unset; a SimplePerson is returned
     * either way, never null.
     */
    private SimplePerson getPerson(JSONObject person){
        SimplePerson personObj = new SimplePerson();
        try{
            if(person.has(SharedVars.USER_ID)){
                personObj.setUserID(person.getString(SharedVars.USER_ID));
            }
            if(person.has(SharedVars.USER_NAME)){
                personObj.setName(person.getString(SharedVars.USER_NAME));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return personObj;
    }
}
