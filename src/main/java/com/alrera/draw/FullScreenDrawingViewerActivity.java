/*
 * Shows one drawing full screen and can replay it stroke by stroke. When the static pointsArray is
 * set, the drawing is rendered from it into a cached bitmap; otherwise the image at imageURL is
 * loaded with Picasso, and with neither the activity finishes on first layout. onCreate wires the
 * play chip, the layout listener and one profile chip per contributor. startPlaying runs a
 * background thread that draws each point into the shown bitmap and posts a ChipRunner per point,
 * which lights the chips of whoever drew it; ActiveDrawer timestamps keep a chip lit until 400 ms
 * pass without a new point. stopPlaying clears the playing flag that the thread's loop checks,
 * then on the UI thread waits for the thread and resets the point data and drawer list.
 */
package com.alrera.draw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.alrera.draw.ui.ProfileChipView;
import com.squareup.picasso.Picasso;

import java.util.concurrent.CopyOnWriteArrayList;

public class FullScreenDrawingViewerActivity extends AppCompatActivity {

    /**
     * Static so other code can reach them; pointsArray is not assigned in this class, and when it
     * is null the layout listener falls back to imageURL.
     */
    public static PhotoView photoView;
    public static PointsArray pointsArray;
    /**
     * Created lazily by ChipRunner on the UI thread and pruned by the replay thread; the
     * copy-on-write list lets both iterate while entries are removed.
     */
    public CopyOnWriteArrayList<ActiveDrawer> activeDrawers;
    ChipGroup speedChipGroup;
    /**
     * Full rendering of the points; the replay draws into it through canvas, and it is put back
     * after a chip is released.
     */
    Bitmap renderedBitmapCache;
    Canvas canvas;
    Paint paint;
    TextPaint textPaint;
    Chip playButton;
    ChipGroup contribChipGroup;
    String postUserID;
    String[] contributors;
    SharedPreferences pref;
    String date, imageURL;


    /**
     * Index of the next point to draw, advanced only by the replay thread.
     */
    int pointIndex;
    /**
     * Time of the last ACTION_DOWN on a contributor chip, used to tell a tap under 160 ms from a
     * hold.
     */
    long touchTime;

    /**
     * Scale from DrawView.SIZE to the on-screen square, so a 1080-pixel area over a SIZE of 540
     * gives 2.0.
     */
    float zoomness = 1.0f;
    /**
     * Set true by startPlaying and false by stopPlaying; the replay loop and the drawer wait both
     * end when it goes false.
     */
    boolean playing = false;

    /**
     * Largest square centred in the photo view; points are offset by its left and top.
     */
    Rect drawArea;

    int w, h;

