/*
 * The static activity field points at the open screen, so addPerson can add people found by a
 * search or sent from the lobby socket. searchClicked clears the list and runs
 * NetTools.searchProfiles on a worker thread. Back on the UI thread, each entry is parsed and goes
 * through addPerson, so both sources share the same null-id and duplicate checks. A tap either
 * returns the person to the caller in selectMode or opens ViewProfileActivity.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Searches profiles by name (NetTools.searchProfiles); results also arrive from the lobby socket
 * (what 10) through addPerson. In "selectMode" a tap returns "uid", "username" and "imageurl",
 * otherwise it opens the profile.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * The open search screen, null when none is open; addPerson adds to it.
     */
    static SearchActivity activity;

    ArrayList<SimplePerson> people = new ArrayList<>();
    BaseAdapter peopleAdapter;
    boolean selectMode;
    EditText searchInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // A newer search screen takes over from an older one; onDestroy clears this only while it
        // still points here.
        activity = this;
        selectMode = getIntent().getBooleanExtra("selectMode", false);
        searchInput = findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key searches; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchClicked(v);
                    return true;
                }
                return false;
            }
        });

        peopleAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return people.size();
            }

            @Override
            public Object getItem(int position) {
                return people.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, because convertView is not reused.
                View row = getLayoutInflater().inflate(R.layout.participant, parent, false);
                ((TextView) row.findViewById(R.id.username)).setText(people.get(position).getName());
                Tools.roundedPicaso(R.drawable.ic_social_person, (ImageView) row.findViewById(R.id.participant_image), people.get(position).getImageURL());
                return row;
            }
        };
        ListView resultsList = findViewById(R.id.search_results);
        resultsList.setAdapter(peopleAdapter);
        // The empty view also shows while a search runs, since searchClicked empties the list
        // first.
        resultsList.setEmptyView(findViewById(R.id.search_empty));
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimplePerson person = people.get(position);
                // In selectMode the screen closes with the person as its result, and no profile
                // opens.
                if (selectMode) {
                    Intent result = new Intent();
                    result.putExtra("uid", person.getUserID());
                    result.putExtra("username", person.getName());
                    result.putExtra("imageurl", person.getImageURL());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    Intent profile = new Intent(SearchActivity.this, ViewProfileActivity.class);
                    profile.putExtra("username", person.getName());
                    profile.putExtra("userid", person.getUserID());
                    profile.putExtra("imageurl", person.getImageURL());
                    startActivity(profile);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older screen destroyed after a newer one was created must not clear the newer
        // screen's reference.
        if (activity == this) {
            activity = null;
        }
    }

    /**
     * Adds one result to the open search screen, skipping people already listed. Runs on the UI
     * thread.
     */
    public static void addPerson(SimplePerson person) {
        // Nothing is added when no screen is open, the user id is null, or the id is already
        // listed.
        if (activity != null && person.getUserID() != null && !Tools.checkForDuplicatePerson(person, activity.people)) {
            activity.people.add(person);
            activity.peopleAdapter.notifyDataSetChanged();
        }
    }

    public void searchClicked(View view) {
        final String query = searchInput.getText().toString().trim();
        // A blank query does nothing and keeps the current results.
        if (query.length() == 0) {
            return;
        }
        // Old results go before the request; people arriving from the lobby meanwhile are still
        // added.
        people.clear();
        peopleAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call stays off the UI thread; a null result adds nobody.
                final JSONArray found = NetTools.searchProfiles(query, SearchActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            for (int i = 0; i < found.length(); i++) {
                                try {
                                    // Adds to whichever screen is current, which is this one
                                    // unless another search screen has opened since; an entry that
                                    // fails to parse is skipped and the rest go on.
                                    addPerson(JSONParser.getPerson(found.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
