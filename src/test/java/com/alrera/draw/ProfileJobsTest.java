/*
 * Drives the profile screens through Robolectric against the stub backend: viewing a profile,
 * following, reporting, blocking, admin blacklisting and deleting, inviting people to a room and
 * searching for a user. Each test seeds users, rooms and posts, signs in, then steps from the home
 * screen into ViewProfileActivity, ReportActivity, InviteActivity, SelectPersonActivity or
 * SearchActivity. Results are handed back with returnResult, and state is checked in the stored
 * user records. The helpers at the end give typed views of those records for this class and
 * PostJobsTest. Stopped servers are always restarted in finally blocks so later tests can reach
 * them.
 */
package com.alrera.draw;

import static com.alrera.draw.ScreenJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.backend.DrawServer;

/**
 * Jobs 1-3 of the profile screens: view a profile, invite its user to a room, search a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @After
    public void closeScreens() {
        ScreenJobs.closeAll();
    }

    /**
     * Job 1: the feed's avatar opens the profile; follow and unfollow, report, block.
     */
    @Test
    public void viewProfileFromFeed() throws Exception {
        String me = "810000000000000000001", otto = "810000000000000000002";
        signIn(me, "Mia", MaterialActivity.MENU_DRAWINGS);
        user(otto, "Otto");
        post(otto, null, otto + ",10,10,-16777216,5");
        MaterialActivity home = home();
        feedRow(home, otto).findViewById(R.id.gal_item_profile_image).performClick();
        ViewProfileActivity profile = opened(home, ViewProfileActivity.class);
        // userId is static on ViewProfileActivity, so it shows which profile the avatar tap
        // opened.
        assertEquals(otto, ViewProfileActivity.userId);
        assertEquals("Otto", ((TextView) profile.findViewById(R.id.view_profile_name)).getText().toString());
        // Mia is not an admin, so the admin row stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_admin_actions).getVisibility());

        Button follow = profile.findViewById(R.id.profile_follow);
        // The button is disabled until the follow state loads and again while a follow request
        // runs, so each click waits for it to be enabled.
        waitFor(follow::isEnabled);
        click(profile, R.id.profile_follow);
        waitFor(() -> follow.isEnabled() && following(me).contains(otto));
        // After following, the same button offers unfollow, and its next click reverses the
        // follow.
        assertEquals(profile.getString(R.string.profile_unfollow), follow.getText().toString());
        // The people sheet's following list is loaded separately, so it is checked on its own, and
        // the server's follower list for Otto must hold Mia too.
        home.followingClicked(null);
        RecyclerView people = home.bottomOnlineSheetDialog.findViewById(R.id.participants_list);
        waitFor(() -> ((PeopleAdapter) people.getAdapter()).getFollowing().contains(otto));
        assertTrue(NetTools.getFollowers(otto).contains(me));
        click(profile, R.id.profile_follow);
        waitFor(() -> follow.isEnabled() && !following(me).contains(otto));

        click(profile, R.id.profile_report);
        ReportActivity report = opened(profile, ReportActivity.class);
        report.findViewById(R.id.report_reason_spam).performClick();
        sendReport(report);
        returnResult(profile, report);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.report_sent)));
        // The stored report line names the reporter, the word user and Otto's id.
        assertTrue(reports().stream().anyMatch(r -> r.contains(me + ": user " + otto + ": ")));

        click(profile, R.id.profile_block);
        // Blocking closes the profile with a result; home then shows a toast built from the name
        // and the has_blocked string.
        returnResult(home, profile);
        waitFor(() -> blocked(me).contains(otto));
        assertTrue(ShadowToast.showedToast("Otto " + home.getString(R.string.has_blocked)));
    }

    /**
     * An admin deletes a profile and blacklists it with a reason; the feed loses its posts.
     */
    @Test
    public void adminBlacklistsAndDeletesProfile() throws Exception {
        String admin = Properties.ADMIN_IDS[1], spammer = "810000000000000000003";
        set(user(admin), "auth5", null);
        signIn(admin, "Ada", MaterialActivity.MENU_DRAWINGS);
        user(spammer, "Spam");
        post(spammer, null, spammer + ",10,10,-16777216,5");
        MaterialActivity home = home();
        feedRow(home, spammer).findViewById(R.id.gal_item_profile_image).performClick();
        ViewProfileActivity profile = opened(home, ViewProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_admin_actions).getVisibility());

        click(profile, R.id.profile_blacklist);
        ReportActivity reason = opened(profile, ReportActivity.class);
        // The blacklist reuses ReportActivity, titled with blacklist_reason, so its reason is
        // picked and sent like a report.
        assertEquals(profile.getString(R.string.blacklist_reason), reason.getTitle().toString());
        reason.findViewById(R.id.report_reason_harassment).performClick();
        sendReport(reason);
        returnResult(profile, reason);
        waitFor(() -> ShadowToast.showedToast(profile.getString(R.string.blacklisted)));
        assertTrue(((Set<?>) get(store(), "blacklist")).contains(spammer));

        click(profile, R.id.profile_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(home, profile);
        waitFor(() -> findPost(home, spammer) == -1);
        assertFalse(((Map<?, ?>) get(store(), "users")).containsKey(spammer));
    }

    /**
     * Job 2: a room's host chip opens the profile, whose invite opens InviteActivity; people come
     * from SelectPersonActivity, more than four are refused, the protected room asks its password,
     * and the invitee gets the invite pushed.
     */
    @Test
    public void inviteFromProfile() throws Exception {
        String me = "810000000000000000011", otto = "810000000000000000012";
        String[] friends = {"810000000000000000013", "810000000000000000014", "810000000000000000015", "810000000000000000016"};
        signIn(me, "Mia", MaterialActivity.MENU_ROOMS);
        user(otto, "Otto");
        call(store(), "addRoom", 810012, "Otto's room", otto, false, null);
        // Mia's room 810011 has the password secret, which the invite flow must ask for and pass
        // on.
        call(store(), "addRoom", 810011, "My room", me, false, "secret");
        for (String friend : friends) {
            // Mia follows all four friends, so the following list in SelectPersonActivity shows
            // exactly four people.
            following(me).add((String) get(user(friend, "Friend"), "uid"));
        }
        MaterialActivity home = home();
        roomRow(home, 810012).findViewById(R.id.userHostingChip).performClick();
        ViewProfileActivity profile = opened(home, ViewProfileActivity.class);
        click(profile, R.id.profile_invite);
        returnResult(home, profile);
        // Home starts InviteActivity only after the profile's result is handled, so the looper is
        // run 500 ms ahead before looking it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        InviteActivity invite = opened(home, InviteActivity.class);

        ChipGroup rooms = invite.findViewById(R.id.roomsGroup);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            // Each room chip carries its Room as tag, so Mia's protected room is picked by its id.
            if (((Room) rooms.getChildAt(i).getTag()).getId() == 810011) {
                rooms.getChildAt(i).performClick();
            }
        }
        ChipGroup people = invite.findViewById(R.id.peopleGroup);
        for (String friend : friends) {
            // The last chip of the people group opens SelectPersonActivity, and each round adds
            // one friend from the following list.
            people.getChildAt(people.getChildCount() - 1).performClick();
            SelectPersonActivity select = opened(invite, SelectPersonActivity.class);
            select.followingClicked(null);
            ListView list = select.findViewById(R.id.participants_list);
            waitFor(() -> list.getAdapter().getCount() == friends.length);
            for (int i = 0; i < friends.length; i++) {
                ProfileChipView chip = (ProfileChipView) list.getAdapter().getView(i, null, list);
                if (chip.getUserID().equals(friend)) {
                    chip.performClick();
                }
            }
            returnResult(invite, select);
        }
        invite.sendButtonClicked(null);
        // With this many people the send is refused with invite_limit, and the screen stays open.
        assertTrue(ShadowToast.showedToast(invite.getString(R.string.invite_limit)));
        assertFalse(invite.isFinishing());
        ((ProfileChipView) people.getChildAt(4)).performCloseIconClick();
        invite.sendButtonClicked(null);
        // The protected room makes send ask for its password; secret passes, and home then shows
        // invited_sent.
        android.app.AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.enter_password)).setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(home, invite);
        assertTrue(ShadowToast.showedToast(home.getString(R.string.invited_sent)));

        waitFor(() -> pushes(friends[0]).size() == 1);
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Each stored push is a map of strings, copied into intent extras so NotificationService
        // sees it as a real message event.
        for (Map.Entry<String, String> entry : pushes(friends[0]).get(0).entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);
        // The local notification keeps the room id, its password and the inviting user's id.
        Notification got = NotificationService.getLocalNotifications(home).get(0);
        assertEquals(810011, got.getRid());
        assertEquals("secret", got.getPassword());
        assertEquals(me, got.getUserid());
        assertTrue(pushes(friends[3]).isEmpty());

        // A person whose name comes back empty gets a chip without a name.
        user("810000000000000000017", "");
        ProfileChipView unnamed = new ProfileChipView(home);
        unnamed.setText("?");
        unnamed.setProfileID("810000000000000000017", home);
        ContributorTextView contributor = new ContributorTextView(home);
        contributor.setText("?");
        contributor.setTextFromUID("810000000000000000017", home);
        waitFor(() -> unnamed.getText().length() == 0 && contributor.getText().length() == 0);
        // With no room to invite to, sending does nothing.
        DrawServer.stop();
        try {
            InviteActivity roomless = Robolectric.buildActivity(InviteActivity.class, new Intent().putExtra("uid", otto)).setup().get();
            waitFor(() -> roomless.findViewById(R.id.roomspinner).getVisibility() == View.GONE);
            roomless.sendButtonClicked(null);
            assertFalse(roomless.isFinishing());
        } finally {
            DrawServer.start();
        }
    }

    /**
     * The invitee taps the pushed invite: the room's password prompt offers the invite's password,
     * and the server lets them in.
     */
    @Test
    public void inviteeJoinsWithInvitePassword() throws Exception {
        String me = "810000000000000000031", ann = "810000000000000000032";
        call(store(), "addRoom", 810031, "Ann's room", ann, false, "hush");
        // Ann invites Mia to her protected room with its password through the store, which gives
        // Mia a stored push.
        call(store(), "invite", ann, 810031, new JSONArray().put(me), "hush");
        signIn(me, "Mia", MaterialActivity.MENU_ROOMS);
        MaterialActivity home = home();
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (Map.Entry<String, String> entry : pushes(me).get(0).entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 1);
        ListView drawer = home.notificationDrawer;
        waitFor(() -> drawer.getAdapter().getCount() == 2);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        android.app.AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        // The password prompt is prefilled with the password the invite carried.
        assertEquals("hush", ((EditText) password.findViewById(R.id.enter_password)).getText().toString());
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent room = shadowOf(home).getNextStartedActivity();
        // Confirming starts MainActivity with the room id under ID and the password under pw.
        assertEquals(MainActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(810031, room.getIntExtra("ID", -1));
        assertEquals("hush", room.getStringExtra("pw"));
    }

    /**
     * Job 3: the people sheet's search finds a profile by name; its result opens that profile.
     */
    @Test
    public void searchProfileFromPeopleSheet() throws Exception {
        String me = "810000000000000000021", zelda = "810000000000000000022";
        signIn(me, "Mia", MaterialActivity.MENU_ROOMS);
        user(zelda, "Zelda Quillfeather");
        MaterialActivity home = home();
        home.bottomOnlineSheetDialog.findViewById(R.id.search_users).performClick();
        SearchActivity search = opened(home, SearchActivity.class);
        ((EditText) search.findViewById(R.id.search_input)).setText("quillfeather");
        click(search, R.id.search_button);
        ListView results = search.findViewById(R.id.search_results);
        waitFor(() -> results.getAdapter().getCount() == 1);
        SimplePerson found = (SimplePerson) results.getAdapter().getItem(0);
        // Adding the found person once more must not add a second row.
        SearchActivity.addPerson(found);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        returnResult(home, search);
        // The result's tap returns to home, which then starts ViewProfileActivity with userid and
        // username extras.
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(zelda, profile.getStringExtra("userid"));
        assertEquals("Zelda Quillfeather", profile.getStringExtra("username"));
    }

    static void sendReport(ReportActivity report) {
        // The send button is taken as the last child of the form holding the reason group; idling
        // afterwards lets the send finish.
        ViewGroup form = (ViewGroup) report.findViewById(R.id.reasonGroup).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static Set<String> following(String uid) throws Exception {
        return (Set<String>) get(user(uid), "following");
    }

    @SuppressWarnings("unchecked")
    static Set<String> blocked(String uid) throws Exception {
        return (Set<String>) get(user(uid), "blocked");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> pushes(String uid) throws Exception {
        return (List<Map<String, String>>) get(user(uid), "pushes");
    }

    @SuppressWarnings("unchecked")
    static List<String> reports() throws Exception {
        return (List<String>) get(store(), "reports");
    }
}
