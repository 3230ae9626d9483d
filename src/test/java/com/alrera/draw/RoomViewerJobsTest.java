/*
 * Robolectric tests that drive the app's screens against the in-process server. The first test
 * previews and deletes a room from the room list, and the second draws a stroke and publishes it
 * with three new categories. Screens are opened from the Intents their callers started, and
 * results are handed back with returnResult. Clicks and waits use the ScreenJobs helpers, and the
 * server's store is read through reflection with get and call. Asynchronous work is awaited by
 * polling with waitFor, which idles the main looper between checks.
 */
package com.alrera.draw;

import static com.alrera.draw.ScreenJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.draw.ui.MaterialActivity;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Jobs 6 and 7 of RoomViewerActivity: preview (and delete) a room from the room list, publish a
 * drawing from the drawing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomViewerJobsTest {

    /**
     * The home screens opened by home() keep live sockets, so they are closed after each test
     * before the next one signs in.
     */
    @After
    public void closeScreens() {
        ScreenJobs.closeAll();
    }

    /**
     * Job 6: holding a room row previews it; only its owner may delete it (result 434).
     */
    @Test
    public void previewAndDeleteRoom() throws Exception {
        String me = "830000000000000000001", ivo = "830000000000000000002";
        signIn(me, "Mia", MaterialActivity.MENU_ROOMS);
        // A contributor chip is shown for each uid in the points, so the two points added below,
        // one by me and one by ivo, give the two chips checked later.
        Object mine = call(store(), "addRoom", 830001, "Mia's room", me, false, null);
        ((List<String>) get(mine, "points")).add(me + ",100,100,-65536,8");
        ((List<String>) get(mine, "points")).add(ivo + ",200,200,-16776961,8");
        call(store(), "addRoom", 830002, "Ivo's room", ivo, false, null);
        MaterialActivity home = home();
        // Ivo's room is previewed by Mia, who does not own it, so its delete button stays hidden.
        assertEquals(View.GONE, preview(home, 830002).findViewById(R.id.room_viewer_delete).getVisibility());

        RoomViewerActivity viewer = preview(home, 830001);
        assertEquals("Mia's room", ((TextView) viewer.findViewById(R.id.room_viewer_title)).getText().toString());
        assertEquals("0 " + viewer.getString(R.string.users), ((TextView) viewer.findViewById(R.id.room_viewer_users)).getText().toString());
        assertEquals(2, ((ChipGroup) viewer.findViewById(R.id.room_viewer_contrib_group)).getChildCount());
        // The drawing image is set asynchronously, so the test polls until a drawable is present.
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.room_viewer_drawing)).getDrawable() != null);

        click(viewer, R.id.room_viewer_delete);
        PostJobsTest.okLatestDialog();
        returnResult(home, viewer);
        // The room is deleted only once both the server store and the home screen's room list no
        // longer hold 830001.
        waitFor(() -> !((Map<?, ?>) get(store(), "rooms")).containsKey(830001) && home.findRoom(830001) == null);
    }

    /**
     * Job 7: a post drawing is published with up to three new categories; the server answers
     * "Upload Complete", the drawing screen closes and the post tops the feed.
     */
    @Test
    public void publishPostDrawing() throws Exception {
        String me = "830000000000000000011";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        // Every media source gets a MediaInfo, so ShadowMediaPlayer can prepare any sound the
        // drawing screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MaterialActivity home = home();
        click(home, R.id.main_fab);
        MainActivity main = opened(home, MainActivity.class);
        assertEquals(-4600, main.getIntent().getIntExtra("ID", -1));
        // The down, move and up events make one stroke on the static drawing view.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 140);
        touch(MotionEvent.ACTION_UP, 200, 120);

        click(main, R.id.upload_drawing);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        RoomViewerActivity publish = opened(main, RoomViewerActivity.class);
        assertEquals(View.GONE, publish.findViewById(R.id.room_viewer_delete).getVisibility());
        click(publish, R.id.room_viewer_categories);
        SetCategoriesActivity pick = opened(publish, SetCategoriesActivity.class);
        ChipGroup choices = pick.findViewById(R.id.categoriesGroup);
        waitFor(() -> choices.getChildCount() > 0);
        // Each pass clicks the last chip and types a name into the dialog it opens, which adds one
        // new category.
        for (String name : new String[]{"Sunset 83", "Harbor 83", "Fog 83"}) {
            choices.getChildAt(choices.getChildCount() - 1).performClick();
            idle();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(name);
            PostJobsTest.okLatestDialog();
        }
        // A fourth click is refused with a toast that mentions 3, and three chips stay checked.
        choices.getChildAt(choices.getChildCount() - 1).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3"));
        assertEquals(3, choices.getCheckedChipIds().size());
        click(pick, R.id.set_cats_btn);
        returnResult(publish, pick);
        assertEquals(3, ((ChipGroup) publish.findViewById(R.id.room_viewer_categories_group)).getChildCount());

        click(publish, R.id.room_viewer_publish);
        returnResult(main, publish);
        waitFor(main::isFinishing);
        // This keeps the last post by me in the store's list order.
        Object post = null;
        for (Object each : (List<?>) get(store(), "posts")) {
            post = me.equals(get(each, "uid")) ? each : post;
        }
        assertNotNull(post);
        List<Object> names = new ArrayList<>();
        // A post stores category ids, which are mapped to names through the store's categories
        // map.
        for (Object id : (Collection<?>) get(post, "categories")) {
            names.add(((Map<?, ?>) get(store(), "categories")).get(id));
        }
        assertTrue(names.contains("Sunset 83") && names.contains("Harbor 83") && names.contains("Fog 83"));
        MaterialActivity back = home();
        // An index of 0 means Mia's post is the first entry of the feed's drawings.
        waitFor(() -> findPost(back, me) == 0);
    }

    /**
     * Long-pressing the room's row makes the home screen start the viewer, which is then built
     * from that Intent.
     */
    static RoomViewerActivity preview(MaterialActivity home, int rid) throws Exception {
        roomRow(home, rid).performLongClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return opened(home, RoomViewerActivity.class);
    }

    static void touch(int action, float x, float y) {
        // The event uses downTime and eventTime 0 with no meta state, and idling afterwards runs
        // the work the view posted.
        MainActivity.drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /**
     * The search is depth-first, checks the view itself before its children and returns the first
     * match. It returns null when nothing matches, and a leaf view ends the loop at once.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
