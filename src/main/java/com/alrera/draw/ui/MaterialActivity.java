/*
 * Main screen of the app: a two-page pager (drawing stream and room list) under a bottom app bar
 * with a floating action button, plus a notification drawer and a bottom sheet listing people. It
 * keeps one websocket connection to the server. initWebSocket opens it, and onStart, refreshRooms,
 * refreshStream and the retry paths reopen it. Binary frames carry JSON objects dispatched on
 * their "what" field, while text frames carry short command words. Socket callbacks run off the
 * main thread and hand view work to runOnUiThread. Starting a room sets requestClosed, closes the
 * socket so no failure dialog appears, and launches MainActivity.
 */
package com.alrera.draw.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velvivel.motionloader.MotionProgressLoaderView;
import com.alrera.draw.ActivityIDs;
import com.alrera.draw.Category;
import com.alrera.draw.Comments;
import com.alrera.draw.DrawView;
import com.alrera.draw.Drawing;
import com.alrera.draw.DrawingViewerActivity;
import com.alrera.draw.InviteActivity;
import com.alrera.draw.JSONParser;
import com.alrera.draw.JsonMessenger;
import com.alrera.draw.LoginActivity;
import com.alrera.draw.MainActivity;
import com.alrera.draw.MyBilling;
import com.alrera.draw.MyWebSocketClient;
import com.alrera.draw.NetTools;
import com.alrera.draw.Notification;
import com.alrera.draw.NotificationService;
import com.alrera.draw.NotificationSwipeAdapter;
import com.alrera.draw.OpenDrawingActivity;
import com.alrera.draw.PeopleAdapter;
import com.alrera.draw.Properties;
import com.alrera.draw.R;
import com.alrera.draw.Room;
import com.alrera.draw.RoomPreview;
import com.alrera.draw.RoomViewerActivity;
import com.alrera.draw.SearchActivity;
import com.alrera.draw.SetCategoriesActivity;
import com.alrera.draw.SharedVars;
import com.alrera.draw.SimplePerson;
import com.alrera.draw.StarersActivity;
import com.alrera.draw.Tools;
import com.alrera.draw.ViewProfileActivity;
import com.alrera.draw.ui.adapter.ScreenSlidePagerAdapter;
import com.alrera.draw.ui.fragments.Stream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jboss.UniversialMenuObject;
import jboss.UniversialServerObject;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialActivity extends AppCompatActivity {

    /**
     * Endpoint opened with a Draft_6455 client in initWebSocket. When Tools.getSSLcontext yields a
     * context, an SSL socket from its factory is installed before connect.
     */
    final static String WEBSOCKET = "wss://sketch-server.example:8443/drawroomconnectorendpointv1";
    /**
     * Page indices serve both as ViewPager2 positions and as the value persisted under the
     * "menutab" preference. Only MENU_DRAWINGS and MENU_ROOMS have branches in this class's switch
     * statements.
     */
    public static final int MENU_DRAWINGS = 0;
    public static final int MENU_ROOMS = 1;
    static final int MENU_PEOPLE = 2;
    /**
     * Floating action button modes, stored in fabMode. On the stream page, DRAW starts or opens a
     * drawing; any other value makes the button scroll the stream back to the top.
     */
    public static final short FAB_MODE_DRAW = 1;
    public static final short FAB_MODE_SCROLL_UP = 5;
    /**
     * Request codes passed to startActivityForResult and routed in onActivityResult. The drawing
     * viewer uses ActivityIDs.ACTIVITY_VIEW_DRAWING_REQUEST.
     */
    public static final int REQUEST_INVITE = 26;
    public static final int REQUEST_VIEW_PROFILE = 24;
    final int REQUEST_SELECT_CATEGORY = 222;
    final int REQUEST_OPEN_DRAWING = 22;
    final int REQUEST_PREVIEW_ROOM = 23;
    final int REQUEST_SELECT_SEARCHED_PROFILE = 787;

    /**
     * Replaced by every initWebSocket call, and null until the first one. Callers test isOpen or
     * isConnecting before reusing it.
     */
    public MyWebSocketClient webSocketClient;
    /**
     * Filled both by the HTTP fetch in refreshRooms, which replaces the list object, and by binary
     * message type 9, which clears it and refills it in place. findRoom searches it.
     */
    public ArrayList<Room> rooms;
    /**
     * People currently online, shown by peopleAdapter in mode 0. refreshPeople clears it, and
     * binary message type 4 adds to it one person at a time.
     */
    public ArrayList<SimplePerson> people;
    public BottomSheetDialog bottomOnlineSheetDialog;
    public DrawerLayout notificationDrawerLayout;
    public ListView notificationDrawer;
    /**
     * Static, so it outlives this instance. onCreate replaces it with the locally saved list. The
     * broadcast receiver inserts at index 0 so the newest entry comes first, and the drawer click
     * handler indexes it with the header offset removed.
     */
    public static ArrayList<Notification> notifications;
    public SharedPreferences pref;
    /**
     * Assigned in onCreate before the receiver is registered, so the receiver and the socket
     * callbacks always find it set.
     */
    public MaterialActivity activity;
    /**
     * Loaded from preferences in onCreate; a null value in any of userID, userName or auth sends
     * the user to login. Public static so other classes can read the signed-in user.
     */
    public static String userName;
    public static String userID;
    public static String auth;
    public static String avatarURL;
    /**
     * Searched by the one-argument findPerson, which returns the first entry with a matching user
     * id.
     */
    public static ArrayList<SimplePerson> drawingsPeople = new ArrayList<>(); // a static place to hold profiles
    /**
     * Created in the constructor, registered for the "FBR-NOT" action at the end of onCreate, and
     * unregistered in onDestroy.
     */
    public BroadcastReceiver newNotificationReciever;

    ScreenSlidePagerAdapter viewPagerAdapter;
    TabLayout tabLayout;
    ViewPager2 viewPager;
    BottomSheetBehavior bottomOnlineSheetBehavior;
    /**
     * Current FAB mode, set through setFabMode and read by the FAB click listener.
     */
    short fabMode;
    BottomAppBar bottomAppBar;
    NotificationSwipeAdapter notificationSwipeAdapter;
    PeopleAdapter peopleAdapter;
    TextView usersAdapterTitleView;
    FloatingActionButton floatingActionButton;
    /**
     * Index of the page in view, restored from the "menutab" preference and saved again whenever
     * the pager settles on a page.
     */
    int menuTab;
    Dialog newRoomDialog;
    /**
     * Set by onStop and cleared by onStart. The onClose handler checks it so the connection-failed
     * dialog is not raised while the screen is in the background.
     */
    boolean activityStopped;
    /**
     * Set by both startRoom methods just before they close the socket, so the close they cause
     * does not count as a failure in onClose; cleared when initWebSocket opens the next one.
     */
    boolean requestClosed;
    /**
     * Most recent connection-failed dialog. Each connectionFailed call replaces it, and
     * hideFailedDialog and onStart dismiss it.
     */
    Dialog failedDialog;
    InputMethodManager imm;
    MotionProgressLoaderView loaderView;
    Draft draft;
    RelativeLayout goOnlineHolder;
    /**
     * Room waiting for a server answer: a permission reply (message type 17, permtype 0) or a
     * password reply ("correct"). It is set by prePreStartRoom and by preStartRoom for protected
     * rooms.
     */
    Room pendingRoom;

    /**
     * Native ads collected by initAds; up to five are requested. getAds hands out this same list
     * object.
     */
    private ArrayList<NativeAd> ads = new ArrayList<>();
    /**
     * Initialised only for a signed-in user in onCreate, and used by removeAdClicked to start a
     * purchase.
     */
    MyBilling billing = new MyBilling();

    /**
     * Id to identify a notification permission request.
     */
    final int PERMISSION_REQUEST_CODE = 555;

    /**
     * Handles only the notification permission request; other request codes return after the super
     * call. An empty grantResults array, which a cancelled request produces, falls into the denied
     * branch and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted.
            Log.d("drawz", "result granted");
        } else {
            Log.d("drawz", "result not granted");
            Toast.makeText(this, "You have denied notification permission. Enable permission from" +
                    "System Settings/Apps/Draw With Me/Permissions", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the notification receiver here rather than in onCreate. It is registered without a
     * handler, so onReceive runs on the main thread and the runOnUiThread calls inside run their
     * work right away.
     */
    public MaterialActivity() {
        newNotificationReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                // Broadcasts on this action must carry a Serializable or Parcelable "notification"
                // extra, because getExtras() is dereferenced without a null check.
                final Notification notification = (Notification) intent.getExtras().get("notification");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("draw", "Recieved not broadcast");
                        // The list is created lazily in case it was never loaded, then the entry
                        // is prepended and the adapter and options menu are refreshed.
                        if (notifications == null) {
                            notifications = new ArrayList<Notification>();
                        }
                        notifications.add(0, notification);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notificationSwipeAdapter.notifyDataSetChanged();
                                MaterialActivity.this.supportInvalidateOptionsMenu();
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Runs the startup sequence: theme and layout, the notification permission check, the login
     * check, view wiring, adapters and socket, then receiver registration. The order matters
     * because several later steps read views and fields set by earlier ones.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("draw4", "onCreate");
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before any view is inflated, so this check comes ahead of
        // setContentView and super.onCreate.
        if (pref.getBoolean("dark_mode", false)) {
            setTheme(R.style.AppBaseThemeDark);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            setTheme(R.style.AppBaseTheme);
        }

        // Content is inflated only when the pager view is not already present in the window.
        if (findViewById(R.id.pages) != null) {
            Log.d("draw4", "layout found");
        } else {
            Log.d("draw4", "layout not found");
            setContentView(R.layout.material_component_activity);
        }

        super.onCreate(savedInstanceState);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // POST_NOTIFICATIONS is a runtime permission from API 33. The three branches handle an
        // existing grant, showing a rationale dialog first, and asking directly. The answer
        // reaches onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.d("drawz", "check permissions 33");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                Log.d("drawz", "granted");
            } else if (shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain why the permission is needed before asking for it.
                Log.d("drawz", "popup");

                new AlertDialog.Builder(this)
                        .setTitle("Enable Notifications Permissions")
                        .setIcon(R.drawable.ic_notifications)
                        .setMessage("Enable notifications permission so you can receive invites and " +
                                "and other updates from the community and friends. Notification settings can be found in the " +
                                "settings activity")
                        .setPositiveButton("I'm in!", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                        PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton("Skip and I will enable manually when needed", new AlertDialog.OnClickListener() {
                            // Skipping only dismisses the dialog; no request is made, so the
                            // system will not prompt again until a later launch reaches this
                            // check.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // You can directly ask for the permission.
                Log.d("drawz", "direct permission");

                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQUEST_CODE);
            }
        }

        //init vars
        activity = this;
        // Resets per-instance state. menuTab falls back to the rooms page when no tab has been
        // saved yet.
        this.fabMode = FAB_MODE_DRAW;
        rooms = new ArrayList<>();
        people = new ArrayList<>();
        peopleAdapter = new PeopleAdapter(people, this);
        this.menuTab = pref.getInt("menutab", MENU_ROOMS);

        userID = Properties.getUserID(pref);
        userName = Properties.getUserName(pref);
        auth = pref.getString("auth", null);
        avatarURL = pref.getString("avatarurl", null);
        // Any missing credential ends in goToLogin, which finishes this activity. onCreate still
        // runs to the end, wiring views for a screen that is closing. Billing and Firebase start
        // only for a signed-in user.
        if (userID == null || userName == null || auth == null) {
            goToLogin();
        } else {
            billing.init(this);
            Tools.enableFirebase(this);
        }
        // Ads are requested whether or not the user is signed in.
        initAds();
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        floatingActionButton = findViewById(R.id.main_fab);
        tabLayout = findViewById(R.id.page_tabs);
        viewPager = findViewById(R.id.pages);
        goOnlineHolder = findViewById(R.id.go_online_holder);

        // The bottom bar serves as the support action bar, so supportInvalidateOptionsMenu calls
        // rebuild its menu.
        setSupportActionBar(bottomAppBar);
        bottomAppBar.setNavigationIcon(R.drawable.ic_menu);
        // Hiding and then showing makes the sheet's OnShowListener fire on every tap, so each
        // press expands the sheet and refreshes the people list. Any exception from the dialog is
        // caught and printed.
        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bottomOnlineSheetDialog.hide();
                    bottomOnlineSheetDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A limit of 5 keeps both pages attached, so page fragments keep their state when the user
        // swipes between them.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(menuTab);
        // Acts only once a swipe settles (SCROLL_STATE_IDLE). The settled page is compared with
        // the previous menuTab before that value is overwritten. Example: on rooms (1), swiping to
        // the stream gives current 0 != 1, so the stream branch centres the FAB, fetches more if
        // the stream asks for it, and shows the pencil icon and header.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    boolean IsDifferentPage = viewPager.getCurrentItem() != menuTab;
                    menuTab = viewPager.getCurrentItem();
                    pref.edit().putInt("menutab", menuTab).apply();
                    switch (menuTab) {
                        case MENU_DRAWINGS: {
                            if (IsDifferentPage) {
                                bottomAppBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_CENTER);
                                if (getStreamFragment().shouldGetMoreItems()) {
                                    getStreamFragment().webGetStream(activity);
                                }
                                floatingActionButton.setVisibility(View.VISIBLE);
                                floatingActionButton.setImageResource(R.drawable.ic_editor_mode_edit);
                                getStreamFragment().showHeader();
                            }
                            break;
                        }
                        // On the rooms page the bar is forced visible, the FAB moves to the end
                        // with a plus icon, and a non-forced room refresh runs; the stream header
                        // is hidden.
                        case MENU_ROOMS: {
                            if (IsDifferentPage) {
                                Log.d("draw", "ISDifferentPage=" + IsDifferentPage);
                                bottomAppBar.performShow();
                                bottomAppBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END);
                                refreshRooms(false);
                                floatingActionButton.setVisibility(View.VISIBLE);
                                floatingActionButton.setImageResource(R.drawable.ic_content_add_large);
                                getStreamFragment().hideHeader();
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

            }
        });

        // FAB behaviour depends on the page: on the stream it starts or opens a drawing, or
        // scrolls to top; on rooms it opens the create-room dialog.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (menuTab) {
                    case MENU_DRAWINGS:
                        if (fabMode == FAB_MODE_DRAW) {
                            // If saved drawings exist, a bottom sheet offers to open one or start
                            // fresh. Otherwise a blank drawing room with the same draw-mode id
                            // starts at once.
                            if (OpenDrawingActivity.getImageFiles(activity).size() > 0) {
                                showNewDrawingDialog();
                            } else {
                                Room newRoom = new Room();
                                newRoom.setId(UniversialMenuObject.ROOM_ID_POST); // draw mode
                                startRoom(newRoom);
                            }

                        } else {
                            // Scroll mode returns the stream to its first item and brings back the
                            // category header.
                            getStreamFragment().scrollToTop();
                            if (viewPager != null) {
                                if (getStreamFragment() != null) {
                                    getStreamFragment().showHeader();
                                }
                            }
                        }
                        break;
                    case MENU_ROOMS:
                        showAddRoomDialog();
                        break;
                }
            }
        });

        notificationSwipeAdapter = new NotificationSwipeAdapter(this);
        // load the locally saved notifications
        notifications = NotificationService.getLocalNotifications(this);

        notificationDrawer = findViewById(R.id.notification_drawer);
        notificationDrawer.setAdapter(notificationSwipeAdapter);
        // The header view takes ListView position 0, so every notification row sits one position
        // higher than its index in notifications.
        notificationDrawer.addHeaderView(View.inflate(this, R.layout.notifications_header, null));

        // A tap on the clear-all view empties and saves the list. Any other tap converts the row
        // position to a list index; for example, the first notification at position 1 becomes
        // index 0. That row is handled only while the socket is open; otherwise the tap does
        // nothing and the entry stays.
        notificationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("draw", "onItemClick");
                if (view.getId() == R.id.clear_all_notifications) {
                    if (notifications == null) notifications = new ArrayList<>();
                    notifications.clear();
                    notificationSwipeAdapter.notifyDataSetChanged();
                    NotificationService.saveNotifications(notifications, activity);
                } else {
                    position -= 1;
                    if (webSocketClient.isOpen()) {
                        // Type 5 builds a room from the notification's room id, treated as
                        // password protected when the notification carries a password, which the
                        // prompt of preStartRoom then offers.
                        if (notifications.get(position).getType() == SharedVars.NOTIFICATION_TYPE_INVITE) {
                            Room newRoom = new Room();
                            newRoom.setId(notifications.get(position).getRid());
                            newRoom.setPasswordProtected(!(notifications.get(position).getPassword() == null));
                            newRoom.setPassword(notifications.get(position).getPassword());
                            preStartRoom(newRoom);
                        } else if (notifications.get(position).getPostName() != null) {
                            showLoader();
                            webSocketClient.send("openDrawing:" + notifications.get(position).getPostName());
                        } else if (notifications.get(position).getUserid() != null) {
                            Intent intent = new Intent(MaterialActivity.this, ViewProfileActivity.class);
                            intent.putExtra("username", notifications.get(position).getUserName());
                            intent.putExtra("userid", notifications.get(position).getUserid());
                            intent.putExtra("imageurl", notifications.get(position).getImageURL());
                            startActivityForResult(intent, REQUEST_VIEW_PROFILE);
                        }
                        // The entry is removed, saved and the menu refreshed after handling,
                        // including when none of the three branches matched.
                        notifications.remove(position);
                        NotificationService.saveNotifications(notifications, MaterialActivity.this);
                        notificationSwipeAdapter.notifyDataSetChanged();
                        MaterialActivity.this.supportInvalidateOptionsMenu();
                    }
                }
            }
        });
        // The drawer list must be a direct child of the DrawerLayout for this cast to hold.
        notificationDrawerLayout = (DrawerLayout) notificationDrawer.getParent();
        // A launch with the boolean extra "notification" set opens the drawer straight away.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notification")) {
            notificationDrawerLayout.openDrawer(notificationDrawer);
        }
        // Opening or closing the drawer rebuilds the bottom bar's options menu.
        notificationDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                MaterialActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                MaterialActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // A pager that already has an adapter keeps it. Only a newly created adapter triggers
        // setupViewPager and the first socket connection; onStart reconnects in the other case.
        if (viewPager.getAdapter() != null) {
            viewPagerAdapter = ((ScreenSlidePagerAdapter) viewPager.getAdapter());
        }
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new ScreenSlidePagerAdapter(this);
            setupViewPager();
            initWebSocket();
        }
        // Must run after peopleAdapter exists, since the sheet's list is bound to it.
        initOnlineSheet();
        ContextCompat.registerReceiver(this, newNotificationReciever, new IntentFilter("FBR-NOT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Marks the screen as stopped so a socket close while in the background does not raise the
     * failure dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        activityStopped = true;
        Log.d("ttk", "onStop");
    }

    /**
     * Unregisters the receiver that onCreate registered; calling unregisterReceiver for a receiver
     * that was never registered would throw.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ttk", "onDestroy");
        unregisterReceiver(newNotificationReciever);
        closeWebSocket();
        hideLoader();
    }

    /**
     * Clears any loader, then reconnects when there is no client or the client is neither open nor
     * connecting. A stale failure dialog is dismissed first so it does not sit above the new
     * attempt.
     */
    @Override
    protected void onStart() {
        super.onStart();
        activityStopped = false;
        Log.d("draw4", "frags: " + getSupportFragmentManager().getFragments() + " F ");
        Log.d("draw4", "onStart");
        hideLoader();
        if (webSocketClient == null ||
                !(webSocketClient.isOpen() || webSocketClient.isConnecting())) {
            if (failedDialog != null) {
                if (failedDialog.isShowing()) {
                    failedDialog.dismiss();
                }
            }
            initWebSocket();
        }
    }

    public int getPageSelected() {
        return this.menuTab;
    }

    /**
     * clearCategory returns true when it dropped an active category filter; the back press is then
     * consumed and the activity stays.
     */
    @Override
    public void onBackPressed() {
        Log.d("cc", "onBackPressed");
        if (!getStreamFragment().clearCategory()) {
            Log.d("cc", "goback");
            super.onBackPressed();
        } else {
            Log.d("cc", "dontgoback");
        }
    }

    /**
     * Stores the mode and swaps the FAB icon. A value other than the two constants is stored but
     * leaves the icon unchanged.
     */
    public void setFabMode(short mode) {
        this.fabMode = mode;
        switch (mode) {
            case FAB_MODE_DRAW: {
                floatingActionButton.setImageResource(R.drawable.ic_editor_mode_edit);
                break;
            }
            case FAB_MODE_SCROLL_UP: {
                floatingActionButton.setImageResource(R.drawable.ic_hardware_keyboard_arrow_up);
                break;
            }
        }
    }

    /**
     * Delegates to the pager adapter, so it needs viewPagerAdapter to be set in onCreate first.
     */
    public Stream getStreamFragment() {
        return viewPagerAdapter.getStreamFragment(this);
    }

    /**
     * Shows the loader, builds a fresh client whose callbacks run on the socket thread, installs
     * an SSL socket when one is available, and connects. onOpen or onClose reports the outcome.
     * Any earlier failure dialog is dismissed at the end.
     */
    public void initWebSocket() {
        Log.d("draw", "initWebSocket() called");
        requestClosed = false;
        showLoader();
        draft = new Draft_6455();
        try {
            webSocketClient = new MyWebSocketClient(new URI(WEBSOCKET), draft) {

                // Binary frames hold one JSON object each, whose integer "what" selects the
                // handler. A frame that fails to parse yields null and is ignored, and an unknown
                // "what" falls to the default case.
                @Override
                public void onMessage(final ByteBuffer bytes) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoader();
                        }
                    });
                    Log.d("draw", "bytesRecieved");
                    super.onMessage(bytes);
                    JSONObject menuObject = getJsonObject(bytes);
                    if (menuObject != null) {
                        try {

                            Log.d("draw", "MenuObject is not null with Type " + menuObject.getInt("what"));
                            switch (menuObject.getInt("what")) {
                                case SharedVars.WHAT_ROOMS: {
                                    if (menuObject.has("rooms")) {
                                        Log.d("draw", "hasRooms");
                                        // runOnUiThread takes the Thread only as a Runnable; its
                                        // run executes on the main thread and no new thread is
                                        // started. The same pattern recurs below.
                                        activity.runOnUiThread(new Thread(new Runnable() {
                                            public void run() {
                                                // Type 9 rebuilds rooms from the "rooms" array. Keys
                                                // absent from an entry leave the Room defaults. The
                                                // list is sorted and the room page notified after
                                                // every entry, and a malformed entry stops parsing
                                                // with the earlier rooms kept.
                                                rooms.clear();
                                                viewPagerAdapter.getRoomFragment(MaterialActivity.this).notifyDataSetChanged();
                                                try {
                                                    JSONArray roomsObject = menuObject.getJSONArray("rooms");
                                                    Log.d("draw5", "Room Arr len" + roomsObject.length());
                                                    for (int i = 0; i < roomsObject.length(); i++) {
                                                        JSONObject roomObject = roomsObject.getJSONObject(i);
                                                        Room tempRoom = new Room();
                                                        if (roomObject.has("rid")) {
                                                            tempRoom.setId(roomObject.getInt("rid"));
                                                        }
                                                        if (roomObject.has("rname")) {
                                                            tempRoom.setName(roomObject.getString("rname"));
                                                        }
                                                        if (roomObject.has("nusers")) {
                                                            tempRoom.setNumUsers(roomObject.getInt("nusers"));
                                                        }
                                                        if (roomObject.has("haspswd")) {
                                                            tempRoom.setPasswordProtected(roomObject.getBoolean("haspswd"));
                                                        }
                                                        if (roomObject.has("time")) {
                                                            tempRoom.setTimeModified(roomObject.getString("time"));
                                                        }
                                                        if (roomObject.has("uid")) {
                                                            tempRoom.setOwnerUserID(roomObject.getString("uid"));
                                                        }
                                                        Log.d("draw5", "added room");
                                                        rooms.add(tempRoom);
                                                        Tools.sortRooms(rooms);
                                                        viewPagerAdapter.getRoomFragment(MaterialActivity.this).notifyDataSetChanged();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }));
                                    }
                                    break;
                                }
                                // Type 1 carries comment data for the drawing viewer. "coms"
                                // entries need time, uid and com, and "ppl" entries need uname and
                                // uid. If parsing throws partway, whatever was filled is still
                                // handed to DrawingViewerActivity.
                                case SharedVars.WHAT_COMMENTS: {

                                    activity.runOnUiThread(new Thread(new Runnable() {
                                        public void run() {
                                            Comments comments = new Comments();
                                            try {
                                                if (menuObject.has("time")) {
                                                    comments.setTime(menuObject.getString("time"));
                                                }
                                                if (menuObject.has("uid")) {
                                                    comments.setUserId(menuObject.getString("uid"));
                                                }
                                                if (menuObject.has("coms")) {
                                                    ArrayList<Comments.Comment> comList = new ArrayList<Comments.Comment>();
                                                    JSONArray jarray = menuObject.getJSONArray("coms");
                                                    for (int i = 0; i < jarray.length(); i++) {
                                                        // Comment is an inner class, so it needs an
                                                        // enclosing Comments instance; a new throwaway
                                                        // instance is used as the outer object.
                                                        Comments.Comment comment = new Comments().new Comment();
                                                        JSONObject comObject = jarray.getJSONObject(i);
                                                        comment.setTime(comObject.getString("time"));
                                                        comment.setUserId(comObject.getString("uid"));
                                                        comment.setComment(comObject.getString("com"));
                                                        comList.add(comment);
                                                    }
                                                    comments.setComments(comList);
                                                }
                                                if (menuObject.has("ppl")) {
                                                    ArrayList<SimplePerson> peopleList = new ArrayList<>();
                                                    JSONArray jarray = menuObject.getJSONArray("ppl");
                                                    for (int i = 0; i < jarray.length(); i++) {
                                                        SimplePerson person = new SimplePerson();
                                                        JSONObject comObject = jarray.getJSONObject(i);
                                                        person.setName(comObject.getString("uname"));
                                                        person.setUserID(comObject.getString("uid"));
                                                        peopleList.add(person);
                                                    }
                                                    comments.setPeople(peopleList);
                                                }


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            DrawingViewerActivity.setCommentData(comments);
                                        }
                                    }));
                                    break;
                                }
                                // Type 11 passes the whole message as a string extra to
                                // StarersActivity, started straight from the socket thread.
                                case SharedVars.WHAT_STARERS: {
                                    Intent intent = new Intent(activity, StarersActivity.class);
                                    intent.putExtra("starers", menuObject.toString());
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                    break;

                                }
                                // Type 17 is a permission reply. "rid" is optional (default 0);
                                // "hasperm" and "permtype" are required, and their absence ends in
                                // the outer JSONException catch. Permtype 2 and 3 alert only when
                                // permission is refused, 1 lists the blocking user names, and 0
                                // continues a room join.
                                case SharedVars.WHAT_PERMISSION_CHECK: {
                                    int eventType = 0;
                                    boolean hasPerm = false;
                                    int roomID = 0;
                                    if (menuObject.has("rid")) {
                                        roomID = menuObject.getInt("rid");
                                    }
                                    hasPerm = menuObject.getBoolean("hasperm");
                                    eventType = menuObject.getInt("permtype");
                                    switch (eventType) {
                                        case SharedVars.PERMISSION_COMMENT: {
                                            if (!hasPerm) {
                                                Tools.alert(R.string.cant_comment, activity);
                                            }
                                            break;
                                        }
                                        case SharedVars.PERMISSION_FOLLOW: {
                                            if (!hasPerm) {
                                                Tools.alert(R.string.cant_follow, activity);
                                            }
                                            break;
                                        }
                                        case SharedVars.PERMISSION_ROOM: {
                                            // Continues the join begun by prePreStartRoom.
                                            // Example: prePreStartRoom for room 42, then a reply
                                            // with rid 42 and hasperm true, calls preStartRoom for
                                            // that room on the main thread. A different rid or a
                                            // refusal shows no_permission. pendingRoom must
                                            // already be set.
                                            if (hasPerm && pendingRoom.id == roomID) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        preStartRoom(pendingRoom);
                                                    }
                                                });
                                            } else {
                                                Tools.alert(R.string.no_permission, activity);
                                            }
                                            break;
                                        }
                                        case SharedVars.PERMISSION_INVITE: {
                                            if (!hasPerm) {
                                                // "usernms" is appended as-is to the cant_invite
                                                // text.
                                                String requiredUsers = menuObject.getString("usernms");
                                                Tools.alert(getString(R.string.cant_invite) + requiredUsers, activity);

                                            }
                                            break;
                                        }
                                    }
                                    Log.d("draw5", "hasperm=" + hasPerm);
                                    break;


                                }
                                case SharedVars.WHAT_DRAWING: {
                                    if (menuTab != MENU_DRAWINGS || getStreamFragment().getDrawings().size() < 5 || ViewProfileActivity.userId != null) {
                                        if (menuObject.has("dnew")) {
                                            menuObject.getBoolean("dnew");
                                        }
                                    }
                                    // Type 5 adds one drawing to the stream, but only when its
                                    // stream type equals the fragment's current type. Drawings
                                    // that were requested before the user switched between top,
                                    // latest and random are therefore dropped. The list is changed on
                                    // the UI thread, where the feed reads it.
                                    Drawing drawing = JSONParser.getDrawing(menuObject);
                                    if (drawing.getStreamType() == viewPagerAdapter.getStreamFragment(MaterialActivity.this).getStreamType()) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                viewPagerAdapter.getStreamFragment(MaterialActivity.this).addDrawing(drawing, activity);
                                            }
                                        });
                                    }
                                    break;

                                }
                                // Types 10 and 4 share this branch and both need "uid"; "what" is
                                // read again inside to tell them apart. Type 4 adds to the online
                                // list unless the person is already there or is the current user.
                                // Type 10 goes to SearchActivity.
                                case SharedVars.WHAT_PERSON_SEARCH:
                                case SharedVars.WHAT_PERSON: {
                                    if (menuObject.has("uid")) {
                                        activity.runOnUiThread(new Thread(new Runnable() {
                                            public void run() {
                                                SimplePerson person = JSONParser.getPerson(menuObject);
                                                Log.d("draw", "NAME:" + person.getName());
                                                int what = 0;
                                                try {
                                                    what = menuObject.getInt("what");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if (what != SharedVars.WHAT_PERSON) {
                                                    SearchActivity.addPerson(person);
                                                } else {
                                                    if (!Tools.checkForDuplicatePerson(person, people) && !person.getUserID().equals(userID)) {
                                                        people.add(person);
                                                        peopleAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }));
                                    }
                                    break;
                                }
                                // Type 6 is a single drawing opened in the viewer. numcontributors
                                // is the length of the contributor array, or 1 when it is null.
                                // The viewer starts under ACTIVITY_VIEW_DRAWING_REQUEST, which
                                // onActivityResult handles.
                                case SharedVars.WHAT_OPEN_DRAWING: {
                                    activity.runOnUiThread(new Thread(new Runnable() {
                                        public void run() {
                                            hideLoader();
                                        }
                                    }));
                                    final Drawing bigDrawing = JSONParser.getDrawing(menuObject);
                                    Intent intent = new Intent(activity, DrawingViewerActivity.class);
                                    intent.putExtra("profilename", bigDrawing.person.getName());
                                    intent.putExtra("avatarurl", bigDrawing.person.getImageURL());
                                    intent.putExtra("date", bigDrawing.time);
                                    intent.putExtra("userid", bigDrawing.person.getUserID());
                                    intent.putExtra("numcomments", bigDrawing.getNumComments());
                                    intent.putExtra("numstars", bigDrawing.getNumStars());
                                    intent.putExtra("isstared", bigDrawing.isStared());
                                    intent.putExtra("contributors", bigDrawing.getContributors());
                                    intent.putExtra("imageurl", bigDrawing.getImageURL());
                                    if (bigDrawing.getContributors() == null) {
                                        intent.putExtra("numcontributors", 1);
                                    } else {
                                        intent.putExtra("numcontributors", bigDrawing.getContributors().length);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.startActivityForResult(activity, intent, ActivityIDs.ACTIVITY_VIEW_DRAWING_REQUEST, null);
                                        }
                                    });
                                    break;

                                }
                                default: {
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Returns null on an encoding failure or invalid JSON, which the caller treats as
                // a message to ignore.
                private JSONObject getJsonObject(ByteBuffer byteBuffer) {
                    try {
                        String responseFromServer = new String(byteBuffer.array(), "UTF-8");
                        return new JSONObject(responseFromServer);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // On connect it hides the loader and the go-online banner, registers the session,
                // then requests content for the page in view: the stream fetch for drawings, or
                // the "getList" command for rooms. Categories are requested on every connect.
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.d("ttk", "onOpen" + handshake.getHttpStatusMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoader();
                            goOnlineHolder.setVisibility(View.GONE);
                        }
                    });
                    // Credentials go into the type-3 object only when auth is set. If building
                    // them throws, the object is still sent without them.
                    UniversialServerObject regObject = new UniversialServerObject(UniversialServerObject.TYPE_REGISTER);
                    try {
                        if (auth != null)
                            regObject.register = regObject.new SerializableRegister(userName, userID, Tools.encrypt(userID), auth, avatarURL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DrawView.sendServerObject(regObject, webSocketClient);
                    if (menuTab == MENU_DRAWINGS) {
                        getStreamFragment().webGetStream(activity);
                    } else if (menuTab == MENU_ROOMS) {
                        Log.d("draw5", "RS" + webSocketClient.getReadyState());
                        webSocketClient.send("getList");
                    }
                    getStreamFragment().getCategoryHeaderScroll().webGetCategories(activity);
                    activity.runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            hideLoader();
                        }
                    }));
                }

                // Text frames are command words. The "correct" test cannot catch "incorrect"
                // because startsWith compares from the first character. "correct" answers the "C:"
                // password request that preStartRoom sends, and starts pendingRoom.
                @Override
                public void onMessage(String message) {
                    Log.d("draw", "MSG:" + message);
                    if (message.startsWith("correct")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startRoom(pendingRoom);
                            }
                        });
                    } else if (message.startsWith("endsession")) {
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                webSocketClient.close();
                                hideLoader();
                                Toast.makeText(activity, R.string.session_ended, Toast.LENGTH_LONG).show();
                                goToLogin();
                            }
                        }));
                    } else if (message.startsWith("blklsted")) {
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.you_are_blacklisted, Toast.LENGTH_LONG).show();
                                goToLogin();
                            }
                        }));
                    } else if (message.startsWith("incorrect")) {
                        Tools.alert(R.string.incorrect_password, activity);
                    } else if (message.equals("refresh")) {
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                refreshRooms(false);
                                refreshPeople();
                            }
                        }));
                    } else if (message.equals("refreshusers")) {
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                refreshPeople();
                            }
                        }));
                    } else if (message.startsWith("DP:")) {
                        final String delPostName = message.substring(3);
                        activity.runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Stream streamFragment = getStreamFragment();
                                ArrayList<Drawing> drawings = streamFragment.getDrawings();
                                for (Drawing drawing : drawings) {
                                    if (!drawing.isIsanAd()) {
                                        String compare = drawing.time + "-" + drawing.person.getUserID();
                                        if (compare.equals(delPostName)) {
                                            viewPagerAdapter.getStreamFragment(MaterialActivity.this).remove(drawing);
                                            viewPagerAdapter.getStreamFragment(MaterialActivity.this).notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }));
                    } else if (message.equals("hideLoader")) {
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                hideLoader();
                            }
                        }));
                    }
                }

                // Errors are only logged; the connection-failed dialog comes from onClose.
                @Override
                public void onError(Exception e) {
                    Log.d("draw", e.getMessage() + "ER");
                }

                // Shows the failure dialog only when the activity is not finishing, the close was
                // not asked for by startRoom, and the screen is still started when the UI runnable
                // runs.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d("ddt", "onClose");
                    if (!(isFinishing()) && !requestClosed) {
                        Log.d("ddt", "close=" + reason + "CODE= " + code);
                        activity.runOnUiThread(new Thread(new Runnable() {
                            public void run() {
                                hideLoader();
                                if (!activityStopped) {
                                    connectionFailed();
                                }
                            }
                        }));
                    }
                }
            };

        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.d("draw", e.getLocalizedMessage());
        }
        // With no SSL context the client keeps its default socket.
        SSLContext sc = Tools.getSSLcontext(activity);
        if (sc != null) {
            SSLSocketFactory factory = sc.getSocketFactory();
            try {
                webSocketClient.setSocket(factory.createSocket());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // connect returns at once; onOpen or onClose reports the result.
        webSocketClient.connect();
        hideFailedDialog();
    }

    /**
     * Fetches the room preview on a background thread and opens RoomViewerActivity with it. The
     * preview object is passed through the static RoomViewerActivity.preview field instead of the
     * intent. The user count is looked up in rooms, so the room must be in the loaded list. A null
     * preview only hides the loader.
     */
    public void getRoomPreview(final int roomID) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showLoader();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                final RoomPreview preview = NetTools.getRoomData(pref, roomID, null, activity);
                if (preview != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoader();
                            Intent intent = new Intent(activity, RoomViewerActivity.class);
                            intent.putExtra("title", preview.getName());
                            intent.putExtra("users", findRoom(preview.getID()).getNumUsers());
                            intent.putExtra("userid", MaterialActivity.userID);
                            intent.putExtra("profilename", MaterialActivity.userName);

                            // The contributor string is comma-separated and split into an array. A
                            // null or empty result adds no extra.
                            String contributors = preview.getPointsArray().getContribString(MaterialActivity.userID, false, 20);
                            if (contributors != null && contributors.length() > 0) {
                                intent.putExtra("contributors", contributors.split(","));
                            }

                            if (preview.getOnlineUsers() != null && preview.getOnlineUsers().length > 0) {
                                intent.putStringArrayListExtra("usersonline", preview.getOnlineUsersArrayList());
                            }

                            RoomViewerActivity.preview = preview;
                            startActivityForResult(intent, REQUEST_PREVIEW_ROOM);
                            hideLoader();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            hideLoader();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the failure dialog on the main thread. Retry reconnects and cancel shows the
     * go-online banner. On any dismissal, a check 100 ms later shows the banner if the socket is
     * still not open; after a retry that banner is hidden again once onOpen runs.
     */
    public void connectionFailed() {
        activity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.connection_failed_message);
                builder.setTitle(R.string.connection_failed);
                builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        initWebSocket();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goOnlineHolder.setVisibility(View.VISIBLE);
                    }
                });
                failedDialog = builder.create();
                failedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goOnlineHolder.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (webSocketClient == null || (!webSocketClient.isOpen())) {
                                    goOnlineHolder.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 100);
                    }
                });
                // A new dialog is created on every call, so only the latest one is tracked in
                // failedDialog.
                if (!isFinishing() && failedDialog != null) {
                    if (!failedDialog.isShowing())
                        failedDialog.show();
                }
            }
        }));
    }

    /**
     * Protected rooms get a password prompt prefilled from the preference keyed by the room id as
     * a string. OK sends "C:<id>,<password>", for example "C:42,abc", and the server answers with
     * the text "correct" or "incorrect". Rooms without a password start at once. Without a saved
     * password the prompt offers the room's own (an invite's).
     */
    public void preStartRoom(final Room room) {
        if (Properties.DEBUG) {
            Log.d("draw", "preStartRoom " + room.id + "," + room.name + "," + room.isPasswordProtected());
        }
        if (room.isPasswordProtected()) {
            pendingRoom = room;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View view = getLayoutInflater().inflate(R.layout.enter_password_dialog, null);
            final AppCompatEditText passwordInput = view.findViewById(R.id.enter_password);
            final CheckBox savePwdChk = view.findViewById(R.id.saveCheckBox);

            if (pref.contains("" + room.id)) {
                passwordInput.setText(pref.getString("" + room.id, ""));
                savePwdChk.setChecked(true);
            } else if (room.getPassword() != null) {
                passwordInput.setText(room.getPassword());
            }
            // Fixes the prompt's height at 100 dp, converted by Tools.numtodp.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.numtodp(100, this)));
            builder.setView(view);
            builder.setTitle(R.string.enter_password);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingRoom.setPassword(passwordInput.getText().toString());
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    webSocketClient.send("C:" + pendingRoom.id + "," + passwordInput.getText().toString());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            newRoomDialog = builder.create();
            newRoomDialog.show();
            Log.d("draw5", "show pw inpt");

            // Runs on every dismissal (OK, cancel or outside tap). A checked box saves the typed
            // password under the room id; an unchecked box removes any saved one.
            newRoomDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (savePwdChk.isChecked()) {
                        pref.edit().putString("" + room.id, passwordInput.getText().toString()).apply();
                    } else {
                        pref.edit().remove("" + room.id).apply();
                    }
                }
            });
        } else {
            startRoom(room);
        }
    }

    /**
     * Records the room and asks the server whether the user may join. The answer comes back as
     * binary type 17 with permtype 0, which checks it against this pendingRoom.
     */
    public void prePreStartRoom(Room r) {
        pendingRoom = r;
        JsonMessenger.doesUserHavePermission(webSocketClient, r.id);
    }

    /**
     * Sets requestClosed before closing so onClose does not treat this close as a failure. A null
     * room sends no room extras, only the user name.
     */
    public void startRoom(Room room) {
        requestClosed = true;
        webSocketClient.close();
        Intent startRoomIntent = new Intent(activity, MainActivity.class);
        if (room != null) {
            startRoomIntent.putExtra("ID", room.getId());
            startRoomIntent.putExtra("pw", room.getPassword());
            startRoomIntent.putExtra("roomName", room.getName());
            startRoomIntent.putExtra("ownerUID", room.getOwnerUserID());
        }
        startRoomIntent.putExtra("UserName", userName);
        startActivity(startRoomIntent);
    }

    /**
     * Opens a saved drawing in a draw-mode room with the same ROOM_ID_POST id, passing the file path,
     * title and replace flag to MainActivity.
     */
    public void startRoom(String drawing, String drawingTitle, Boolean replaceDrawing) {
        requestClosed = true;
        Room drawModeRoom = new Room();
        drawModeRoom.setId(UniversialMenuObject.ROOM_ID_POST);
        webSocketClient.close();
        Intent startRoomIntent = new Intent(activity, MainActivity.class);
        startRoomIntent.putExtra("ID", drawModeRoom.getId());
        startRoomIntent.putExtra("pw", drawModeRoom.getPassword());
        startRoomIntent.putExtra("roomName", drawModeRoom.getName());
        startRoomIntent.putExtra("UserName", userName);
        startRoomIntent.putExtra("drawing", drawing);
        startRoomIntent.putExtra("drawingTitle", drawingTitle);
        startRoomIntent.putExtra("replaceDrawing", replaceDrawing);
        startActivity(startRoomIntent);
    }

    public void hideFailedDialog() {
        if (failedDialog != null) {
            if (failedDialog.isShowing()) {
                failedDialog.dismiss();
            }
        }
    }

    /**
     * Does nothing while finishing or while a loader is already showing, so repeated calls show
     * one loader. Each showing builds a new looping loader and hides the go-online banner.
     */
    public void showLoader() {
        if (!isFinishing()) {
            if (loaderView == null || !loaderView.isShowing()) {
                loaderView = new MotionProgressLoaderView.Builder(this).setStayInLoop(true).setLottieAsset(R.raw.opener_loading).build();
                loaderView.show();
                goOnlineHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when a loader is showing. After dismissing it, the current configuration is
     * re-applied and the banner hidden.
     */
    public void hideLoader() {
        if (loaderView != null && loaderView.isShowing()) {
            loaderView.hide();
            loaderView.dismiss();
            onConfigurationChanged(getResources().getConfiguration());
            goOnlineHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the client when one exists, open or not, and returns true in that case. For a null
     * client it returns false.
     */
    public boolean closeWebSocket() {
        Log.d("ttk", "closeWebSocket() called");
        if (webSocketClient != null) {
            webSocketClient.close();
            return true;
        }
        return false;
    }

    /**
     * Removing these keys makes the credential check in onCreate send the user back to login on
     * the next start.
     */
    public void goToLogin() {
        pref.edit().remove("auth").remove("username").remove("userid").apply();
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Builds the people sheet from the profile layout. The blacklist chip is hidden for
     * non-admins, the upgrade header is removed for pro users, and a circular profile picture is
     * shown when one exists. Search opens SearchActivity in select mode, and its result reaches
     * REQUEST_SELECT_SEARCHED_PROFILE.
     */
    private void initOnlineSheet() {
        ViewGroup peopleOnlineBottomSheetView = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_profile, null);
        View userSearchView = peopleOnlineBottomSheetView.findViewById(R.id.search_users);
        usersAdapterTitleView = peopleOnlineBottomSheetView.findViewById(R.id.usersAdapterTitle);
        if (!Properties.isAdmin(userID)) {
            peopleOnlineBottomSheetView.findViewById(R.id.blacklisted_chip).setVisibility(View.GONE);
        }
        if (Properties.isPro(this)) {
            peopleOnlineBottomSheetView.removeView(peopleOnlineBottomSheetView.findViewById(R.id.bs_upgrade_header));
        }
        Bitmap proPic = Tools.getProfilePicture(this);
        if (proPic != null) {
            ImageView proPicImageView = peopleOnlineBottomSheetView.findViewById(R.id.view_profile_profile_image);
            proPicImageView.setImageBitmap(Tools.getCircularBitmap(proPic));
        }
        ((TextView) peopleOnlineBottomSheetView.findViewById(R.id.view_profile_name)).setText(userName);
        userSearchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaterialActivity.this, SearchActivity.class);
                intent.putExtra("selectMode", true);
                startActivityForResult(intent, REQUEST_SELECT_SEARCHED_PROFILE);
            }
        });
        // Stable ids let the RecyclerView keep item identity across notifyDataSetChanged; the
        // adapter has to supply matching getItemId values.
        peopleAdapter.setHasStableIds(true);
        RecyclerView peopleOnlineList = peopleOnlineBottomSheetView.findViewById(R.id.participants_list);
        peopleOnlineList.setAdapter(peopleAdapter);
        peopleOnlineList.setLayoutManager(new LinearLayoutManager(this));
        bottomOnlineSheetDialog = new BottomSheetDialog(this);
        bottomOnlineSheetDialog.setContentView(peopleOnlineBottomSheetView);
        // The behaviour is read from the container that setContentView placed the layout in, so
        // this must follow setContentView.
        bottomOnlineSheetBehavior = BottomSheetBehavior.from((View) peopleOnlineBottomSheetView.getParent());


        // Each showing expands the sheet fully and reloads the online list.
        bottomOnlineSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                bottomOnlineSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                refreshPeople();
            }
        });

        bottomOnlineSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bottomOnlineSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bottomOnlineSheetDialog.dismiss();
            }
        });
    }

    /**
     * Closes the sheet, then starts the purchase. A successful or already-owned result unlocks pro
     * through upgrade.
     */
    public void removeAdClicked(View v) {
        if (bottomOnlineSheetDialog != null && bottomOnlineSheetDialog.isShowing()) {
            bottomOnlineSheetDialog.dismiss();
        }
        Log.d("draw5", "removeAdClicked");
        billing.launchPurchaseFlow(new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    upgrade();
                }
            }
        });
    }

    /**
     * Marks the user pro and strips ads from both pages. Stream ads are first collected into
     * getRemovedAds and then removed in a second loop, since removing while iterating the same
     * list would throw ConcurrentModificationException.
     */
    public void upgrade() {
        Properties.goPro(true, this);
        viewPagerAdapter.getRoomFragment(this).removeAd();
        if (getStreamFragment().getDrawings() != null) {
            getStreamFragment().getRemovedAds().clear();
            for (Drawing drawing : getStreamFragment().getDrawings()) {
                if (drawing.isIsanAd()) {
                    getStreamFragment().getRemovedAds().add(drawing);
                }
            }
            for (Drawing drawing : getStreamFragment().getRemovedAds()) {
                getStreamFragment().getDrawings().remove(drawing);
            }
        }
        viewPagerAdapter.getStreamFragment(this).notifyDataSetChanged();
    }

    /**
     * Linear search by id; returns null when the room is not loaded.
     */
    public Room findRoom(int roomId) {
        for (Room r : rooms) {
            if (r.getId() == roomId) {
                return r;
            }
        }
        return null;
    }

    public static SimplePerson findPerson(String USERID) {
        for (SimplePerson person : drawingsPeople) {
            if (person.getUserID().equals(USERID)) {
                return person;
            }
        }
        return null;
    }

    /**
     * Same search as above over any list; the first match wins and null means none.
     */
    public static SimplePerson findPerson(String USERID, ArrayList<SimplePerson> people) {
        for (SimplePerson person : people) {
            if (person.getUserID().equals(USERID)) {
                return person;
            }
        }
        return null;
    }

    /**
     * An open or not-yet-connected client is asked for the stream directly. Otherwise a new
     * connection is made, and its onOpen requests the stream when the drawings page is in view.
     * The list is cleared first, so the fetch asks for the first page, and replies land later
     * through binary type 5.
     */
    public void refreshStream() {
        getStreamFragment().getDrawings().clear();
        viewPagerAdapter.getStreamFragment(this).notifyDataSetChanged();
        if (webSocketClient != null) {
            if (webSocketClient.isOpen() ||
                    webSocketClient.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
                viewPagerAdapter.getStreamFragment(this).webGetStream(activity);
            } else {
                initWebSocket();
            }
        } else {
            initWebSocket();
        }
    }

    /**
     * A forced refresh empties the list first, and an empty list shows the room page's loader. The
     * fetch runs on a background thread, waits 200 ms, and compares the string forms of the old
     * and new lists (through Room.toString). Equal strings, for example both "[r1, r2]", skip the
     * UI update; an empty list is always redrawn, so the loader it showed goes. The socket is also
     * reconnected when it is neither open nor connecting.
     */
    public void refreshRooms(boolean force) {
        if (viewPagerAdapter != null && rooms != null) {
            if (rooms.size() == 0) {
                viewPagerAdapter.getRoomFragment(MaterialActivity.this).showLoader();
            }
        }
        if (force) {
            rooms.clear();
            viewPagerAdapter.getRoomFragment(this).notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Room> fetchedRx = NetTools.getRooms(userID);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (fetchedRx != null && rooms != null && !rooms.isEmpty()) {
                    if (Arrays.toString(rooms.toArray()).equals(Arrays.toString(fetchedRx.toArray()))) {
                        return; // nothing changed
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rooms = fetchedRx;
                        viewPagerAdapter.getRoomFragment(MaterialActivity.this).notifyDataSetChanged();
                        if (viewPagerAdapter != null) {
                            viewPagerAdapter.getRoomFragment(MaterialActivity.this).hideLoader();
                        }
                    }
                });
            }
        }).start();
        if (webSocketClient == null || (!webSocketClient.isOpen() && !webSocketClient.isConnecting())) {
            Log.d("draw5", "initWebSocket");
            initWebSocket();
        }

    }

    /**
     * Only while the socket is open: the list is cleared and "getPeople" sent, and the replies
     * arrive as binary type 4, one person each. With a closed socket the current list is kept.
     */
    public void refreshPeople() {
        if (webSocketClient.isOpen()) {
            people.clear();
            peopleAdapter.notifyDataSetChanged();
            webSocketClient.send("getPeople");
        }
    }

    /**
     * Click handler for the go-online banner: hides it if already connected, otherwise reconnects
     * unless a connection is already under way.
     */
    public void goOnlineClick(View view) {
        if (webSocketClient != null) {
            if (webSocketClient.isOpen()) {
                goOnlineHolder.setVisibility(View.GONE);
            } else if (!webSocketClient.isConnecting()) {
                initWebSocket();
            }
        } else {
            initWebSocket();
        }
    }

    /**
     * The sheet's item ids come from R.menu.new_drawing_menu and map to opening a saved drawing or
     * starting a blank draw room.
     */
    private void showNewDrawingDialog() {
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(R.string.select_action).sheet(R.menu.new_drawing_menu);
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.menu_open_saved: {
                        openDrawing();
                        break;
                    }
                    case R.id.menu_start_new: {
                        Room newRoom = new Room();
                        newRoom.setId(UniversialMenuObject.ROOM_ID_POST); // draw mode
                        startRoom(newRoom);
                        break;
                    }
                }
            }
        });
        builder.build().show();
    }

    /**
     * Opens the saved-drawing picker with "replace" set; the chosen file comes back under
     * REQUEST_OPEN_DRAWING.
     */
    public void openDrawing() {
        Intent intent = new Intent(this, OpenDrawingActivity.class);
        intent.putExtra("replace", true);
        startActivityForResult(intent, REQUEST_OPEN_DRAWING);
    }

    /**
     * Routes results by request code. Under RESULT_OK the branches read data without a null check,
     * so callers returning OK must supply an intent.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        Log.d("drawz", "onActivityResult " + reqCode + "," + resCode);
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            case REQUEST_VIEW_PROFILE: {
                if (resCode == Activity.RESULT_OK) {
                    // A profile result either deletes ("DELPROF:<uid>"), blocks or unblocks
                    // through JsonMessenger with a toast, or otherwise opens InviteActivity after
                    // 444 ms for that user.
                    if (data.getBooleanExtra("deleteprofile", false)) {
                        String userID = data.getStringExtra("uid");
                        webSocketClient.send("DELPROF:" + userID);
                    } else if (data.getBooleanExtra("blockprofile", false)) {
                        boolean block = data.getBooleanExtra("block", false);
                        String userID = data.getStringExtra("uid");
                        String name = data.getStringExtra("name");
                        JsonMessenger.blockProfile(webSocketClient, userID, block);
                        Toast.makeText(activity, name + " " + getResources().getString(block ? R.string.has_blocked : R.string.has_unblocked), Toast.LENGTH_LONG).show();
                    } else {
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String userID = data.getStringExtra("uid");
                                Intent intent = new Intent(MaterialActivity.this, InviteActivity.class);
                                intent.putExtra("uid", userID);
                                Bundle b = new Bundle();
                                // putParcelableArrayList requires Room to be Parcelable. The
                                // invite screen gets the current rooms list, and its answer
                                // reaches REQUEST_INVITE.
                                b.putParcelableArrayList("rooms", rooms);
                                intent.putExtras(b);
                                startActivityForResult(intent, REQUEST_INVITE);
                            }
                        }, 444);
                    }
                }
                break;
            }
            case REQUEST_OPEN_DRAWING: {
                if (resCode == Activity.RESULT_OK) {
                    Room newRoom = new Room();
                    newRoom.setId(UniversialMenuObject.ROOM_ID_POST); // draw mode
                    // The picker's "drawing" path, "drawingTitle" and "replaceDrawing" flag
                    // (default false) go to the drawing overload of startRoom.
                    String drawingPath = data.getExtras().getString("drawing");
                    boolean replaceDrawing = data.getExtras().getBoolean("replaceDrawing", false);
                    startRoom(drawingPath, data.getExtras().getString("drawingTitle"), replaceDrawing);
                }
                break;
            }
            case REQUEST_PREVIEW_ROOM: {
                // The room viewer returns the custom code 434 together with "rid" to have the room
                // deleted with "DR:<rid>"; a missing rid (-1) sends nothing.
                if (resCode == 434) {
                    int roomID = data.getIntExtra("rid", -1);
                    if (roomID != -1) {
                        webSocketClient.send("DR:" + roomID);
                    }
                }
                break;
            }
            // A chosen search result opens that profile, whose result loops back into
            // REQUEST_VIEW_PROFILE.
            case REQUEST_SELECT_SEARCHED_PROFILE: {
                if (resCode == Activity.RESULT_OK) {
                    String userID = data.getStringExtra("uid");
                    Intent intent = new Intent(this, ViewProfileActivity.class);
                    intent.putExtra("username", data.getStringExtra("username"));
                    intent.putExtra("userid", userID);
                    intent.putExtra("imageurl", data.getStringExtra("imageurl"));
                    startActivityForResult(intent, REQUEST_VIEW_PROFILE);
                }
                break;
            }
            case REQUEST_SELECT_CATEGORY: {
                Log.d("drawz", "REQUEST_SELECT_CATEGORY" + resCode);
                // This result is compared with SharedVars.RESULT_CODE_OK rather than
                // Activity.RESULT_OK. "cid" is looked up by id in the category header, and the
                // stream is cleared and refetched for that category with type 4.
                if (resCode == SharedVars.RESULT_CODE_OK) {
                    int catKey = data.getIntExtra("cid", -1);
                    Category selectedCategory = viewPagerAdapter.getStreamFragment(this).getCategoryHeaderScroll().getCategoryById(catKey);
                    viewPagerAdapter.getStreamFragment(this).getCategoryHeaderScroll().setCategory(selectedCategory, SharedVars.STREAM_TYPE_CATEGORY);
                    getStreamFragment().getDrawings().clear();
                    getStreamFragment().notifyDataSetChanged();
                    getStreamFragment().webGetStream(this);
                }
                break;
            }
            case REQUEST_INVITE: {
                if (resCode == Activity.RESULT_OK) {
                    inviteUserToRoom(data);
                }
                break;
            }
            // Drawing viewer result. No data or a non-OK code changes nothing. A "cid" other than
            // -1 means a category was tapped: the stream switches to it and the header is shown
            // again after 200 ms. Otherwise the viewer's counts update the matching drawing.
            case ActivityIDs.ACTIVITY_VIEW_DRAWING_REQUEST: {
                if (data == null) {
                    break;
                }
                if (resCode != Activity.RESULT_OK) {
                    break;
                }
                // if intent contains a category extra and a result ok from cat window we
                // know its clicked
                if (data.getExtras() != null && data.getExtras().getInt("cid", -1) != -1) {
                    int categoryID = data.getExtras().getInt("cid", -1);
                    String categoryTitle = data.getExtras().getString("name", null);
                    Category category = new Category(categoryID, categoryTitle);
                    viewPagerAdapter.getStreamFragment(this).getCategoryHeaderScroll().setCategory(category, SharedVars.STREAM_TYPE_CATEGORY);
                    getStreamFragment().getDrawings().clear();
                    getStreamFragment().notifyDataSetChanged();
                    getStreamFragment().webGetStream(this);
                    viewPager.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            viewPagerAdapter.getStreamFragment(MaterialActivity.this).showHeader();

                        }
                    }, 200);
                } else {
                    //update the counts of this drawing
                    String userID = data.getExtras().getString("postname");
                    // "postname" identifies the drawing. Each count falls back to the drawing's
                    // current value when its extra is absent, so a missing extra leaves that field
                    // unchanged.
                    if (userID != null) {
                        Drawing drawing = Drawing.findDrawing(userID, getStreamFragment().getDrawings());
                        if (drawing != null) {
                            drawing.setNumStars(data.getExtras().getInt("numstars", drawing.getNumStars()));
                            drawing.setNumComments(data.getExtras().getInt("numcomments", drawing.getNumComments()));
                            drawing.setStared(data.getExtras().getBoolean("isstared", drawing.isStared()));
                            viewPagerAdapter.getStreamFragment(this).gridAdapter.notifyDataSetChanged();
                        }
                    }


                }

                break;
            }
        }
    }

    /**
     * Sends the invite with the room id (default -1), password and user id list from
     * InviteActivity. The toast is shown regardless of the send outcome.
     */
    private void inviteUserToRoom(Intent data) {
        int roomID = data.getIntExtra("rid", -1);
        String roomPassword = data.getStringExtra("pass");
        ArrayList<String> peopleToInvite = data.getStringArrayListExtra("people");
        JsonMessenger.sendInvite(webSocketClient, roomID, peopleToInvite, roomPassword);
        Toast.makeText(activity, R.string.invited_sent, Toast.LENGTH_LONG).show();
    }

    /**
     * The private-room fields start hidden, and the checkbox toggles them through newRoomDialog,
     * which is assigned just below before the user can tap. Create calls newRoom, which reads the
     * dialog's inputs.
     */
    private void showAddRoomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.add_room_dialog, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.enter_room_name);

        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                newRoom();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.privateConfig).setVisibility(View.GONE);
        ((CheckBox) dialogView.findViewById(R.id.privateCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newRoomDialog.findViewById(R.id.privateConfig).setVisibility(View.VISIBLE);
                } else {
                    newRoomDialog.findViewById(R.id.privateConfig).setVisibility(View.GONE);
                }
            }
        });
        newRoomDialog = builder.create();
        newRoomDialog.show();
    }

    /**
     * Works only while the create dialog is showing. Names of two characters or fewer are
     * rejected; for example "ab" shows room_title_length while "abc" passes. The room is sent only
     * while the socket is open, with the password included only for private rooms.
     */
    public void newRoom() {
        if (newRoomDialog != null) {
            if (newRoomDialog.isShowing()) {
                Log.d("draw", "new rooms");
                final CheckBox savePW = newRoomDialog.findViewById(R.id.saveCheckBox);
                EditText editText = newRoomDialog.findViewById(R.id.newRoomInput);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                String roomName = editText.getText().toString();
                boolean isAnonymous = ((CheckBox) newRoomDialog.findViewById(R.id.anonCheckBox)).isChecked();
                boolean isPrivate = ((CheckBox) newRoomDialog.findViewById(R.id.privateCheckBox)).isChecked();
                if (roomName.length() <= 2) {
                    Tools.alert(R.string.room_title_length, MaterialActivity.this);
                } else {
                    if (webSocketClient.isOpen()) {
                        String roomPassword = ((EditText) newRoomDialog.findViewById(R.id.newRoomPasswordInput)).getText().toString();
                        int roomID = JsonMessenger.addNewRoom(webSocketClient, roomName, isAnonymous, isPrivate ? roomPassword : null);
                        if (isPrivate && savePW.isChecked()) {
                            // Saved under the returned room id as a string, the same key
                            // preStartRoom reads to prefill the password prompt.
                            pref.edit().putString("" + roomID, roomPassword).apply();
                        }
                        newRoomDialog.dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ttk", "onPause");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d("draw4", "onResumeFragments");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("draw4", "onRestoreInstanceState");
    }

    /**
     * Clears any leftover loader and reloads Properties from preferences on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("draw4", "onResume");
        hideLoader();
        if (pref != null) {
            Properties.updateProperties(pref);
        }
    }

    /**
     * Attaches the adapter, and TabLayoutMediator labels tab 0 as stream and tab 1 as rooms;
     * headerItemClicked later relabels tab 0. Then it applies the same page limit, start page and
     * settle handling as onCreate.
     */
    public void setupViewPager() {
        viewPager.setAdapter(viewPagerAdapter);

        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case MENU_DRAWINGS: {
                        tab.setText(R.string.stream);
                        break;
                    }

                    case MENU_ROOMS: {
                        tab.setText(R.string.rooms);
                        break;
                    }
                }
            }
        }).attach();

        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(menuTab);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    boolean IsDifferentPage = viewPager.getCurrentItem() != menuTab;
                    menuTab = viewPager.getCurrentItem();
                    pref.edit().putInt("menutab", menuTab).apply();
                    switch (menuTab) {
                        case MENU_DRAWINGS: {
                            if (IsDifferentPage) {
                                bottomAppBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_CENTER);
                                if (getStreamFragment().shouldGetMoreItems()) {
                                    getStreamFragment().webGetStream(activity);
                                }
                                floatingActionButton.setVisibility(View.VISIBLE);
                                floatingActionButton.setImageResource(R.drawable.ic_editor_mode_edit);
                                getStreamFragment().showHeader();
                            }
                            break;
                        }
                        case MENU_ROOMS: {
                            if (IsDifferentPage) {
                                Log.d("draw", "ISDifferentPage=" + IsDifferentPage);
                                bottomAppBar.performShow();
                                bottomAppBar.setFabAlignmentMode(BottomAppBar.FAB_ALIGNMENT_MODE_END);
                                refreshRooms(false);
                                floatingActionButton.setVisibility(View.VISIBLE);
                                floatingActionButton.setImageResource(R.drawable.ic_content_add_large);
                                getStreamFragment().hideHeader();
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

            }
        });
    }

    /**
     * Requests up to five native ads. An ad that arrives after the activity is destroyed is
     * destroyed at once instead of being kept, and load failures are ignored.
     */
    public void initAds() {
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        if (isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                        ads.add(nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        Log.d("DRAW", "onAdClicked");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        adLoader.loadAds(new AdRequest.Builder().build(), 5);
    }

    /**
     * Returns the field itself, so callers share and can change the live list.
     */
    public ArrayList<NativeAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<NativeAd> ads) {
        this.ads = ads;
    }

    /**
     * Opens the user's own profile without a request code, so no result comes back here.
     */
    public void viewSelfProfile(View view) {
        Intent intent = new Intent(this, ViewProfileActivity.class);
        intent.putExtra("username", userName);
        intent.putExtra("userid", userID);
        startActivity(intent);
    }

    /**
     * The categories button opens the category picker and returns. The grid button cycles the span
     * count 1→2→3→4→1 and returns. Top, latest and random set stream type 2, 1 or 3 and relabel
     * tab 0. For those, or for a null or unknown view, the stream is cleared and refetched with
     * whatever type is current.
     */
    public void headerItemClicked(View view) {
        if (view != null) {
            if (view.getId() == R.id.header_categories_btn) {
                Intent intent = new Intent(this, SetCategoriesActivity.class);
                intent.putExtra("preview", true);
                startActivityForResult(intent, REQUEST_SELECT_CATEGORY);

                return;
            } else if (view.getId() == R.id.header_gridstyle) {
                int newSpanCount = 0;
                if (viewPagerAdapter.getStreamFragment(this).getSpanCount() == 1) {
                    newSpanCount = 2;
                } else if (viewPagerAdapter.getStreamFragment(this).getSpanCount() == 2) {
                    newSpanCount = 3;
                } else if (viewPagerAdapter.getStreamFragment(this).getSpanCount() == 3) {
                    newSpanCount = 4;
                } else if (viewPagerAdapter.getStreamFragment(this).getSpanCount() == 4) {
                    newSpanCount = 1;
                }
                viewPagerAdapter.getStreamFragment(this).changeGridLayout(newSpanCount);
                return;
            }
        }
        getStreamFragment().getDrawings().clear();
        if (view != null) {
            switch (view.getId()) {
                case R.id.header_top: {
                    viewPagerAdapter.getStreamFragment(this).setStreamType(SharedVars.STREAM_TYPE_POPULAR);
                    tabLayout.getTabAt(MENU_DRAWINGS).setText(R.string.top);
                    break;
                }
                case R.id.header_latest: {
                    viewPagerAdapter.getStreamFragment(this).setStreamType(SharedVars.STREAM_TYPE_LATEST);
                    tabLayout.getTabAt(MENU_DRAWINGS).setText(R.string.latest);
                    break;
                }

                case R.id.header_random: {
                    viewPagerAdapter.getStreamFragment(this).setStreamType(SharedVars.STREAM_TYPE_RANDOM);
                    tabLayout.getTabAt(MENU_DRAWINGS).setText(R.string.random);
                    break;

                }
            }
        }
        viewPagerAdapter.getStreamFragment(this).notifyDataSetChanged();
        viewPagerAdapter.getStreamFragment(this).webGetStream(activity);
    }

    /**
     * Empties the stream and redraws it without asking the server for more.
     */
    public void clearDrawings() {
        getStreamFragment().getDrawings().clear();
        viewPagerAdapter.getStreamFragment(this).notifyDataSetChanged();
    }

    public void showBottomAppBar() {
        bottomAppBar.performShow();
    }

    /**
     * Mode 0 shows the online list that refreshPeople fills; nothing is fetched here.
     */
    public void onlineUsersClicked(View view) {
        Log.d("tte", "followers clicked");

        usersAdapterTitleView.setText(R.string.online);
        peopleAdapter.setPeopleAdapterMode(PeopleAdapter.MODE_ONLINE);
        peopleAdapter.notifyDataSetChanged();
    }
    /**
     * Switches to mode 3 at once, then loads the blacklist on a background thread and redraws on
     * the main thread once it arrives.
     */
    public void blacklistedClicked(View view) {
        Log.d("tte", "blacklistedClicked");
        usersAdapterTitleView.setText(R.string.blacklisted);
        peopleAdapter.setPeopleAdapterMode(PeopleAdapter.MODE_BLACKLISTED);
        peopleAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                peopleAdapter.setBlacklisted(NetTools.getBlacklisted(userID));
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
     * Mode 1: the adapter redraws before the fetch, then again once the following list loads in
     * the background.
     */
    public void followingClicked(View view) {
        Log.d("tte", "followingClicked");
        peopleAdapter.setPeopleAdapterMode(PeopleAdapter.MODE_FOLLOWING);
        peopleAdapter.notifyDataSetChanged();
        usersAdapterTitleView.setText(R.string.following);

        new Thread(new Runnable() {
            @Override
            public void run() {
                peopleAdapter.setFollowing(
                        NetTools.getFollowing(userID));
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
     * Mode 2: the same pattern as the following list, with followers fetched off the main thread
     * and redrawn on it.
     */
    public void followersClicked(View view) {
        Log.d("tte", "followers clicked");

        usersAdapterTitleView.setText(R.string.followers);
        peopleAdapter.setPeopleAdapterMode(PeopleAdapter.MODE_FOLLOWERS);
        peopleAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                peopleAdapter.setFollowers(
                        NetTools.getFollowers(userID));
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        peopleAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();
    }
}
