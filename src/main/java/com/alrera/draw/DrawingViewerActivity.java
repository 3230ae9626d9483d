/*
 * Shows one post and lets the user star it, comment, delete their own comments or the post, report
 * it, edit its categories and open a replay. onCreate reads the post from intent extras and builds
 * postName. It then loads comments and categories on background threads and applies the results on
 * the UI thread. Fetched comments come back through the static activity field and setCommentData,
 * which drops comments of another post. Each count change goes through updateCounts, which also
 * resets the activity result. The feed therefore gets the latest counts unless a tapped category
 * replaces them.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows one post: its picture (tap for the full screen replay), stars, categories and comments.
 * Started from the feed (with "pid") or from a notification (with "avatarurl", no "pid"). The
 * result is RESULT_OK with either a tapped category ("cid", "name") or the post's counts under
 * "postname" (= date-userid), which MaterialActivity copies onto the feed's drawing.
 */
public class DrawingViewerActivity extends AppCompatActivity {

    /**
     * The open viewer, null when none is open; setCommentData fills it.
     */
    static DrawingViewerActivity activity;

    /**
     * Request code for SetCategoriesActivity, told apart from the report request in
     * onActivityResult.
     */
    final int REQUEST_SET_CATEGORIES = 7;
    /**
     * Marks a chosen category not yet known to the server; setPostCategories adds it by name and
     * then looks up its real id.
     */
    final int CATEGORY_ID_NEW = -55;

