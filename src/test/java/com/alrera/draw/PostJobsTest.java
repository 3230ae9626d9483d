/*
 * Drives the drawing viewer and the full screen replay through Robolectric against the stub
 * backend. Each test signs a user in, seeds users and posts, opens the feed and walks from a row
 * into the viewer, the report screen, the category picker or the full screen player. It then
 * checks both the widgets and the stored post the helpers read back. Asynchronous results are
 * awaited with waitFor and dialogs are confirmed through the latest shadow dialog. Every screen
 * opened is closed after each test so the next one starts from the home screen afresh.
 */
package com.alrera.draw;

import static com.alrera.draw.ScreenJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrera.draw.ui.MaterialActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import stubs.backend.DrawServer;

/**
 * Jobs 4 and 5: a drawing in the viewer (stars, comments, categories, report, delete) and full
 * screen (replay, contributor chips).
 */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    @After
    public void closeScreens() {
        // Without this, activities from one test stay open and the next test's opened or latest
        // dialog lookups could find them.
        ScreenJobs.closeAll();
    }

    /**
     * Job 4 from the feed: star, comment, delete the comment; the feed reads back the counts.
     */
    @Test
    public void starAndCommentFromFeed() throws Exception {
        String me = "820000000000000000001", pia = "820000000000000000002";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        user(pia, "Pia");
        // The second argument is the same comma-joined form used for the two contributors in the
        // replay test; here only Pia is named.
        Object post = post(pia, pia, pia + ",10,10,-16777216,5");
        MaterialActivity home = home();
        DrawingViewerActivity viewer = openFromFeed(home, pia);
        assertEquals("Pia", ((TextView) viewer.findViewById(R.id.viewer_name)).getText().toString());
        // Mia does not own Pia's post, so the delete action stays hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.viewer_delete_post).getVisibility());

        click(viewer, R.id.viewer_star);
        // The star is first awaited in the post's stored stars set and only then on the count
        // label, so the label must be refreshed from the server's answer.
        waitFor(() -> ((Set<?>) get(post, "stars")).contains(me));
        waitFor(() -> "1".equals(((TextView) viewer.findViewById(R.id.viewer_numstars)).getText().toString()));

        ((EditText) viewer.findViewById(R.id.viewer_comment_input)).setText("Lovely owl");
        click(viewer, R.id.viewer_send_comment);
        LinearLayout comments = viewer.findViewById(R.id.viewer_comments);
        waitFor(() -> comments.getChildCount() == 1 && ((List<?>) get(post, "comments")).size() == 1);
        assertEquals("Mia", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_name)).getText().toString());
        // A long press on the comment opens a confirmation dialog; only its positive button
        // removes the comment from both the list and the post.
        comments.getChildAt(0).performLongClick();
        okLatestDialog();
        waitFor(() -> comments.getChildCount() == 0 && ((List<?>) get(post, "comments")).isEmpty());

        viewer.finish();
        // The feed reads the star and comment counts only after the viewer's result is passed
        // back, so the counts are checked after returnResult.
        returnResult(home, viewer);
        Drawing drawing = home.getStreamFragment().getDrawings().get(findPost(home, pia));
        assertEquals(1, drawing.getNumStars());
        assertTrue(drawing.isStared());
        assertEquals(0, drawing.getNumComments());

        // Without the server a star or an invite reports a failure.
        DrawServer.stop();
        try {
            assertEquals(SharedVars.RESULT_CODE_FAILED, NetTools.starPost((String) call(post, "name"), false, home));
            assertEquals(SharedVars.RESULT_CODE_FAILED, NetTools.invite(1, home, new ArrayList<>(), null));
        } finally {
            DrawServer.start();
        }
    }

    /**
     * A post's owner who blocked you refuses your comment and your follow.
     */
    @Test
    public void blockedUserCannotCommentOrFollow() throws Exception {
        String me = "820000000000000000051", pia = "820000000000000000052";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        ((Set<String>) get(user(pia, "Pia"), "blocked")).add(me);
        Object post = post(pia, null, pia + ",10,10,-16777216,5");
        MaterialActivity home = home();
        DrawingViewerActivity viewer = openFromFeed(home, pia);
        ((EditText) viewer.findViewById(R.id.viewer_comment_input)).setText("Hello");
        click(viewer, R.id.viewer_send_comment);
        waitFor(() -> alerted(viewer.getString(R.string.cant_comment)));
        assertTrue(((List<?>) get(post, "comments")).isEmpty());

        // The follow button is enabled only once the profile has loaded, so the click waits for
        // that; otherwise it would be lost.
        feedRow(home, pia).findViewById(R.id.gal_item_profile_image).performClick();
        ViewProfileActivity profile = opened(home, ViewProfileActivity.class);
        waitFor(() -> profile.findViewById(R.id.profile_follow).isEnabled());
        click(profile, R.id.profile_follow);
        waitFor(() -> alerted(profile.getString(R.string.cant_follow)));
        // Only the cant_follow alert is shown; Mia's following set must not gain Pia.
        assertFalse(ProfileJobsTest.following(me).contains(pia));
    }

    /**
     * A notification about a post opens the viewer through the lobby; the post is reported.
     */
    @Test
    public void openFromNotificationAndReport() throws Exception {
        String me = "820000000000000000011", pia = "820000000000000000012";
        signIn(me, "Mia", MaterialActivity.MENU_ROOMS);
        user(pia, "Pia");
        String name = (String) call(post(pia, null, pia + ",10,10,-16777216,5"), "name");
        MaterialActivity home = home();
        // The push carries the notification type as a string, the post name and the sender's id
        // and name, as a real message event would.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(SharedVars.NOT_TYPE, "" + SharedVars.NOTIFICATION_TYPE_COMMENT).putExtra(SharedVars.NOT_POST, name)
                .putExtra(SharedVars.NOT_UID, pia).putExtra(SharedVars.NOT_UNAME, "Pia");
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);
        ListView drawer = home.notificationDrawer;
        // The drawer is taken to have received the notification once it holds two entries; the
        // click goes to the entry at position 1.
        waitFor(() -> drawer.getAdapter().getCount() == 2);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        DrawingViewerActivity viewer = opened(home, DrawingViewerActivity.class);
        assertEquals("Pia", ((TextView) viewer.findViewById(R.id.viewer_name)).getText().toString());
        // Mia is not the owner, so the set-categories action is hidden in the viewer.
        assertEquals(View.GONE, viewer.findViewById(R.id.viewer_set_categories).getVisibility());

        click(viewer, R.id.viewer_report_post);
        ReportActivity report = opened(viewer, ReportActivity.class);
        report.findViewById(R.id.report_reason_offensive).performClick();
        ProfileJobsTest.sendReport(report);
        returnResult(viewer, report);
        waitFor(() -> ShadowToast.showedToast(viewer.getString(R.string.report_sent)));
        // The stored report line names the reporter, the word post and the post name, each
        // followed by a colon and a space.
        assertTrue(ProfileJobsTest.reports().stream().anyMatch(r -> r.contains(me + ": post " + name + ": ")));
    }

    /**
     * The owner sets the post's categories; a tapped category filters the feed.
     */
    @Test
    public void setCategoriesAndFilterFeed() throws Exception {
        String me = "820000000000000000021";
        // addCategory returns the new category's id, which is then compared against the post's
        // stored categories.
        int owls = (Integer) call(store(), "addCategory", "Owls 82");
        int lakes = (Integer) call(store(), "addCategory", "Lakes 82");
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        Object post = post(me, null, me + ",10,10,-16777216,5");
        ((Set<Integer>) get(post, "categories")).add(owls);
        // Opened without the post's categories, the screen loads them; opened without a post, it
        // closes.
        SetCategoriesActivity direct = Robolectric.buildActivity(SetCategoriesActivity.class, new Intent()
                .putExtra("uid", me).putExtra("pid", (Integer) get(post, "pid")).putExtra("puid", me)).setup().get();
        waitFor(() -> chip(direct.findViewById(R.id.categoriesGroup), "Owls 82") != null);
        assertTrue(chip(direct.findViewById(R.id.categoriesGroup), "Owls 82").isChecked());
        // Started with no extras at all, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(SetCategoriesActivity.class).setup().get().isFinishing());
        MaterialActivity home = home();
        DrawingViewerActivity viewer = openFromFeed(home, me);
        ChipGroup shown = viewer.findViewById(R.id.viewer_categories);
        // The viewer shows one chip per category of the post, so one chip means Owls 82 alone.
        waitFor(() -> shown.getChildCount() == 1);

        click(viewer, R.id.viewer_set_categories);
        SetCategoriesActivity pick = opened(viewer, SetCategoriesActivity.class);
        ChipGroup choices = pick.findViewById(R.id.categoriesGroup);
        waitFor(() -> chip(choices, "Lakes 82") != null);
        assertTrue(chip(choices, "Owls 82").isChecked());
        // Tapping Lakes 82 adds it to the checked set, and the save button sends both; the viewer
        // then shows two chips and the store holds Lakes.
        chip(choices, "Lakes 82").performClick();
        click(pick, R.id.set_cats_btn);
        returnResult(viewer, pick);
        waitFor(() -> shown.getChildCount() == 2);
        assertTrue(((Collection<?>) get(post, "categories")).contains(lakes));

        // Tapping a category chip in the viewer passes a result back, after which home switches
        // its feed to the category stream.
        chip(shown, "Lakes 82").performClick();
        returnResult(home, viewer);
        assertEquals(SharedVars.STREAM_TYPE_CATEGORY, home.getStreamFragment().getStreamType());
        waitFor(() -> findPost(home, me) >= 0);
        for (Drawing drawing : home.getStreamFragment().getDrawings()) {
            // Ads are allowed in the filtered feed; every other drawing's stored post must belong
            // to Lakes 82.
            assertTrue(drawing.isIsanAd() || ((Collection<?>) get(call(store(), "post", drawing.getPostName()), "categories")).contains(lakes));
        }
    }

    /**
     * Deleting your own post closes the viewer and takes the post off the feed.
     */
    @Test
    public void deleteOwnPost() throws Exception {
        String me = "820000000000000000031";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        Object post = post(me, null, me + ",10,10,-16777216,5");
        MaterialActivity home = home();
        DrawingViewerActivity viewer = openFromFeed(home, me);
        click(viewer, R.id.viewer_delete_post);
        // Deleting asks for confirmation first; only after the positive button does the viewer
        // finish and the post leave the store and then the feed.
        okLatestDialog();
        waitFor(viewer::isFinishing);
        assertFalse(((List<?>) get(store(), "posts")).contains(post));
        waitFor(() -> findPost(home, me) == -1);
    }

    /**
     * Job 5: the viewer's picture opens the full screen replay with the post's points; each speed
     * replays them, a contributor's chip lights while their strokes draw, holding it shows only
     * theirs.
     */
    @Test
    public void replayFullScreen() throws Exception {
        String me = "820000000000000000041", pia = "820000000000000000042", bo = "820000000000000000043";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        String[] points = new String[300];
        for (int i = 0; i < points.length; i++) {
            // Points 0 to 149 are Pia's stroke at y 100 and 150 to 299 are Bo's at y 500; x runs i
            // % 150 + 10, so point 0 is at x 10 and point 149 at x 159, and point 150 starts again
            // at x 10.
            points[i] = (i < 150 ? pia + "-999," : bo + "-999,") + (i % 150 + 10) + "," + (i < 150 ? 100 : 500) + ",-16777216,5";
        }
        // Both users are named as contributors, so the full screen gets one chip for each, found
        // below by their user id tags.
        post(pia, pia + "," + bo, points);
        MaterialActivity home = home();
        DrawingViewerActivity viewer = openFromFeed(home, pia);
        click(viewer, R.id.viewer_drawing);
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        FullScreenDrawingViewerActivity full = opened(viewer, FullScreenDrawingViewerActivity.class);
        // pointsArray is static on the full screen activity, so it holds every point of the post
        // as soon as the screen opens.
        assertEquals(points.length, FullScreenDrawingViewerActivity.pointsArray.size());
        ChipGroup contributors = full.findViewById(R.id.full_dv_contrib_cg);
        Chip piaChip = (Chip) contributors.findViewWithTag(pia), boChip = (Chip) contributors.findViewWithTag(bo);

        boolean piaAlone = false;
        for (int speed : new int[]{R.id.fast_chip, R.id.medium_chip, R.id.slow_chip}) {
            ((ChipGroup) full.findViewById(R.id.speed_cg)).check(speed);
            long start = SystemClock.uptimeMillis();
            click(full, R.id.playbutton);
            waitFor(() -> full.playing);
            // The loop idles the main looper while the replay runs and records whether Pia's chip
            // was ever lit with Bo's dark, which can only hold during the first 150 points.
            while (full.playing) {
                idle();
                piaAlone |= piaChip.isChecked() && !boChip.isChecked();
            }
            waitFor(() -> !full.playDrawingThread.isAlive());
            // Each speed has to replay all 300 points, and the drawing thread has to end before
            // the next speed begins.
            assertEquals(points.length, full.pointIndex);
        }
        assertTrue(piaAlone);
        // A chip stays lit while its drawer keeps drawing, and dims once they paused 400 ms.
        full.new ChipRunner(0).run();
        Thread.sleep(450);
        full.new ChipRunner(1).run();
        full.new ChipRunner(150).run();
        assertTrue(piaChip.isChecked() && boChip.isChecked());
        Thread.sleep(450);
        full.new ChipRunner(151).run();
        assertFalse(piaChip.isChecked());
        assertTrue(boChip.isChecked());

        Object whole = ((BitmapDrawable) FullScreenDrawingViewerActivity.photoView.getDrawable()).getBitmap();
        // Holding Bo's chip swaps in a different bitmap showing only his strokes; releasing it
        // must restore the very same full bitmap object, not a redrawn copy.
        boChip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNotSame(whole, ((BitmapDrawable) FullScreenDrawingViewerActivity.photoView.getDrawable()).getBitmap());
        boChip.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        assertSame(whole, ((BitmapDrawable) FullScreenDrawingViewerActivity.photoView.getDrawable()).getBitmap());
    }

    /**
     * Returns false when no dialog has opened yet or the dialog has no message view, so waitFor
     * can poll it safely.
     */
    static boolean alerted(String message) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text != null && message.equals(text.getText().toString());
    }

    static DrawingViewerActivity openFromFeed(MaterialActivity home, String uid) throws Exception {
        // The row's drawing image opens the viewer; the avatar in the same row opens the profile
        // instead.
        feedRow(home, uid).findViewById(R.id.gal_item_drawing).performClick();
        return opened(home, DrawingViewerActivity.class);
    }

    static void okLatestDialog() {
        // The first idle lets the dialog show before its button is looked up, and the second lets
        // the click's work run before the caller checks its effects.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the first chip whose text matches, or null when none does, so callers can wait until
     * chips loaded asynchronously appear; every child is assumed to be a Chip.
     */
    static Chip chip(ChipGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((Chip) group.getChildAt(i)).getText().toString().equals(text)) {
                return (Chip) group.getChildAt(i);
            }
        }
        return null;
    }
}