    Thread playDrawingThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_drawing_viewer);

        playButton = findViewById(R.id.playbutton);
        contribChipGroup = findViewById(R.id.full_dv_contrib_cg);
        speedChipGroup = findViewById(R.id.speed_cg);
        photoView = findViewById(R.id.photo_view);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        postUserID = getIntent().getStringExtra("postuserid");
        date = getIntent().getStringExtra("date");
        imageURL = getIntent().getStringExtra("imageurl");
        paint = new Paint();
        paint.setTextSize(20);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The play chip toggles between starting and stopping the replay.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!playing) {
                    startPlaying();
                } else {
                    stopPlaying();
                }

            }
        });

        // Runs on every layout change, so the bitmap and drawArea are rebuilt whenever the view's
        // size changes.
        photoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (imageURL == null && pointsArray == null) {
                    finish();
                } else if (pointsArray != null) {
                    int w = photoView.getWidth();
                    int h = photoView.getHeight();
                    // For a 1080 by 1920 view, w is less than h, so the square is (0, 420, 1080,
                    // 1500), centred vertically.
                    if (w < h) {
                        drawArea = new Rect(0, (h / 2) - (w / 2), w, (h / 2) + (w / 2));
                    } else {
                        drawArea = new Rect((w / 2) - (h / 2), 0, (w / 2) + (h / 2), h);
                    }


                    zoomness = drawArea.width() / (float) DrawView.SIZE;
                    // Fades the view in over 200 ms from transparent.
                    photoView.setAlpha(0f);
                    photoView.animate()
                            .alpha(1.0f)
                            .setDuration(200)
                            .setInterpolator(new AccelerateInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    photoView.setAlpha(1.0f);
                                }
                            })
                            .start();


                    // canvas wraps this same bitmap, so replay drawing shows up in the view after
                    // each invalidate.
                    renderedBitmapCache = pointsArray.getFullBitmapFromPointData(photoView, drawArea.left, drawArea.top, zoomness);

                    canvas = new Canvas(renderedBitmapCache);
                    photoView.setImageBitmap(renderedBitmapCache);
                    // Replay controls only make sense for point data.
                    findViewById(R.id.speed_cg).setVisibility(View.VISIBLE);
                    findViewById(R.id.playbutton).setVisibility(View.VISIBLE);

                } else if (imageURL != null) {
                    // A plain image has no points to replay, so the speed and play controls are
                    // hidden.
                    findViewById(R.id.playbutton).setVisibility(View.GONE);
                    findViewById(R.id.speed_cg).setVisibility(View.GONE);
                    Picasso.get().load(imageURL).placeholder(R.drawable.ic_image_image_larger).into(photoView);
                }
            }
        });

        // Contributors come from the intent when given; otherwise they are split from
        // pointsArray's comma-separated string, or fall back to the poster alone.
        contributors = getIntent().getExtras().getStringArray("contributors");
        if (contributors == null) {
            if (pointsArray != null) {
                contributors = (pointsArray.getContribString(postUserID, false, 10)).split(",");
            } else {
                contributors = new String[1];
                contributors[0] = postUserID;
            }
        }

        if (contributors != null) {
            for (final String contributor : contributors) {
                //create a profile chip
                ProfileChipView chip = new ProfileChipView(this);
                // The choice style makes the chip checkable, which ChipRunner uses to mark who is
                // drawing.
                ChipDrawable chipDrawable = ChipDrawable.createFromAttributes(this, null, 0, R.style.Widget_MaterialComponents_Chip_Choice);
                chip.setChipDrawable(chipDrawable);
                chip.setProfileID(contributor, this);

                //view profile or show drawing on click
                chip.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        //display raw profile drawing(if one exists)
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (pointsArray != null) {//todo change to profile drawing
                                // The bitmap is rendered on every press, with no scaling to
                                // drawArea.
                                photoView.setImageBitmap(pointsArray.getPointsByID(contributor, postUserID).getFullBitmapFromPointData(photoView));
                            }
                            touchTime = System.currentTimeMillis();
                            Log.d("draw5", "ACTION_DOWN");
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            Log.d("draw5", "ACTION_UP");

                            // Only a real ACTION_UP within 160 ms of the press counts as a tap; a
                            // cancel never opens the profile.
                            if (System.currentTimeMillis() - touchTime < 160 && event.getAction() == MotionEvent.ACTION_UP) {//view profile
                                Log.d("draw5", "ACTION_UP_CLICK");
                                Intent i = new Intent(getApplicationContext(), ViewProfileActivity.class);
                                // The profile gets the chip's text as username and its tag, set
                                // below to the contributor ID, as userid.
                                i.putExtra("username", ((Chip) view).getText().toString());
                                i.putExtra("userid", (String) view.getTag());
                                startActivity(i);
                            }
                            if (pointsArray != null) {//todo change to profile drawing
                                photoView.setImageBitmap(renderedBitmapCache);
                            }
                            // Returning false lets the chip's own handling see the release.
                            return false;


                        } else {
                            // Other actions such as moves are consumed here; ACTION_DOWN falls
                            // through to the final return false.
                            return true;
                        }
                        return false;
                    }

                });
                // The contributor ID tag is how ChipRunner and the drawer wait find this chip.
                chip.setTag(contributor);
                ((ChipGroup) findViewById(R.id.full_dv_contrib_cg)).addView(chip);
            }
        }
    }

    /**
     * Called from the UI thread, stopPlaying runs its body at once, so any earlier replay thread
     * is joined and the data reset before playing is set true again.
     */
    public void startPlaying() {
        stopPlaying();

        FullScreenDrawingViewerActivity.this.playing = true;


        //noinspection all
        playButton.setChecked(true);

        playDrawingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Restarts from the first point on a white canvas, with the per-point drawing
                // flags cleared.
                FullScreenDrawingViewerActivity.this.pointIndex = 0;
                canvas.drawColor(Color.WHITE);
                //clear step drawing flags
                pointsArray.invalidateData();

                while (playing && FullScreenDrawingViewerActivity.this.pointIndex < pointsArray.size()) {

                    // Slow pauses 2 ms per point and medium 1 ms; any other checked chip, or none,
                    // draws without pausing, so 1000 points take at least 2 s on slow.
                    if (FullScreenDrawingViewerActivity.this.speedChipGroup.getCheckedChipId() == R.id.slow_chip) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (FullScreenDrawingViewerActivity.this.speedChipGroup.getCheckedChipId() == R.id.medium_chip) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    // Draws point pointIndex into the cached bitmap, placed and scaled by drawArea
                    // and zoomness.
                    pointsArray.drawPointToCanvas(canvas, paint, textPaint, pointIndex, drawArea, zoomness, FullScreenDrawingViewerActivity.this);

                    // The index is passed by value because pointIndex moves on before the posted
                    // runner executes.
                    runOnUiThread(new ChipRunner(pointIndex));
                    pointIndex += 1;
                }//end while

                // Chips lit during drawing stay lit after the last point until their drawers time
                // out.
                if (activeDrawers != null) {
                    // keep going until every active drawer has timed out
                    boolean waitingForDrawers = false;
                    // Busy waits, checking drawers without pausing, until each has gone 400 ms
                    // without a new point or the replay is stopped.
                    do {
                        waitingForDrawers = false;
                        // The list's iterator walks a snapshot, so timed out drawers can be removed
                        // from the list during the loop.
                        for (ActiveDrawer ad : activeDrawers) {
                            if (!ad.isTimedOut()) {
                                waitingForDrawers = true;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The chip is looked up by the drawer's ID tag; it is
                                        // brought back to full opacity and unchecked.
                                        if (contribChipGroup.findViewWithTag(ad.id) != null) {
                                            contribChipGroup.findViewWithTag(ad.id).setAlpha(1);
                                            //noinspection all
                                            ((Chip) contribChipGroup.findViewWithTag(ad.id)).setChecked(false);
                                        }
                                    }
                                });
                                removeActiveDrawer(ad.id);
                            }
                            // An emptied list ends the wait even if this pass saw a live drawer.
                            if (activeDrawers.size() == 0) {
                                waitingForDrawers = false;
                            }
                        }
                    } while (waitingForDrawers && playing);
                }


                // Once the wait ends, every chip is reset to full opacity and unchecked before
                // stopping.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; j < contribChipGroup.getChildCount(); j++) {
                            (contribChipGroup.getChildAt(j)).setAlpha(1);
                            //noinspection all
                            ((Chip) (contribChipGroup.getChildAt(j))).setChecked(false);
                            //todo remove related active drawer
                        }
                    }
                });
                // From this thread stopPlaying only posts its body, and the join there waits for
                // this run method to return.
                stopPlaying();
            }
        });
        playDrawingThread.start();
    }

    /**
     * Posted to the UI thread once per drawn point to redraw the view and update which contributor
     * chips are lit.
     */
    class ChipRunner implements Runnable {

        final int index;

        public ChipRunner(int i) {
            index = i;
        }

        @Override
        public void run() {
            // The bitmap was changed off the UI thread, so the view must be told to redraw.
            photoView.invalidate();

            //update chip statuses
            for (int j = 0; j < contribChipGroup.getChildCount(); j++) {
                // Each lit chip has one drawer, kept under the chip's own ID.
                String chipID = (String) contribChipGroup.getChildAt(j).getTag();
                boolean isOurUserID = false;
                // A lineID of "YOU" marks the poster's own line, lighting only the poster's chip.
                if (pointsArray.get(index).lineID.equals("YOU") && chipID.equals(postUserID)) {
                    isOurUserID = true;
                }
                String checkID = isOurUserID ? postUserID : pointsArray.get(index).lineID;
                // The match is by substring, so a lineID holding several IDs lights every chip
                // whose ID it contains.
                if (checkID.contains(chipID) || isOurUserID) {
                    if (!(((Chip) contribChipGroup.getChildAt(j))).isChecked()) {
                        contribChipGroup.getChildAt(j).setAlpha(1);
                        //noinspection all
                        (((Chip) contribChipGroup.getChildAt(j))).setChecked(true);
                    }
                    if (activeDrawers == null) {
                        activeDrawers = new CopyOnWriteArrayList<>();
                    }
                    // A chip with no drawer gets a new one; an existing drawer has its 400 ms
                    // window restarted.
                    ActiveDrawer drawer = getActiveDrawerFromID(chipID);
                    if (drawer == null) {
                        activeDrawers.add(new ActiveDrawer(chipID));
                    } else {
                        //reset timer
                        drawer.timeActivated = System.currentTimeMillis();
                    }
                } else {
                    // A lit chip not in this point is dimmed to half opacity and unchecked only
                    // once its drawer has timed out; a lit chip with no drawer is just unchecked.
                    if ((((Chip) contribChipGroup.getChildAt(j))).isChecked()) {
                        ActiveDrawer drawer = getActiveDrawerFromID(chipID);
                        if (drawer != null) {
                            if (drawer.isTimedOut()) {
                                contribChipGroup.getChildAt(j).setAlpha(0.5f);
                                //noinspection all
                                (((Chip) contribChipGroup.getChildAt(j))).setChecked(false);
                                removeActiveDrawer(chipID);
                            } else {
                                contribChipGroup.getChildAt(j).setAlpha(1);
                                //noinspection all
                                (((Chip) contribChipGroup.getChildAt(j))).setChecked(true);
                            }
                        } else {
                            contribChipGroup.getChildAt(j).setAlpha(1);
                            //noinspection all
                            (((Chip) contribChipGroup.getChildAt(j))).setChecked(false);
                        }
                    }
                }

            }
        }
    }

    /**
     * Clears playing at once on any thread; the rest runs on the UI thread, immediately when
     * already there.
     */
    public void stopPlaying() {
        playing = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                playButton.setChecked(false);
                if (pointsArray != null) {
                    if (playDrawingThread != null && playDrawingThread.isAlive()) {
                        try {
                            // Waits for the replay thread to leave its loop before the point data
                            // and drawers are reset under it.
                            playDrawingThread.join();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    pointsArray.invalidateData();
                    if (activeDrawers != null) {
                        activeDrawers.clear();
                    }
                }
            }
        });
    }


    /**
     * Removes the first drawer with this ID and reports whether one was found; the copy-on-write
     * list allows removal while iterating.
     */
    public boolean removeActiveDrawer(String id) {
        if (activeDrawers != null) {
            for (ActiveDrawer ad : activeDrawers) {
                if (ad.id.equals(id)) {
                    activeDrawers.remove(ad);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first drawer with this ID, or null when none exists or the list was never
     * created.
     */
    public ActiveDrawer getActiveDrawerFromID(String id) {
        if (activeDrawers != null) {
            for (ActiveDrawer ad : activeDrawers) {
                if (ad.id.equals(id)) {
                    return ad;
                }
            }
        }
        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends any replay when the activity leaves the screen.
        stopPlaying();
    }


    /**
     * Tracks when a contributor last drew a point; timeActivated is reset by ChipRunner on each
     * new point.
     */
    class ActiveDrawer {
        String id;
        long timeActivated;

        ActiveDrawer(String id) {
            this.id = id;
            timeActivated = System.currentTimeMillis();
        }

        boolean isTimedOut() {
            // The test is strict, so a drawer activated at 1000 ms is still live at 1400 ms and
            // timed out at 1401 ms.
            return System.currentTimeMillis() - timeActivated > 400;
        }
    }
}