    /**
     * pid is -1 when the intent has no "pid", which hides category editing and makes
     * loadCategories return at once.
     */
    int pid, numStars, numComments;
    boolean isStared;
    /**
     * postName names the post in every NetTools call and in the result; a missing date or userid
     * extra puts the text "null" into it.
     */
    String postName, postUserID, ourUserID, date, imageURL;
    String[] contributors;
    ArrayList<Category> postCategories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_viewer);
        // Set before any load starts so that setCommentData can reach this screen.
        activity = this;
        ourUserID = Properties.getUserID(this);

        Intent intent = getIntent();
        pid = intent.getIntExtra("pid", -1);
        date = intent.getStringExtra("date");
        postUserID = intent.getStringExtra("userid");
        // With date d and userid u this gives "d-u", the same form setCommentData rebuilds from a
        // Comments object to compare.
        postName = date + "-" + postUserID;
        numStars = intent.getIntExtra("numstars", 0);
        numComments = intent.getIntExtra("numcomments", 0);
        isStared = intent.getBooleanExtra("isstared", false);
        imageURL = intent.getStringExtra("imageurl");
        contributors = intent.getStringArrayExtra("contributors");
        String avatarURL = intent.getStringExtra("avatarurl");
        // Without an avatarurl extra the avatar is derived from the post's user id.
        if (avatarURL == null) {
            avatarURL = SimplePerson.getImageURL(postUserID);
        }

        ((TextView) findViewById(R.id.viewer_name)).setText(intent.getStringExtra("profilename"));
        Tools.roundedPicaso(R.drawable.ic_social_person, (ImageView) findViewById(R.id.viewer_profile_image), avatarURL);
        Picasso.get().load(imageURL).placeholder(R.drawable.post_placeholder).into((ImageView) findViewById(R.id.viewer_drawing));

        // A null ourUserID never counts as owner, so the delete button is hidden then.
        boolean owner = ourUserID != null && ourUserID.equals(postUserID);
        if (!owner) {
            findViewById(R.id.viewer_delete_post).setVisibility(View.GONE);
        }
        // A post's categories need its id, which only the feed passes.
        if (pid == -1 || !(owner || Properties.isAdmin(ourUserID))) {
            findViewById(R.id.viewer_set_categories).setVisibility(View.GONE);
        }
        // Sets RESULT_OK with the intent's counts at once, so leaving without changes still
        // returns them to the feed.
        updateCounts();
        loadComments();
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static field only if no newer viewer replaced it, so closing an old screen
        // leaves a new one reachable.
        if (activity == this) {
            activity = null;
        }
    }

    /**
     * Shows the comments of the open post; comments of another post are ignored. Runs on the UI
     * thread.
     */
    public static void setCommentData(Comments comments) {
        // Null comments leave the shown list untouched.
        if (activity == null || comments == null) {
            return;
        }
        // Comments with no time or userId are shown as this post's; only a full name that differs
        // is dropped.
        if (comments.getTime() != null && comments.getUserId() != null
                && !activity.postName.equals(comments.getTime() + "-" + comments.getUserId())) {
            return;
        }
        activity.showComments(comments);
    }

    void showComments(Comments comments) {
        LinearLayout commentsView = findViewById(R.id.viewer_comments);
        commentsView.removeAllViews();
        // A null list shows as empty and sets numComments to 0.
        ArrayList<Comments.Comment> commentList = comments.getComments() != null ? comments.getComments() : new ArrayList<Comments.Comment>();
        for (final Comments.Comment comment : commentList) {
            View row = getLayoutInflater().inflate(R.layout.comment_item, commentsView, false);
            // The author's user id is shown when no person matches; with several matches the last
            // one wins.
            String name = comment.getUserId();
            if (comments.getPeople() != null) {
                for (SimplePerson person : comments.getPeople()) {
                    if (person.getUserID().equals(comment.getUserId())) {
                        name = person.getName();
                    }
                }
            }
            ((TextView) row.findViewById(R.id.comment_name)).setText(name);
            ((TextView) row.findViewById(R.id.comment_text)).setText(comment.getComment());
            // Holding your own comment offers to delete it.
            if (comment.getUserId().equals(ourUserID)) {
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        deleteCommentPopup(comment);
                        return true;
                    }
                });
            }
            commentsView.addView(row);
        }
        // The count comes from the loaded list and overrides the number the intent passed.
        numComments = commentList.size();
        updateCounts();
    }

    void loadComments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched off the UI thread; views are touched only in the runnable posted back.
                final Comments comments = NetTools.getComments(postName, DrawingViewerActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCommentData(comments);
                    }
                });
            }
        }).start();
    }

    void loadCategories() {
        // Without a post id no categories are fetched and no chips are built.
        if (pid == -1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Category> categories = NetTools.getCategoriesForPost(DrawingViewerActivity.this, pid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the fetch yields null, the previous list is kept and redrawn.
                        if (categories != null) {
                            postCategories = categories;
                        }
                        showCategories();
                    }
                });
            }
        }).start();
    }

    /**
     * A tapped category is returned so that the feed filters by it.
     */
    void showCategories() {
        ChipGroup group = findViewById(R.id.viewer_categories);
        // Chips are rebuilt on every call so repeated loads do not duplicate them.
        group.removeAllViews();
        for (Category category : postCategories) {
            Chip chip = new Chip(this);
            chip.setText(category.getName());
            // The category rides on the chip's tag so the listener knows which chip was tapped.
            chip.setTag(category);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Category tapped = (Category) v.getTag();
                    Intent result = new Intent();
                    result.putExtra("cid", tapped.getId());
                    result.putExtra("name", tapped.getName());
                    // Replaces the counts result set by updateCounts, so the feed gets a category
                    // filter instead of counts.
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            });
            group.addView(chip);
        }
    }

    /**
     * Shows the counts and keeps them as the result for the feed.
     */
    void updateCounts() {
        ((TextView) findViewById(R.id.viewer_numstars)).setText(String.valueOf(numStars));
        ((ImageView) findViewById(R.id.viewer_star)).setImageResource(isStared ? R.drawable.ic_toggle_star : R.drawable.ic_toggle_star_outline);
        ((TextView) findViewById(R.id.viewer_numcomments)).setText(String.valueOf(numComments));
        // Each call replaces the pending result, so the last counts shown are the ones returned.
        Intent result = new Intent();
        result.putExtra("postname", postName);
        result.putExtra("numstars", numStars);
        result.putExtra("numcomments", numComments);
        result.putExtra("isstared", isStared);
        setResult(Activity.RESULT_OK, result);
    }

    public void starClicked(View view) {
        // The wanted state is fixed at tap time, e.g. not starred with 5 stars gives star = true.
        final boolean star = !isStared;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = NetTools.starPost(postName, star, DrawingViewerActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the example above, success sets isStared and numStars 6. If
                        // isStared already equals star, from an earlier tap that returned first,
                        // nothing changes, so one state change moves the count once.
                        if (result == SharedVars.RESULT_CODE_OK && isStared != star) {
                            isStared = star;
                            numStars += star ? 1 : -1;
                            updateCounts();
                        }
                    }
                });
            }
        }).start();
    }

    public void sendCommentClicked(View view) {
        final EditText input = findViewById(R.id.viewer_comment_input);
        // Empty or whitespace-only input is not sent.
        final String text = input.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = NetTools.comment(postName, text, DrawingViewerActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SharedVars.RESULT_CODE_OK) {
                            // The field is cleared only on success; reloading also refreshes the
                            // comment count through showComments.
                            input.setText("");
                            loadComments();
                        } else if (result == SharedVars.RESULT_CODE_PERM_DENIED) {
                            // Any other failure leaves the typed text and shows nothing.
                            Tools.alert(R.string.cant_comment, DrawingViewerActivity.this);
                        }
                    }
                });
            }
        }).start();
    }

    void deleteCommentPopup(final Comments.Comment comment) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.viewer_delete_comment)
                .setMessage(comment.getComment())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The comment's own time and user id identify it; a failed delete
                                // leaves the list unchanged and silent.
                                if (NetTools.deleteComment(postName, comment.getTime(), comment.getUserId(), DrawingViewerActivity.this) == SharedVars.RESULT_CODE_OK) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadComments();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void deletePostClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.viewer_delete_post)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The screen closes only on success, returning the counts result
                                // last set by updateCounts.
                                if (NetTools.deletePost(postName, DrawingViewerActivity.this) == SharedVars.RESULT_CODE_OK) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void reportPostClicked(View view) {
        Intent report = new Intent(this, ReportActivity.class);
        // The report screen returns the post name and text as "rppost" and "com", sent on in
        // onActivityResult.
        report.putExtra("pname", postName);
        report.putExtra("uid", ourUserID);
        startActivityForResult(report, ActivityIDs.ACTIVITY_REPORT_REQUEST);
    }

    public void setCategoriesClicked(View view) {
        Intent intent = new Intent(this, SetCategoriesActivity.class);
        intent.putExtra("uid", ourUserID);
        intent.putExtra("pid", pid);
        intent.putExtra("puid", postUserID);
        Bundle bundle = new Bundle();
        // The current categories go as Parcelables so the chooser starts from them.
        bundle.putParcelableArrayList("categories", postCategories);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_SET_CATEGORIES);
    }

    /**
     * Downloads the post's points from posts-storage for the replay; without them the full screen
     * viewer shows the picture.
     */
    public void drawingClicked(View view) {
        Toast.makeText(this, R.string.fetching, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched off the UI thread; the result may be empty, and the full screen viewer
                // then falls back to imageurl.
                final PointsArray points = NetTools.downloadDecompressPoints(postName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passed through a static field rather than the intent, and set before
                        // startActivity so the new screen finds it.
                        FullScreenDrawingViewerActivity.pointsArray = points;
                        Intent intent = new Intent(DrawingViewerActivity.this, FullScreenDrawingViewerActivity.class);
                        intent.putExtra("postuserid", postUserID);
                        intent.putExtra("date", date);
                        intent.putExtra("imageurl", imageURL);
                        intent.putExtra("contributors", contributors);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that returns no data, for example when cancelled, is ignored.
        if (data == null) {
            return;
        }
        if (requestCode == ActivityIDs.ACTIVITY_REPORT_REQUEST && resultCode == ActivityIDs.REPORT_OK) {
            final String post = data.getStringExtra("rppost");
            final String text = data.getStringExtra("com");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sends the post name and text the report screen returned, not this screen's
                    // postName.
                    final int result = NetTools.reportPost(post, text, DrawingViewerActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DrawingViewerActivity.this, result == SharedVars.RESULT_CODE_OK ? R.string.report_sent : R.string.report_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        } else if (requestCode == REQUEST_SET_CATEGORIES && resultCode == Activity.RESULT_OK) {
            // Sends the choice off the UI thread, since setPostCategories makes several network
            // calls. It then reloads so the chips show what the server holds.
            final ArrayList<Category> chosen = data.getParcelableArrayListExtra("categories");
            if (chosen != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setPostCategories(chosen);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadCategories();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * New categories (id -55) are added first; their ids are then looked up by name. Runs off the
     * UI thread.
     */
    void setPostCategories(ArrayList<Category> chosen) {
        // Every new name is added before the full list is fetched, so one fetch covers all of
        // them.
        boolean added = false;
        for (Category category : chosen) {
            if (category.getId() == CATEGORY_ID_NEW) {
                NetTools.addCategory(this, category.getName());
                added = true;
            }
        }
        // The full list is fetched only when something was added; otherwise all stays null and new
        // entries are skipped.
        ArrayList<Category> all = added ? NetTools.getCategories(this) : null;
        ArrayList<Category> assigned = new ArrayList<>();
        for (Category category : chosen) {
            if (category.getId() != CATEGORY_ID_NEW) {
                assigned.add(category);
            } else if (all != null) {
                for (Category known : all) {
                    // Names match case-insensitively, so a new "Art" maps to a known "art". A name
                    // the server does not return is dropped, and several known categories with the
                    // same name are all assigned.
                    if (known.getName().equalsIgnoreCase(category.getName())) {
                        assigned.add(known);
                    }
                }
            }
        }
        // Sends only categories with server ids, from the chosen list or looked up above.
        NetTools.setCategoriesForPost(this, pid, assigned);
    }
}
