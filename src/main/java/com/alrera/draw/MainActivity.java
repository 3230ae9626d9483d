/*
 * Runs the drawing screen in three modes: offline, post and shared room. Touch input becomes
 * CustomPoint entries in the static list webList, which DrawView renders. In room mode the points
 * also go out over a websocket. The socket thread handles incoming text and JSON messages: it adds
 * or removes points, handles clear requests, tracks participants and chat, and passes UI work to
 * runOnUiThread. The boolean tool flags (line, colour picking, zoom, text placement) are checked
 * in a fixed order by the touch listener. Picker activities report back through onActivityResult.
 * onConfigurationChanged builds the toolbars, and onCreate calls it only after drawingMode is set.
 */
package com.alrera.draw;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jboss.UniversialMenuObject;
import jboss.UniversialServerObject3;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Acts as its own rotation-gesture listener. OnRotationChange feeds the angle change into DrawView
 * while text is being placed.
 */
public class MainActivity extends AppCompatActivity implements RotationGestureDetector.OnRotationGestureListener {


    /**
     * Request code for UserListActivity. onActivityResult matches it to read a "remUID" to remove.
     */
    public static final int PROFILES_VIEW_ACTIVITY = 325;
    /**
     * Sentinel held in currentColor in place of a real colour while the eraser is on. It is
     * compared by equality in eraserButtonPressed, leaveEraser and onConfigurationChanged, and any
     * points drawn then carry it as their colour.
     */
    public static final int ERASER_COLOR = 999999999;
    /**
     * Static, so it outlives the activity and is shared with DrawView (setData),
     * UserListActivity.points and RoomPreview. The socket thread and the UI thread both change it,
     * so most bulk reads and edits synchronize on it.
     */
    public static final PointsArray webList = new PointsArray();

    /**
     * Static view reference. finish nulls it only when a pencil sound player exists.
     */
    public static DrawView drawView;

    MainActivity activity;
    ProgressBar pb;
    /**
     * Room password from the intent. When non-null, joinRoom sends it and getRoomData passes it
     * through Tools.MD5 before fetching.
     */
    String pw;
    MediaPlayer pencilMp;
    /**
     * One of the DRAWING_MODE_* values, fixed in onCreate. Later it decides whether points are
     * sent, which buttons exist and whether the chat panel is used.
     */
    int drawingMode;
    /**
     * Exists only when sound effects were on at creation. finish joins it before releasing the
     * player.
     */
    Thread mediaThread;
    RecyclerView chatRoom;
    FrameLayout handelHolder;
    LinearLayout cancelRequestLayout;
    FrameLayout subContentView;
    ChipGroup handleParticipantsHolder;
    /**
     * Persisted under "currentstrokewidth" (default 5). It is shown on sizeButton and copied into
     * every freehand and line point.
     */
    int currentStrokeWidth;
    TextView notificationText;
    LinearLayout textPlacementOptions;
    String userID;
    /**
     * Set by onStop and onResume. The media thread reads it to keep the pencil sound paused while
     * the screen is not visible.
     */
    boolean activityPaused = false;
    LinearLayout colorPannel;
    /**
     * A missing ID (-1) is replaced by UniversialMenuObject.ROOM_ID_POST in offline mode, so later
     * code always has a room ID.
     */
    int roomID;
    String roomName;
    String ownerUserID;
    android.view.LayoutInflater inflater;
    String userName;
    private RotationGestureDetector mRotationDetector;
    @ColorInt
    int currentColor = Color.BLACK;
    ChatRoomAdapter chatRoomAdapter;
    ImageView handle;
    Button refreshButton;
    LinearLayout notificationView;
    MediaEditText messageInput;
    /**
     * Time of the last "typing" notice. Notices are spaced at least 800 ms apart.
     */
    long lastTimeSentChattingFlag;
    /**
     * Static, and re-bound in onConfigurationChanged because the top toolbar holding it is
     * inflated again there.
     */
    static AppCompatButton sizeButton;

    /**
     * Static countdown timer for the clear-request banner. showClearRequest cancels any previous
     * one before creating a new one.
     */
    static Timer clearRequestTimer;
    /**
     * Static and null until connectWebsocket first runs. addPoint (room mode), sendButtonPressed,
     * clearNowClicked and cancelClearClicked call isOpen on it directly, so they expect a client
     * to exist.
     */
    private static MyWebSocketClient webSocketClient;
    /**
     * Time of the last performChat call. A call within 200 ms of it is delayed to 1 s.
     */
    private long lastChatTime;
    final int REQUEST_OPEN_DRAWING = 22;


    /**
     * The three chat types decide in performChat whether the text is a user chat line, a server
     * notice added to the list, or a persistent connection-failure banner.
     */
    final short CHAT_TYPE_CHAT = 1;
    final short CHAT_TYPE_SERVER = 2;
    final short CHAT_TYPE_CONNECTION_FAIL = 3;
    final int PERMISSIONS_REQUEST_EXPORT_MEDIA = 7;
    final int REQUEST_CODE_COLOR = 12;
    final int REQUEST_TEXT_CODE_COLOR = 14;
    final int REQUEST_WEIGHT_SIZE = 13;
    final int REQUEST_FONT_SIZE = 15;
    final int REQUEST_FONT = 16;
    final int REQUEST_PUBLISH = 177;

    SlidingUpPanelLayout drawer;
    ChipGroup chattersGroup;
    SharedPreferences pref;
    SharedPreferences globalPref;
    PointF lastTouch;

    /**
     * Initialised in onCreate. proUpgrade starts its purchase flow.
     */
    MyBilling myBilling = new MyBilling();
    boolean makePencilSounds;
    boolean destroySound;
    final int DRAWING_MODE_OFFLINE = 1;
    final int DRAWING_MODE_ROOM = 2;
    final int DRAWING_MODE_POST = 3;
    /**
     * Seconds left on the clear-request banner. It starts at 6 and the timer thread decrements it.
     */
    int timeUntilClearRequestGone;

    AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                Log.d("draw5","purchase success");
            }
        }
    };
    /**
     * Parsed into a new URI each time connectWebsocket builds a client.
     */
    static final String WEBSOCKET = "wss://sketchserver.example:8443/serverendpointv1";
    Draft draft;

    final int GREEN = Color.parseColor("#4CAF50");

    /**
     * Line ID for points drawn on this device: the user ID with "-999" appended, or "YOU" without
     * a user ID. For example, user "abc" gives "abc-999". Undo tells these apart from points
     * tagged with the bare user ID, which doesUserServerEditsExist looks for.
     */
    String getUserLineID(){
        return userID != null ? (userID + "-999") : "YOU";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enables vector drawables from resources before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mRotationDetector = new RotationGestureDetector(this);
        //load pref
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkMode = pref.getBoolean("dark_mode", false);

        // The theme is chosen before super.onCreate and setContentView, because a theme set after
        // inflation does not apply to views already created.
        if(darkMode){
            setTheme(R.style.AppBaseThemeDark);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else{
            setTheme(R.style.AppBaseTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handleParticipantsHolder = findViewById(R.id.chat_people_layout);
        inflater = (android.view.LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subContentView = findViewById(R.id.main_content);

        chattersGroup = findViewById(R.id.chattersGroup);
        pb = findViewById(R.id.processing_line);
        globalPref = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;

        // Loads global flags such as soundEffects, animateDrawing and DEBUG. Later branches in
        // this class read them.
        Properties.updateProperties(globalPref);
        currentColor = pref.getInt("currentcolor", Color.BLACK);



        // Without extras there is no mode or room to open, so the activity ends before any view is
        // bound.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        roomID = getIntent().getExtras().getInt("ID",-1);
        userName = getIntent().getExtras().getString("UserName");
        userID = Properties.getUserID(this);
        pw = getIntent().getExtras().getString("pw");
        roomName = getIntent().getExtras().getString("roomName", getResources().getString(R.string.room_chat));
        ownerUserID = getIntent().getExtras().getString("ownerUID");
        Log.d("draw9","pw set:" + (pw != null));
        //Setup mode
        if (roomID == -1) {
            drawingMode = DRAWING_MODE_OFFLINE;
            roomID = UniversialMenuObject.ROOM_ID_POST;
        } else if (roomID == UniversialMenuObject.ROOM_ID_POST) {
            drawingMode = DRAWING_MODE_POST;
        } else {
            drawingMode = DRAWING_MODE_ROOM;
        }
        // webList is static and may still hold points from an earlier screen. The account button
        // is hidden only when no other user drew any of them.
        if ((drawingMode == DRAWING_MODE_OFFLINE || drawingMode == DRAWING_MODE_POST) && !webList.containsPointsByOthers(userID)) {
            findViewById(R.id.account).setVisibility(View.GONE);
        }

        sizeButton = findViewById(R.id.size);
        drawView = findViewById(R.id.drawView);
        chatRoom = findViewById(R.id.chatRoom);
        messageInput = findViewById(R.id.messageInput);
        cancelRequestLayout = findViewById(R.id.draw_clear_request_layout);
        drawer = findViewById(R.id.sliding_layout);
        notificationView = findViewById(R.id.notification_view);
        notificationText = notificationView.findViewById(R.id.notification_text);
        refreshButton = notificationView.findViewById(R.id.notification_refresh);
        // A live room starts from an empty canvas, because onOpen or getRoomData refills it from
        // the server.
        if (drawingMode != DRAWING_MODE_POST && drawingMode != DRAWING_MODE_OFFLINE) {

            if (drawView.wPoints != null) {
                drawView.wPoints.clear();
                drawView.clearBitmap();
            }
        }
        // CHANGING transitions animate the notification bar when its text or refresh button
        // changes its size.
        LayoutTransition trans = new LayoutTransition();
        trans.enableTransitionType(LayoutTransition.CHANGING);
        notificationView.setLayoutTransition(trans);
        notificationView.setVisibility(View.GONE);
        cancelRequestLayout.setVisibility(View.GONE);



        chatRoomAdapter = new ChatRoomAdapter(this);
        chatRoom.setAdapter(chatRoomAdapter);
        chatRoom.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        myBilling.init(this);
        messageInput.setHint(R.string.enter_message);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends "typing" only while the field is non-empty, the socket is open and 800 ms
                // have passed since the last notice. For example, keystrokes at 0, 300 and 900 ms
                // send at 0 and 900.
                if (!messageInput.getText().toString().equals("") && System.currentTimeMillis() - lastTimeSentChattingFlag > 800) {
                    if (webSocketClient != null && webSocketClient.isOpen()) {
                        webSocketClient.send("typing");
                        lastTimeSentChattingFlag = System.currentTimeMillis();
                    }
                }
            }
        });
        messageInput.setMediaListener(new MediaEditText.MediaInsertListener() {

            @Override
            public void onImageInsert(String type, byte[] imageBytes) {
                // Pasted media is sent only for pro users. Otherwise proUpgrade shows its message
                // and starts the purchase flow.
                if(proUpgrade(R.string.gif_upgrade)){
                    sendMessage(userName, imageBytes, null, true, type, Tools.getTime());
                }


            }
        });

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action does the same as the send button and consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButtonPressed(v);
                    return true;
                }
                return false;
            }
        });

        //hide certain ui
        if (drawingMode == DRAWING_MODE_OFFLINE || drawingMode == DRAWING_MODE_POST) {
            // The chat panel starts hidden in every mode; touch is off, so only
            // notificationClicked and messagesClick can expand it.
            drawer.setPanelState(PanelState.HIDDEN);
        }
        currentStrokeWidth = pref.getInt("currentstrokewidth", 5);
        sizeButton.setText("" + currentStrokeWidth);
        handelHolder = findViewById(R.id.handle);
        handle = handelHolder.findViewById(R.id.handleImage);
        colorPannel = findViewById(R.id.colorPannel);
        // sliding handles
        drawer.setPanelState(PanelState.HIDDEN);
        drawer.setTouchEnabled(false);
        if (Properties.soundEffects) {
            // Looping pencil sound. The thread started by startMediaListener starts and pauses it
            // as makePencilSounds changes.
            pencilMp = MediaPlayer.create(this, R.raw.pen);
            pencilMp.setLooping(true);
            startMediaListener();
        }
        drawer.addPanelSlideListener(new PanelSlideListener() {

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // The panel is never left collapsed: reaching COLLAPSED hides it and turns touch
                // off again, so it is either hidden or expanded.
                if (newState == PanelState.COLLAPSED) {
                    drawer.setPanelState(PanelState.HIDDEN);
                    drawer.setTouchEnabled(false);
                }

            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Cross-fades by slide offset. At 0 the toolbars are opaque and the handle is
                // invisible; at 1 the reverse, with the handle rotated 180 degrees.
                findViewById(R.id.top_contents).setAlpha(1f - slideOffset);
                findViewById(R.id.bottom_contents).setAlpha(1f - slideOffset);
                handelHolder.setAlpha(slideOffset);

                handle.setRotation(180f * slideOffset);
                findViewById(R.id.pullup_content).setAlpha(slideOffset);
            }

        });
        //when user touches draw area
        drawView.setData(webList);
        // Touch is ignored while the chat panel is expanded. Otherwise the first matching mode
        // handles the event: a second finger during text placement, then line, colour picking,
        // zoom, text dragging, and last freehand drawing.
        drawView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (drawer.getPanelState() != PanelState.EXPANDED) {

                    // The rotation detector sees every event, so a two-finger twist can rotate
                    // placed text.
                    mRotationDetector.onTouchEvent(event);
                    // A second finger during text placement sets dontMove. The next single-finger
                    // event then only records its position instead of jumping the text by the
                    // distance between fingers.
                    if(event.getPointerCount() == 2 && placingText){
                        dontMove = true;
                    } else if (linePicking) {
                        // On lift the line is committed as three points: the start, the end after
                        // its cut flag is cleared, and the end from a second getLineEnd call.
                        // lineButtonPressed then turns line mode off and the preview ends.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            addPoint(drawView.getLineStart(getUserLineID()));
                            CustomPoint cp = drawView.getLineEnd(getUserLineID());
                            cp.cut = false;
                            addPoint(cp);
                            addPoint(drawView.getLineEnd(getUserLineID()));
                            lineButtonPressed(findViewById(R.id.line));
                            drawView.endLine();
                        } else {
                            // The first event of a gesture sets the start with the current colour
                            // and width, and later events move the end.
                            if (drawView.isLinePicking()) {
                                drawView.setEnd(event);
                            } else {
                                drawView.setStart(event, currentColor, currentStrokeWidth);
                            }
                        }
                    } else if (colorPicking) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            pickButtonPressed(findViewById(R.id.pick));
                            // A result of 0 counts as no pick and leaves currentColor unchanged.
                            // Otherwise the value from a second call is stored and persisted.
                            if (drawView.hideColorPickerPreview() != 0) {
                                currentColor = drawView.hideColorPickerPreview();
                                pref.edit().putInt("currentcolor", currentColor).apply();
                            }
                        } else {
                            CustomPoint cp = DrawView.getCustomSimplePoint(event.getX(), event.getY());
                            drawView.showColorPickerPreview(cp.x, cp.y);
                        }

                    } else if (zoomPicking) {

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            // Lifting the finger zooms to level 2 at that point and ends zoom
                            // picking. Until then only a preview is shown.
                            drawView.setZoom((int) event.getX(), (int) event.getY(), 2);
                            zoomPicking = false;
                            stopZoomPicking();
                        } else {
                            drawView.showZoomPicker((int) event.getX(), (int) event.getY());
                        }
                    } else if (placingText) {
                        // While dragging text, only ACTION_MOVE shifts it, by the change since the
                        // last event. For example, from (100,200) to (110,195) it moves by
                        // (10,-5).
                        if(dontMove){
                            dontMove = false;
                            lastTouch = new PointF(event.getX(), event.getY());
                        } else {
                            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                                drawView.moveTextPlacement(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                                moveTextPlacementOptions();
                            }
                            lastTouch = new PointF(event.getX(), event.getY());
                        }

                    } else {
                        //region drawing code
                        if (drawView != null) {

                            // Every freehand event becomes one point. On lift or cancel the point
                            // is marked cut, which ends the stroke for undo and rendering.
                            CustomPoint cp = DrawView.getCalculatedCustomPoint(event.getX(), event.getY(), currentColor, currentStrokeWidth);
                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                cp.setCut(true);
                                makePencilSounds = false;
                                // The toolbars are hidden from ACTION_DOWN until the lift. In room
                                // mode the panel is hidden while drawing and collapsed afterwards,
                                // which the slide listener turns back into hidden.
                                findViewById(R.id.top_contents).setVisibility(View.VISIBLE);
                                findViewById(R.id.bottom_contents).setVisibility(View.VISIBLE);
                                if (drawingMode != DRAWING_MODE_OFFLINE && drawingMode != DRAWING_MODE_POST) {
                                    drawer.setPanelState(PanelState.COLLAPSED);
                                }
                            } else {
                                makePencilSounds = true;
                            }
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                findViewById(R.id.bottom_contents).setVisibility(View.INVISIBLE);
                                findViewById(R.id.top_contents).setVisibility(View.INVISIBLE);
                                if (drawingMode != DRAWING_MODE_OFFLINE && drawingMode != DRAWING_MODE_POST)
                                    drawer.setPanelState(PanelState.HIDDEN);
                            }
                            // The local line ID must be set before addPoint, so undo and
                            // local-edit checks can find the point.
                            cp.lineID = getUserLineID();
                            addPoint(cp);
                        }
                        //endregion
                    }
                }
                // Every event is consumed, including those ignored while the panel is expanded.
                return true;
            }
        });
        // Builds the top, bottom and notification layouts for the first time. It has to run after
        // drawingMode and currentStrokeWidth are set.
        onConfigurationChanged(getResources().getConfiguration());
        // Opening a drawing passed in the intent is delayed 100 ms so DrawView has been laid out
        // first. The title comes from the "drawingTitle" extra, the file path from "drawing".
        drawView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String drawingPointsToOpen = getIntent().getStringExtra("drawing");
                String title = getIntent().getStringExtra("drawingTitle");
                // Here a missing "replaceDrawing" means replace. In the OpenDrawingActivity result
                // the default is to add.
                boolean replace = getIntent().getBooleanExtra("replaceDrawing", true);

                if (drawingPointsToOpen != null && title != null) {
                    openDrawing(drawingPointsToOpen, title, replace);
                }

            }
        }, 100);

    }

    /**
     * Returns true at once for pro users. Otherwise it shows msg, starts the purchase flow after 1
     * s and returns false. An OK or ITEM_ALREADY_OWNED acknowledgement marks the user pro through
     * Properties.goPro, but the action that asked is not repeated.
     */
    public boolean proUpgrade(int msg){
        if(Properties.isPro(this)){
            return true;
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            drawView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    myBilling.launchPurchaseFlow(new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                                Properties.goPro(true, MainActivity.this);
                                Toast.makeText(MainActivity.this, R.string.upgraded, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }, 1000);
            return false;
        }
    }

    /**
     * The size chip opens the weight picker in text mode (answered under REQUEST_FONT_SIZE). Up
     * and down change the size at once, show it on the chip, and reposition the options, because
     * their position depends on the text box.
     */
    public void textSizeClicked(View view) {
        switch (view.getId()) {
            case R.id.text_size_chip:
                Intent intent = new Intent(this, WeightPickerActivity.class);
                intent.putExtra("isText", true);
                intent.putExtra("currentweight", drawView.getTextSize());
                startActivityForResult(intent, REQUEST_FONT_SIZE);
                break;
            case R.id.text_up:
                ((Chip)textPlacementOptions.findViewById(R.id.text_size_chip)).setText("" + drawView.textSizeUp());
                moveTextPlacementOptions();
                break;
            case R.id.text_down:
                ((Chip)textPlacementOptions.findViewById(R.id.text_size_chip)).setText("" + drawView.textSizeDown());
                moveTextPlacementOptions();
                break;
        }
    }
    public void textFontClicked(View view) {
        // The font picker opens whatever proUpgrade returns. The pro check that counts is the one
        // repeated when REQUEST_FONT comes back.
        proUpgrade(R.string.fonts_upgrade);
        Intent intent = new Intent(this, FontSelectActivity.class);
        startActivityForResult(intent, REQUEST_FONT);
    }

    /**
     * A background thread polls DrawView every 100 ms until it reports where the options belong.
     * It then places the options layout on the UI thread using top and left margins. The loop ends
     * only when a point appears.
     */
    public void moveTextPlacementOptions(){

        new Thread(new Runnable() {
            Point pos = null;
            @Override
            public void run() {
                pos = null;
                while(true){
                    pos = drawView.getTextPlacementOptionsPoint();
                    if(pos != null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The options layout is inflated once and reused, and measured
                                // before DrawView places it by its width; it is added to the
                                // content view only if it is not already attached.
                                if (textPlacementOptions == null) {
                                    textPlacementOptions = (LinearLayout) inflater.inflate(R.layout.text_placement_options, null);
                                }
                                ((Chip)textPlacementOptions.findViewById(R.id.text_size_chip)).setText("" + drawView.getTextSize());
                                textPlacementOptions.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                Point point = drawView.getTextPlacementOptionsPoint();
                                params.topMargin = point.y;
                                params.leftMargin = point.x;
                                if (subContentView.findViewById(R.id.text_options) == null) {
                                    subContentView.addView(textPlacementOptions, params);
                                }
                                textPlacementOptions.setLayoutParams(params);
                            }
                        });
                        return;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Appends the point to the shared list and redraws. Only room mode sends it over the socket,
     * and only while the socket is open, so points drawn while disconnected stay local.
     */
    public void addPoint(CustomPoint customPoint) {

        webList.add(customPoint);
        drawView.updateData();
        if (drawingMode != DRAWING_MODE_OFFLINE && drawingMode != DRAWING_MODE_POST) {
            if (webSocketClient.isOpen()) {
                JsonMessenger.addPoint(webSocketClient, customPoint);
            }
        }
    }

    public void connectWebsocket() {
        connectWebsocket(false);
    }

    /**
     * Set when a second finger touches during text placement and cleared by the next event, which
     * only resets lastTouch.
     */
    boolean dontMove = false;

    /**
     * Each call builds a new client with its own callbacks, posts a "connecting" notice, attaches
     * an SSL socket when one can be made, and connects. With openPublish true, onOpen opens the
     * publish screen after joining, which is how postButtonClicked publishes from a closed
     * connection.
     */
    public void connectWebsocket(final boolean openPublish) {
        Log.d("draw", "connectWebsocket() called");
        AppCompatImageView iv = findViewById(R.id.connectionStatus);
        iv.setImageResource(R.drawable.ic_net_status_connecting);
        draft = new Draft_6455();
        try {
            webSocketClient = new MyWebSocketClient(new URI(WEBSOCKET), draft) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatImageView iv = findViewById(R.id.connectionStatus);
                            iv.setImageResource(R.drawable.ic_net_status);
                        }
                    });
                    // cancelDraw is true while onOpen resets the canvas and sends the join, and
                    // false again at the end.
                    drawView.cancelDraw = true;
                    // Room points are cleared on every (re)connect because the server resends
                    // them.
                    if (drawingMode != DRAWING_MODE_POST && drawingMode != DRAWING_MODE_OFFLINE) {
                        drawView.wPoints.clear();
                        drawView.clearBitmap();
                    }
                    performChat(getResources().getString(R.string.connection_established), false, CHAT_TYPE_SERVER, null);
                    Log.d("draw", "socket connect");
                    if(pw != null){
                        JsonMessenger.joinRoom(webSocketClient, roomID, userID, userName, pw);
                    } else {
                        JsonMessenger.joinRoom(webSocketClient, roomID, userID, userName);
                    }
                    WebSocketMessenger.sendVersionCode(webSocketClient);
                    // With animateDrawing the server streams points, which arrive one by one in
                    // the comma branch of onMessage. Otherwise getRoomData fetches the whole
                    // drawing on a background thread.
                    if (drawingMode != DRAWING_MODE_POST && drawingMode != DRAWING_MODE_OFFLINE) {
                        if (Properties.animateDrawing) {
                            WebSocketMessenger.requestPoints(webSocketClient);
                        } else {
                            getRoomData();
                        }
                    }

                    if (openPublish) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openPublishActivity();
                            }
                        });

                    }
                    drawView.cancelDraw = false;

                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    super.onMessage(bytes);
                    final JSONObject json = getJsonObject(bytes);
                    if (!isFinishing()) {
                        Log.d("draw", "bytes coming");
                        try {
                            // WHAT_COMMENT marks a media chat message; each of its fields is
                            // optional and stays null when absent.
                            if (json.getInt("what") == SharedVars.WHAT_COMMENT) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String pic = null;
                                        String uname = null;
                                        String type = null;
                                        String com = null;
                                        String time = null;
                                        try {
                                            if (json.has("img")) {
                                                pic = json.getString("img");
                                            }
                                            if (json.has("uname")) {
                                                uname = json.getString("uname");
                                            }
                                            if (json.has("type")) {
                                                type = json.getString("type");
                                            }
                                            if (json.has("com")) {
                                                com = json.getString("com");
                                            }
                                            if (json.has("time")) {
                                                time = json.getString("time");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The "img" field is Base64. Once decoded,
                                        // performMediaChat hands it to sendMessage with inRoom
                                        // false, so it is shown here and not sent again.
                                        byte[] imageAsBytes = null;
                                        if (pic != null) {
                                            imageAsBytes = Base64.decode(pic, Base64.DEFAULT);
                                        }
                                        performMediaChat(imageAsBytes, com, uname, type, time);
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onMessage(String message) {
                    if (!isFinishing()) {

                        // "blkd" shows a no-permission alert and closes the screen 1 s later.
                        // "blklsted" closes it at once.
                        if (message.equals("blkd")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Tools.alert(R.string.no_permission, MainActivity.this);
                                    drawView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 1000);
                                }
                            });
                        }
                        if(message.equals("blklsted")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                   finish();
                                }
                            });
                        }
                        // The check is a substring match on the whole message, so any text
                        // containing "left" or "joined" refreshes the participant list.
                        if ((message.contains("left") || message.contains("joined")) && webSocketClient != null && webSocketClient.isOpen()) {
                            requestParticipantsFromServer();
                        }

                        // Computed once for the clear messages, which share the form
                        // "prefix:userID,userName". For "clear:u1,Ann" it is 8, giving userID "u1"
                        // (from 6 to 8) and userName "Ann".
                        int commaIndex = message.indexOf(",");
                        if (message.startsWith("{")) {

                            try {

                                final JSONObject jObj = new JSONObject(message);
                                int what = jObj.getInt("what");
                                // WHAT_PERSON is one participant entry from a "list" reply; it is added
                                // to the shared list and shown as a single-letter chip.
                                if(what == SharedVars.WHAT_PERSON){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SimplePerson person = getPerson(jObj);
                                            UserListActivity.participants.add(person);
                                            ProfileChipView iv = new ProfileChipView(MainActivity.this);
                                            iv.setOnlyShowFirstLetter(true);
                                            iv.setProfileID(Tools.getBaseUID(person.userID), activity);
                                            handleParticipantsHolder.addView(iv);
                                            if(UserListActivity.activity != null){
                                                UserListActivity.activity.setParticipantsViews();
                                            }
                                        }
                                    });
                                } else if(what == SharedVars.WHAT_REMOVE_POINTS_REQUEST){
                                    // A "remUID" removes every point of that user locally without
                                    // sending anything back. Otherwise each entry in "pts" removes
                                    // one matching point. Either way the bitmap is then rebuilt on
                                    // this thread, with the progress bar shown.
                                    JSONArray ptsJson = null;

                                    if(jObj.has("pts")){
                                        ptsJson = jObj.getJSONArray("pts");
                                    }
                                    Log.d("draw9", "WHAT_REMOVE_POINTS_REQUEST " + jObj.has("remUID"));
                                    if(jObj.has("remUID")){
                                        String removeID = jObj.getString("remUID");
                                        undoUserLine(removeID, true, false);
                                    } else if(ptsJson != null) {
                                        for (int i = 0; i < ptsJson.length(); i++) {
                                            JSONObject jObjPoint = ptsJson.getJSONObject(i);
                                            removePoint(jObjPoint.getString("uid"), jObjPoint.getInt("x"), jObjPoint.getInt("y"), jObjPoint.getInt("color"), jObjPoint.getInt("strokeWidth"));
                                        }
                                    }


                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            pb.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // The rebuild order matters: invalidate the data, clear the
                                    // bitmap, redraw all points into it, and only then invalidate
                                    // the view on the UI thread.
                                    drawView.invalidateData();
                                    drawView.clearBitmap();
                                    drawView.preUpdateData();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            drawView.invalidate();
                                            pb.setVisibility(View.GONE);
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (message.startsWith("typing:")) {
                            // The chatter ID is everything after the first colon. activateChatter
                            // then drops any "-suffix".
                            String chatterID = message.substring(message.indexOf(":") + 1);
                            Log.d("drawg", chatterID + " is typing");
                            activateChatter(chatterID);

                        } else if (message.startsWith("M:")) {

                            // In post mode the server's upload-complete message closes the screen.
                            if (message.equals("M:SERVER:Upload Complete") && drawingMode == DRAWING_MODE_POST) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                });

                            } else {
                                // The sender name is the part between "M:" and the next ":".
                                performChat(message.substring(2), message.substring(2).split(":")[0], true, CHAT_TYPE_CHAT, null);
                            }
                        } else if (message.startsWith("reqclear:")) {
                            Log.d("draw", message);
                            // 9 is the length of "reqclear:". The banner runs through
                            // ClearRequestRun on the UI thread.
                            CharSequence userID = message.subSequence(9, commaIndex);
                            CharSequence userName = message.subSequence(commaIndex + 1, message.length());
                            runOnUiThread(new Thread(new ClearRequestRun(userName.toString())));
                        } else if (message.startsWith("clear:")) {
                            Log.d("draw", message);
                            CharSequence userID = message.subSequence(6, commaIndex);
                            final CharSequence userName = message.subSequence(commaIndex + 1, message.length());
                            if (Properties.soundEffects) {
                                MediaPlayer.create(MainActivity.this, R.raw.trash).start();
                            }
                            // "clear" empties the list under its lock before the UI thread clears
                            // the bitmap, redraws and hides any pending banner.
                            synchronized (webList) {
                                webList.clear();
                            }
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    drawView.clearBitmap();
                                    hardInvalidateDrawing();
                                    hideClearRequest();

                                }
                            }));
                            performChat(userName + " " + getResources().getString(R.string.cleared_drawing), false, CHAT_TYPE_SERVER, null);

                        } else if (message.startsWith("clearconfirm:")) {
                            Log.d("draw", message);
                            // 13 is the length of "clearconfirm:". This only redraws and posts a
                            // notice; the list is emptied when the server sends "clear".
                            CharSequence userID = message.subSequence(13, commaIndex);
                            final CharSequence userName = message.subSequence(commaIndex + 1, message.length());
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    drawView.clearBitmap();
                                    hardInvalidateDrawing();
                                }
                            }));
                            performChat(userName + " " + getResources().getString(R.string.also_wants_to_clear), false, CHAT_TYPE_SERVER, null);

                        } else if (message.startsWith("cancelclear:")) {
                            Log.d("draw", message);
                            // 12 is the length of "cancelclear:".
                            CharSequence userID = message.subSequence(12, commaIndex);
                            final CharSequence userName = message.subSequence(commaIndex + 1, message.length());
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    hideClearRequest();
                                }
                            }));
                            performChat(userName + " " + getResources().getString(R.string.canceled_request), false, CHAT_TYPE_SERVER, null);


                        } else if (commaIndex != -1) {
                            // Any other message with a comma is a point. A cut or text point stops
                            // the pencil sound and any other point starts it. The point is added
                            // under the list lock and drawn onto the bitmap from this thread.
                            Log.d("textz", message);
                            CustomPoint cp = Tools.convertDataToPoint(message);
                            if(cp.cut || cp.text != null){
                                makePencilSounds = false;
                            } else {
                                makePencilSounds = true;
                            }
                            synchronized (webList) {
                                webList.add(cp);
                                invalidateDrawing();

                            }
                        } else {
                            performChat(message, false, CHAT_TYPE_SERVER, null);
                        }
                    }
                }

                @NonNull
                private SimplePerson getPerson(final JSONObject jObj) {
                    SimplePerson person = new SimplePerson();
                    try {
                        if (jObj.has("uid")) {
                            person.setUserID(jObj.getString("uid"));
                        }
                        if (jObj.has("uname")) {
                            person.setName(jObj.getString("uname"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return person;
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are printed only in debug builds. The close callback handles the
                    // user-facing state.
                    if(Properties.DEBUG) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCompatImageView iv = findViewById(R.id.connectionStatus);
                            iv.setImageResource(R.drawable.ic_net_status_disconnected);
                        }
                    });

                    if (!isFinishing()) {
                        performChat(getResources().getString(R.string.connection_failed), true, CHAT_TYPE_CONNECTION_FAIL, null);
                    }
                }
            };

        } catch (URISyntaxException e) {
            // A malformed URI is reported as a server notice in the chat.
            performChat(e.getLocalizedMessage(), false, CHAT_TYPE_SERVER, null);
            if(Properties.DEBUG) {
                e.printStackTrace();
            }
        }
        performChat(getResources().getString(R.string.connecting), false, CHAT_TYPE_SERVER, null);

        // The socket factory comes from Tools.getSSLcontext. When no context is returned, no
        // socket is set before connect.
        SSLContext context = Tools.getSSLcontext(getApplicationContext());
        if (context != null) {
            SSLSocketFactory factory = context.getSocketFactory();
            try {
                webSocketClient.setSocket(factory.createSocket());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        webSocketClient.connect();
    }


    /**
     * Cuts the ID at its first dash, so "abc-999" becomes "abc". A matching chip is renewed; if
     * none matches, a new chip is created on the UI thread for that ID.
     */
    public void activateChatter(String fullChatterID) {
        if (fullChatterID.contains("-")) {
            fullChatterID = fullChatterID.substring(0, fullChatterID.indexOf("-"));
        }
        Log.d("drawg", "activateChatter(" + fullChatterID + ");");
        boolean foundChatter = false;
        for (int i = 0; i < chattersGroup.getChildCount(); i++) {
            ProfileChipView chip = (ProfileChipView) chattersGroup.getChildAt(i);

            if (chip != null && chip.getUserID().equals(fullChatterID)) {
                Log.d("drawg", "foundchatter");
                chip.renewChatter();
                foundChatter = true;
            }
        }

        if (!foundChatter) {
            final String finalUid = fullChatterID;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ProfileChipView chip = new ProfileChipView(activity);
                    chip.setBackgroundColor(getResources().getColor(R.color.white_transparent));
                    chip.setAlpha(0.9f);
                    chip.setChipBackgroundColorResource(R.color.white_transparent);
                    chip.setChatterProfileID(finalUid, chattersGroup);

                }
            });

        }
    }

    /**
     * Carries the requester's name to the UI thread. runOnUiThread calls its run directly even
     * when it is wrapped in a Thread, so no new thread starts.
     */
    class ClearRequestRun implements Runnable {
        private String name;

        ClearRequestRun(String n) {
            name = n;
        }

        public void run() {
            showClearRequest(name);
        }
    }


    public void performMediaChat(byte[] bytes, String message, String userName, String type, String time) {


        // inRoom is false, so an incoming media message is shown and listed but never echoed to
        // the server.
        sendMessage(userName, bytes, message, false, type, time);

    }

    public void performChat(String bodyMessage, boolean error, int chat_type, String time) {
        // Adds no sender name and uses the current time when none is given.
        performChat(bodyMessage, null, error, chat_type, time != null ? time : Tools.getTime());
    }

    /**
     * UI work is posted 10 ms later, or 1000 ms later if the previous call was under 200 ms ago,
     * so a burst of notices is spaced out. lastChatTime is updated on every call after scheduling.
     */
    public void performChat(final String bodyMessage, final String userName, final boolean error, final int chat_type, String time) {
        Log.d("mazeg", "performChat");
        int delay = 10;
        if (System.currentTimeMillis() - lastChatTime < 200) {
            delay = 1000;
        }
        drawView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {

                    Log.d("drawm", bodyMessage + " " + chat_type);
                    // While the refresh button is visible (disconnected state), every notice is
                    // dropped rather than queued.
                    if (refreshButton.getVisibility() != View.VISIBLE && !isFinishing()) {
                        // Chat lines only update the notification bar. The chat list entry comes
                        // from sendMessage, which calls this and then adds the message.
                        if (chat_type == CHAT_TYPE_CHAT) {
                            ImageView iv = notificationView.findViewById(R.id.notification_image);
                            iv.setImageResource(R.drawable.ic_message);
                            SpannableString boldUsername = new SpannableString(String.valueOf(userName));
                            boldUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, boldUsername.length(), 0);

                            notificationText.setText(null);
                            notificationText.append(userName + ": " + bodyMessage.subSequence(bodyMessage.indexOf(":") + 1, bodyMessage.length()));

                        } else if (chat_type == CHAT_TYPE_SERVER) {
                            ImageView iv = notificationView.findViewById(R.id.notification_image);
                            iv.setImageResource(R.drawable.ic_message);

                            chatRoomAdapter.addMessage(null, bodyMessage, null, time);
                            notificationText.setText(bodyMessage);

                        } else if (chat_type == CHAT_TYPE_CONNECTION_FAIL) {
                            if (webSocketClient != null && !webSocketClient.isConnecting() && !webSocketClient.isOpen()) {

                                notificationView.clearAnimation();
                                notificationText.setText(bodyMessage);
                                notificationView.setVisibility(View.VISIBLE);
                                ImageView iv = notificationView.findViewById(R.id.notification_image);
                                iv.setImageResource(R.drawable.ic_wifi_off);
                                refreshButton.setVisibility(View.VISIBLE);

                            }
                        }
                        // Failure banners stay until refresh is pressed; all other notices fade
                        // out.
                        if (chat_type != CHAT_TYPE_CONNECTION_FAIL) {
                            animateNotification();
                        }
                        // Sound plays only when error is true, which callers pass for incoming
                        // chat and connection failures.
                        if (Properties.soundEffects && error) {

                            MediaPlayer.create(MainActivity.this, R.raw.msg).start();
                        }
                        chatRoom.post(new Runnable() {
                            @Override
                            public void run() {
                                chatRoom.scrollToPosition(chatRoomAdapter.getItemCount() - 1);
                            }
                        });


                    }
                }
            }
        }, delay);
        this.lastChatTime = System.currentTimeMillis();


    }

    private JSONObject getJsonObject(ByteBuffer bytes) {
        // Decodes the whole backing array rather than the position-to-limit range. A parse failure
        // returns null.
        byte[] completeByteBuffer = bytes.array();
        String completeBytes = new String(completeByteBuffer, StandardCharsets.UTF_8);
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(completeBytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;

    }

    public void refreshButtonClicked(View v) {
        // The refresh button is hidden before reconnecting, so performChat stops dropping notices
        // and the "connecting" one shows.
        refreshButton.setVisibility(View.GONE);
        connectWebsocket();

    }

    /**
     * The bar is shown, then fades out after 3 s over 4 s. At the end it is hidden only if the
     * refresh button is gone, so a failure banner shown meanwhile stays.
     */
    public void animateNotification() {
        if (notificationView.getVisibility() == View.GONE) {
            this.notificationView.setVisibility(View.VISIBLE);
        }
        Animation fadeOut = new AlphaAnimation(1, 0);  // AlphaAnimation
        fadeOut.setStartOffset(3000);
        fadeOut.setDuration(4000);
        fadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (refreshButton.getVisibility() == View.GONE) {
                    notificationView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });
        notificationView.startAnimation(fadeOut);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The media thread checks this flag and keeps the pencil sound off until onResume clears
        // it.
        activityPaused = true;
        if (pencilMp != null) {
            if (pencilMp.isPlaying()) {
                pencilMp.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityPaused = false;
        // Reconnects only in room mode and only when there is no client or it is neither open nor
        // connecting. The participant request afterwards does nothing unless the socket is already
        // open.
        if (webSocketClient == null || (!webSocketClient.isOpen() && !webSocketClient.isConnecting())) {
            //websocket connect

            refreshButton.setVisibility(View.GONE);

            if (drawingMode != DRAWING_MODE_POST && drawingMode != DRAWING_MODE_OFFLINE) {

                connectWebsocket();
            }

        }
        requestParticipantsFromServer();

    }

    @Override
    public void finish() {
        // After super.finish it releases the drawing view and closes the socket. With a sound
        // player it sets destroySound, waits for the media thread to leave its loop (at most about
        // one 300 ms sleep), then stops and releases the player.
        super.finish();
        if (drawView != null) {
            drawView.finish();
        }

        closeWebSocket();

        if (pencilMp != null) {
            destroySound = true;
            try {
                mediaThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pencilMp.stop();
            pencilMp.release();
            pencilMp = null;
            drawView = null;
        }

    }

    /**
     * inRoom sends the message to the server; otherwise it is an incoming message shown as a
     * notification. Either way the text and any image are added to the local chat list. Only GIF,
     * PNG and JPEG types become images.
     */
    public void sendMessage(String userName, byte[] bytes, String message, boolean inRoom, String type, String time) {

        if (inRoom) {
            if (webSocketClient != null) {

                // The chat text, image bytes, sender and MIME type are wrapped in a TYPE_MESSAGE
                // server object and sent through DrawView.
                UniversialServerObject3 obj = new UniversialServerObject3(UniversialServerObject3.TYPE_MESSAGE);


                obj.message = obj.new SerializableChatMessage(message, bytes, userName);
                obj.message.setType(type);
                DrawView.sendServerObject(obj, webSocketClient);
            }
        } else {
            // An incoming message without text is announced with the "new GIF" string.
            performChat(message != null ? message : getResources().getString(R.string.new_gif), userName, true, CHAT_TYPE_CHAT, time);
        }
        Drawable imageDrawable = null;
        // GIF bytes become an animated drawable; PNG and JPEG become a bitmap. Other types,
        // including "type/text", get no image.
        if("image/gif".equals(type)){
            try {
                imageDrawable = new GifDrawable(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("image/png".equals(type) || "image/jpeg".equals(type)){
            InputStream is = new ByteArrayInputStream(bytes);
            imageDrawable = new BitmapDrawable(getResources(), is);
        }

        // The local list entry is stamped with the current time, not the time argument.
        chatRoomAdapter.addMessage(userName, message, imageDrawable, Tools.getTime());
    }

    public void endSend() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        if (Properties.soundEffects) {

            MediaPlayer.create(this, R.raw.msgsend).start();
        }

    }

    /**
     * Requires an open socket and non-empty text. It sends with type "type/text", clears the
     * field, hides the keyboard and scrolls to the newest message.
     */
    public void sendButtonPressed(View view) {
        if (webSocketClient.isOpen() && messageInput.getText().toString().length() > 0) {
            sendMessage(userName, null, messageInput.getText().toString(), true, "type/text", Tools.getTime());
            messageInput.setText("");
            endSend();
            chatRoom.post(new Runnable() {
                @Override
                public void run() {
                    chatRoom.scrollToPosition(chatRoomAdapter.getItemCount() - 1);
                }
            });

        }
    }

    public void refreshButtonPressed(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Offline and post modes clear at once;
                // room mode only sends a clear request that the other users must answer.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (drawingMode == DRAWING_MODE_OFFLINE || drawingMode == DRAWING_MODE_POST) {
                        if (Properties.soundEffects) {

                            MediaPlayer.create(MainActivity.this, R.raw.trash).start();
                        }
                        webList.clear();
                        drawView.clearBitmap();
                        drawView.updateData();
                    } else if (webSocketClient != null) {
                        if (webSocketClient.isOpen()) {
                            webSocketClient.send("clear");
                        }

                        performChat(getResources().getString(R.string.request_sent), false, CHAT_TYPE_SERVER, null);
                    }
                }

            }
        };

        // Offline and post modes warn of an immediate delete; room mode warns that a request goes
        // to the others.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (drawingMode == DRAWING_MODE_OFFLINE || drawingMode == DRAWING_MODE_POST) {
            builder.setMessage(R.string.delete_drawing_confirm_offline);
        } else {
            builder.setMessage(R.string.delete_drawing_confirm);
        }
        builder.setTitle(R.string.delete_drawing).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Leaves the eraser and colour-pick mode first, so the picker starts from a real colour. The
     * result is handled under REQUEST_CODE_COLOR.
     */
    public void paletteButtonPressed(View v) {
        leaveEraser();
        
        if(colorPicking){
            colorPicking = false;
            findViewById(R.id.pick).setBackgroundResource(R.drawable.ring);
        }
        
        Intent i = new Intent(this, ColorPickerActivity.class);
        i.putExtra("currentcolor", currentColor);
        i.putExtra("colorid", 0);
        startActivityForResult(i, REQUEST_CODE_COLOR);
    }

    /**
     * The result (REQUEST_TEXT_CODE_COLOR) only recolours the text being placed; currentColor and
     * the saved colour stay as they are.
     */
    public void textColorPressed(View v) {
        leaveEraser();
        Intent i = new Intent(this, ColorPickerActivity.class);
        i.putExtra("currentcolor", currentColor);
        i.putExtra("colorid", 0);
        startActivityForResult(i, REQUEST_TEXT_CODE_COLOR);
    }

    /**
     * The result (REQUEST_WEIGHT_SIZE) sets and persists the stroke width.
     */
    public void sizeButtonPressed(View v) {
        Intent i = new Intent(this, WeightPickerActivity.class);
        i.putExtra("currentweight", currentStrokeWidth);
        startActivityForResult(i, REQUEST_WEIGHT_SIZE);

    }

    public void backButtonPressed(View v) {
        finish();
    }

    boolean zoomPicking;

    /**
     * zoomLevel is static on DrawView. At level 2 a press goes to 3. Otherwise a press cancels
     * zoom picking, starts it at level 1, or unzooms at any other level. A full cycle: 1, press
     * (pick), lift on canvas (2), press (3), press (unzoom).
     */
    public void zoomButtonPressed(View v) {
        Log.d("draz", "Zoom:" + DrawView.zoomLevel);
        if (DrawView.zoomLevel == 2) {
            DrawView.zoomLevel = 3;
            drawView.invalidate();
            ((AppCompatImageButton) findViewById(R.id.zoom)).setImageResource(R.drawable.ic_zoom_out);
        } else {

            if (zoomPicking) {
                stopZoomPicking();
                drawView.clearZoom();
            } else if (DrawView.zoomLevel == 1) {
                v.setBackgroundResource(R.drawable.ring_pressed);
                zoomPicking = true;
            } else {
                unZoom();
            }
        }

    }

    /**
     * Also called before text placement, so text is always placed unzoomed.
     */
    public void unZoom() {
        ((AppCompatImageButton) findViewById(R.id.zoom)).setImageResource(R.drawable.ic_zoom_in);
        drawView.clearZoom();
        zoomPicking = false;
        findViewById(R.id.zoom).setBackgroundResource(R.drawable.ring);
    }

    public void stopZoomPicking() {
        zoomPicking = false;
        findViewById(R.id.zoom).setBackgroundResource(R.drawable.ring);
    }

    /**
     * Points reach UserListActivity through its static field, not the intent. Up to 20
     * contributors go as a split array. A removal chosen there returns as "remUID".
     */
    public void profileButtonPressed(View v) {
        Intent userListIntent = new Intent(this, UserListActivity.class);
        UserListActivity.points = webList;
        userListIntent.putExtra("profilename", userName);
        userListIntent.putExtra("userid", userID);
        userListIntent.putExtra("ownerUID", ownerUserID);
        String contributors = null;
        contributors = webList.getContribString(userID, false, 20);
        if (contributors != null && contributors.length() > 0) {
            userListIntent.putExtra("contributors", contributors.split(","));
        }
        startActivityForResult(userListIntent, PROFILES_VIEW_ACTIVITY);
        requestParticipantsFromServer();


    }

    /**
     * Only with an open socket. It empties the static participant list and chips, then sends
     * "list". The server answers with one WHAT_PERSON message per participant, which onMessage
     * adds back.
     */
    public void requestParticipantsFromServer() {
        Log.d("draw9", "requestParticipantsFromServer");
        if (webSocketClient != null && webSocketClient.isOpen()) {
            if (UserListActivity.participants != null) {
                UserListActivity.participants.clear();
            } else {
                UserListActivity.participants = new ArrayList<>();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    handleParticipantsHolder.removeAllViews();
                }
            });

            webSocketClient.send("list");
            if (UserListActivity.activity != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        UserListActivity.activity.setParticipantsViews();
                    }
                });
            }
            Log.d("draw9", "send list");
        }
    }

    /**
     * Toggles the eraser and cancels colour picking. Turning the eraser off restores the saved
     * colour, which ERASER_COLOR never overwrites.
     */
    public void eraserButtonPressed(View v) {
        if(colorPicking){
            colorPicking = false;
            findViewById(R.id.pick).setBackgroundResource(R.drawable.ring);
        }
        if (currentColor == ERASER_COLOR) {
            currentColor = pref.getInt("currentcolor", Color.BLACK);
            v.setBackgroundResource(R.drawable.ring);
        } else {
            // ERASER_COLOR is a sentinel, not a real colour, and the saved colour is restored when
            // leaving the eraser; every tool that needs a real colour calls leaveEraser.
            currentColor = ERASER_COLOR;
            v.setBackgroundResource(R.drawable.ring_pressed);
        }
    }

    /**
     * Leaves the eraser for the saved colour, for tools that need a real colour.
     */
    private void leaveEraser() {
        if (currentColor == ERASER_COLOR) {
            currentColor = pref.getInt("currentcolor", Color.BLACK);
            findViewById(R.id.erase).setBackgroundResource(R.drawable.ring);
        }
    }

    boolean colorPicking;

    public void pickButtonPressed(View v) {
        leaveEraser();

        // Also called by the touch listener on lift, which ends colour picking after a single
        // pick.
        colorPicking = !colorPicking;
        if (colorPicking) {
            v.setBackgroundResource(R.drawable.ring_pressed);
        } else {
            v.setBackgroundResource(R.drawable.ring);
        }
    }

    public void confirmTextClicked(View v){
        placingText = false;
        subContentView.removeView(textPlacementOptions);
        // The confirmed text becomes one point tagged with the local line ID, so undo removes it
        // as a single step.
        CustomPoint customTextPoint = drawView.confirmTextPlacement();
        customTextPoint.lineID = getUserLineID();
        addPoint(customTextPoint);
    }

    public void cancelTextClicked(View v){
        placingText = false;
        subContentView.removeView(textPlacementOptions);
        drawView.cancelTextPlacement();
    }

    public void textBoldPressed(View v){
        drawView.toggleBoldText();

    }

    boolean placingText;

    /**
     * Caps input at 1000 characters. Placement starts only for non-empty text, with the current
     * colour, and the options layout is positioned once DrawView reports where.
     */
    public void textButtonPressed(View v) {
        leaveEraser();
        unZoom();
        AppCompatEditText editText = new AppCompatEditText(this);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_text);
        builder.setView(editText).setPositiveButton(R.string.add_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(editText.getText() != null && editText.getText().length() > 0) {
                    placingText = true;
                    drawView.setText(editText.getText().toString(), currentColor);
                    moveTextPlacementOptions();
                }
                editText.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.cancel();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                placingText = false;
                editText.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        // Display the alert dialog on interface
        dialog.show();
    }

    boolean linePicking;

    public void lineButtonPressed(View v) {
        leaveEraser();
        // Line mode toggles off again automatically once a line is committed in the touch
        // listener.
        linePicking = !linePicking;
        if (linePicking) {
            v.setBackgroundResource(R.drawable.ring_pressed);
        } else {
            v.setBackgroundResource(R.drawable.ring);
        }
    }

    public void moreButtonPressed(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        CharSequence[] items = {getResources().getString(R.string.upload_to_gallery), getResources().getString(R.string.save_to_device), getResources().getString(R.string.save_drawing), getResources().getString(R.string.open_drawing)};
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The case numbers follow the order of the items array, so both must change
                // together.
                switch (which) {
                    case 0:
                        postButtonClicked(null);
                        break;

                    case 1:
                        requestExport();
                        break;

                    case 2:
                        drawView.saveDrawing();
                        break;


                    case 3:
                        pickDrawing();
                        break;

                }
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The points reach RoomViewerActivity through its static preview, with up to 25 contributors.
     * The REQUEST_PUBLISH result uploads them.
     */
    public void openPublishActivity() {
        Intent publishIntent = new Intent(activity, RoomViewerActivity.class);
        publishIntent.putExtra("userid", userID);
        publishIntent.putExtra("profilename", userName);
        String contributors = null;
        contributors = webList.getContribString(userID, false, 25);
        if (contributors != null && contributors.length() > 0) {
            publishIntent.putExtra("contributors", contributors.split(","));
        }
        publishIntent.putExtra("publish", true);
        RoomPreview r = new RoomPreview();
        r.setPoints(webList);
        RoomViewerActivity.preview = r;
        startActivityForResult(publishIntent, REQUEST_PUBLISH);
    }

    //Export media requested
    public void requestExport() {
        // Without write permission it asks first; onRequestPermissionsResult saves once the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_EXPORT_MEDIA);
        } else {
            drawView.saveImageToDeviceGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check which request we're responding to
        if (requestCode == PERMISSIONS_REQUEST_EXPORT_MEDIA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                drawView.saveImageToDeviceGallery();
            }
        }
    }

    public void notificationClicked(View v) {
        // Turns panel touch on, so the user can drag it down; the slide listener turns it off
        // again on collapse.
        drawer.setPanelState(PanelState.EXPANDED);
        drawer.setTouchEnabled(true);
    }

    public void postButtonClicked(View v) {
        // When not connected, it connects with openPublish true, and onOpen opens the publish
        // screen after joining.
        if (webSocketClient != null && webSocketClient.isOpen()) {
            openPublishActivity();
        } else {
            connectWebsocket(true);
        }

    }

    /**
     * Returns whether a client existed to close.
     */
    public boolean closeWebSocket() {
        Log.d("draw", "closeWebSocket() called");
        if (webSocketClient != null) {
            webSocketClient.close();
            return true;
        }
        return false;
    }

    /**
     * Checks every 300 ms: the sound plays while makePencilSounds is set and the screen is
     * visible, and pauses otherwise. The loop exits once pencilMp is null or destroySound is set,
     * which finish relies on before releasing the player.
     */
    public void startMediaListener() {
        mediaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (pencilMp != null && !destroySound) {
                        if (makePencilSounds && !activityPaused) {
                            if (!pencilMp.isPlaying()) {
                                pencilMp.start();
                            }
                        } else {
                            if (pencilMp.isPlaying()) {
                                pencilMp.pause();

                            }
                        }
                    }
                    if (pencilMp == null || destroySound) {
                        break;
                    }
                }

            }
        });
        mediaThread.start();

    }

    @Override
    public void onBackPressed() {

        // Back first collapses an expanded panel. Otherwise it leaves and starts MaterialActivity
        // as the only activity of a new task.
        if (drawer.getPanelState() == PanelState.EXPANDED) {
            drawer.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            Intent mainIntent = new Intent(this, MaterialActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    public void handleClicked(View v) {
        Log.d("drawz", "handleClicked");
        if (drawer.getPanelState() == PanelState.EXPANDED) {
            drawer.setPanelState(PanelState.COLLAPSED);
        }
    }

    private void invalidateDrawing() {
        // Draws only points not yet on the bitmap and uses postInvalidate, because this runs on
        // the socket thread. Nothing happens before DrawView has a canvas.
        if (drawView.canvas != null) {
            drawView.drawToBit();
            drawView.postInvalidate();
        }
    }

    /**
     * Marks every point as not drawn, so updateData draws them all again onto a freshly cleared
     * bitmap.
     */
    private void hardInvalidateDrawing() {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (webList) {
                    Iterator<CustomPoint> iterator = webList.iterator();

                    while (iterator.hasNext()) {
                        iterator.next().drawn = false;
                    }
                }
                drawView.updateData();
            }
        }));
    }

    public void messagesClick(View v) {
        requestParticipantsFromServer();
        drawer.setPanelState(PanelState.EXPANDED);
        drawer.setTouchEnabled(true);
    }

    /**
     * Removes only the newest point whose line id contains uid and whose position, colour and width
     * all match, so duplicate points go one at a time.
     */
    public void removePoint(String uid, int x, int y, int color, int stroke) {
        Log.d("drawzz", "rem:" + uid + "," + x + "," + y);
        synchronized (webList) {
            for (int i = webList.size() - 1; i >= 0; i--) {

                // Because the match is by substring, uid "abc" matches points tagged "abc" and
                // "abc-999".
                if (webList.get(i).getLineID().contains(uid)) {
                    if (webList.get(i).x == x && webList.get(i).y == y && webList.get(i).color == color && webList.get(i).strokeWidth == stroke) {
                        webList.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * True if any point carries this device's line ID (see getUserLineID).
     */
    public boolean doesUserLocalEditsExist(){
        synchronized (webList) {
            Iterator<CustomPoint> iterator = webList.iterator();
            while (iterator.hasNext()) {
                CustomPoint pointToCheck = iterator.next();
                if (pointToCheck.getLineID().equals(getUserLineID())) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True if any point carries the bare user ID, as points loaded from the server for this user
     * do.
     */
    public boolean doesUserServerEditsExist(){
        synchronized (webList) {
            Iterator<CustomPoint> iterator = webList.iterator();
            while (iterator.hasNext()) {
                CustomPoint pointToCheck = iterator.next();
                if (pointToCheck.getLineID().equals(userID)) {
                    return true;
                }
            }
        }
        return false;
    }





    public void undoClicked(View v) {
        // Points drawn on this device are undone before points tagged with the bare user ID.
        if(doesUserLocalEditsExist()){
            undoUserLine(getUserLineID(), false, true);
        } else if(doesUserServerEditsExist()){
            undoUserLine(userID, false, true);
        }

    }

    public void removePointsFromServer(ArrayList<CustomPoint> points, String userID, boolean removeAllByUser){
        Log.d("draw8", "removePointsFromServer:" + removeAllByUser);
        // Nothing is sent in post mode or without an open socket. The server gets the base UID.
        if (drawingMode != DRAWING_MODE_POST) {
            if (webSocketClient != null && webSocketClient.isOpen()) {
                JsonMessenger.removePoints(webSocketClient, points, activity, Tools.getBaseUID(userID), removeAllByUser);

            }
        }
    }

    /**
     * Walks backward from the newest point. With removeAllByUser, every point whose line ID
     * contains uidToRemove goes. Otherwise the newest matching cut or text point is found first:
     * text is removed alone; a cut starts removal of that user's earlier non-text points up to,
     * but not including, their previous cut. Example (newest last, B is another user): a1 a2 a3cut
     * b1 a4 a5 a6cut removes a6cut, a5 and a4, skips b1 and stops at a3cut.
     */
    public void undoUserLine(String uidToRemove, boolean removeAllByUser, boolean sendRequestPoints) {
        int i = webList.size();
        boolean pointNeededToBeRemoved = false;
        boolean foundPencilLine = false;
        ArrayList<CustomPoint> pointsToRemoveFromServer = new ArrayList<>();
        if (i > 0) {
            boolean repeatRemoval = true;
            // Drawing is paused while points are removed. It resumes on the UI thread after the
            // rebuild.
            drawView.setPauseDrawing(true);
            synchronized (webList) {
                while (repeatRemoval) {
                    i--;
                    if (webList.get(i).lineID.contains(uidToRemove)) {
                        if (removeAllByUser) {
                            pointsToRemoveFromServer.add(webList.get(i));
                            webList.remove(i);
                            pointNeededToBeRemoved = true;
                        } else {

                            // Matching non-cut points newer than the first cut or text point
                            // found, such as an unfinished stroke, are skipped rather than
                            // removed.
                            if (!foundPencilLine) {
                                if (webList.get(i).cut) {

                                    pointsToRemoveFromServer.add(webList.get(i));
                                    webList.remove(i);
                                    foundPencilLine = true;
                                    pointNeededToBeRemoved = true;
                                } else if (webList.get(i).text != null) {
                                    pointsToRemoveFromServer.add(webList.get(i));
                                    webList.remove(i);
                                    foundPencilLine = true;
                                    repeatRemoval = false;
                                    pointNeededToBeRemoved = true;
                                }
                            } else {
                                if(webList.get(i).cut){
                                    repeatRemoval = false;
                                } else if (webList.get(i).text == null) {
                                    pointsToRemoveFromServer.add(webList.get(i));
                                    webList.remove(i);
                                    pointNeededToBeRemoved = true;
                                }
                            }

                        }
                    }
                    // The scan stops at the first element, so no index below 0 is read.
                    if (i == 0) {
                        repeatRemoval = false;
                    }


                }
                // The collected points go to the server inside the list lock, before the redraw.
                if (sendRequestPoints) {
                    removePointsFromServer(pointsToRemoveFromServer, uidToRemove, removeAllByUser);
                }
            }
            if (pointNeededToBeRemoved) {
                if (Properties.soundEffects) {
                    MediaPlayer.create(MainActivity.this, R.raw.erase).start();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress bar appears only for lists over 2000 points, where the rebuild
                    // is slow.
                    if (webList.size() > 2000) {
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The full redraw runs on a background thread in the same order as in the
            // remove-points message handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    drawView.invalidateData();
                    drawView.clearBitmap();
                    drawView.preUpdateData();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawView.setPauseDrawing(false);
                            drawView.invalidate();
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        }
    }

    public void clearNowClicked(View v) {
        hideClearRequest();
        // Answers the banner with "clearconfirm"; the server's "clear" message then empties the
        // canvas.
        if(webSocketClient.isOpen()) {
            webSocketClient.send("clearconfirm");
        }

    }

    public void cancelClearClicked(View v) {
        hideClearRequest();
        // Answers the banner with "cancelclear".
        if(webSocketClient.isOpen()) {
            webSocketClient.send("cancelclear");
        }

    }

    /**
     * Runs only while the banner is hidden, so a second request during a countdown is ignored. The
     * timer ticks every second after a 1 s delay and shows 5 down to 0; at 0 it stops and hides
     * the banner, so the banner lasts about 6 s.
     */
    public void showClearRequest(String name) {
        if (cancelRequestLayout.getVisibility() == View.GONE) {
            cancelRequestLayout.findViewById(R.id.draw_clear_now).setEnabled(true);
            cancelRequestLayout.findViewById(R.id.draw_cancel_clear).setEnabled(true);

            ((TextView) cancelRequestLayout.findViewById(R.id.draw_clear_request_message_tv)).setText(name + " " + getResources().getText(R.string.clear_request));
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.float_up);
            cancelRequestLayout.startAnimation(anim);
            cancelRequestLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.draw_clear_now)).setText(R.string.clear_now);
            timeUntilClearRequestGone = 6;


            if (clearRequestTimer != null) {
                clearRequestTimer.cancel();
            }
            clearRequestTimer = new Timer();
            clearRequestTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timeUntilClearRequestGone--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.draw_clear_now))
                                    .setText(getResources().getText(R.string.clear_now) + "(" + timeUntilClearRequestGone + ")");
                        }
                    });
                    if (timeUntilClearRequestGone == 0) {
                        cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideClearRequest();
                            }
                        });

                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Cancels the countdown and disables both buttons during the hide animation, so a tap cannot
     * send twice. The banner becomes GONE only when the animation ends.
     */
    public void hideClearRequest() {
        if (cancelRequestLayout.getVisibility() == View.VISIBLE) {
            if (clearRequestTimer != null) {
                clearRequestTimer.cancel();
            }
            cancelRequestLayout.findViewById(R.id.draw_clear_now).setEnabled(false);
            cancelRequestLayout.findViewById(R.id.draw_cancel_clear).setEnabled(false);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.hide);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    cancelRequestLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            cancelRequestLayout.startAnimation(anim);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWinFocus) {
        super.onWindowFocusChanged(hasWinFocus);
        // Immersive mode is applied again whenever focus returns, because dialogs and other
        // activities can bring the system bars back.
        if (hasWinFocus) {
            immersionMode();
        }
    }

    public void exitImmersionMode() {
        View decorView = getWindow().getDecorView();

        // Keeps only LAYOUT_STABLE, which shows the system bars again.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        decorView.setSystemUiVisibility(uiOptions);
    }
    public void immersionMode() {
        // Hide the status bar and set immersive mode
        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);

    }

    /**
     * Shows the loader, then fetches the room on a background thread, hashing the password only
     * when it is non-empty. On success the room points replace the list and are drawn. On failure
     * the loader hides and the failure banner is queued, unless the refresh button already shows.
     */
    public void getRoomData(){
        runOnUiThread(new Runnable() {
            public void run() {
                drawView.showLoader();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String textPassword = null;
                Log.d("draw9", "pwg set:" + (pw != null));
                if(pw != null && pw.length() > 0){
                    textPassword = Tools.MD5(pw);
                }
                RoomPreview preview = NetTools.getRoomData(pref, roomID, textPassword, activity);
                if (preview != null && drawView != null && drawView.wPoints != null) {
                    drawView.wPoints.clear();
                    drawView.addRoomPoints(preview.getPoints());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            drawView.drawToBit();
                            drawView.invalidate();
                            drawView.hideLoader();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (refreshButton.getVisibility() != View.VISIBLE) {
                                drawView.hideLoader();
                                performChat(getResources().getString(R.string.connection_failed), true, CHAT_TYPE_CONNECTION_FAIL, null);
                            }


                        }
                    });
                }

            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results are ignored below.
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        Log.d("paint", "onActivityResult");
        // Cancelled or empty results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        switch (requestCode) {
            // This result reads "replaceDrawing" with a default of false, so a picked drawing is
            // added to the canvas unless the picker says otherwise. Opening waits 100 ms, as in
            // onCreate.
            case REQUEST_OPEN_DRAWING:
                final String filePath = data.getExtras().getString("drawing");
                final boolean replace = data.getExtras().getBoolean("replaceDrawing", false);
                final String name = data.getExtras().getString("drawingTitle");

                drawView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openDrawing(filePath, name, replace);
                    }
                }, 100);

                break;
            case REQUEST_PUBLISH:
                // Upload tags arrive as the "categories" list; the upload uses the preview's
                // points and the current socket.
                ArrayList tags = null;
                if(data.getExtras() != null) {
                    tags = data.getExtras().getParcelableArrayList("categories");
                }
                if (RoomViewerActivity.preview != null) {
                    drawView.uploadImageToOnlineGallery(RoomViewerActivity.preview.getPointsArray(), webSocketClient, userID, tags);
                }
                Toast.makeText(activity, R.string.please_wait, Toast.LENGTH_LONG).show();

                break;

            case REQUEST_CODE_COLOR:

                currentColor = data.getExtras().getInt("color");
                // The colour is saved with commit, which writes synchronously, where the touch
                // listener uses apply.
                pref.edit().putInt("currentcolor", currentColor).commit();
                break;

            case REQUEST_TEXT_CODE_COLOR:
                int newColor = data.getExtras().getInt("color");
                drawView.setTextColor(newColor);
                break;
            case REQUEST_WEIGHT_SIZE:
                currentStrokeWidth = data.getExtras().getInt("weight");
                pref.edit().putInt("currentstrokewidth", currentStrokeWidth).commit();
                sizeButton.setText("" + currentStrokeWidth);
                break;
            case REQUEST_FONT_SIZE:
                // Only reachable from the size chip inside the options layout, so
                // textPlacementOptions has already been inflated.
                int weight = data.getExtras().getInt("weight");
                drawView.setTextSize(weight);
                ((Chip)textPlacementOptions.findViewById(R.id.text_size_chip)).setText("" + weight);
                moveTextPlacementOptions();
                break;
            case REQUEST_FONT:
                if (data.hasExtra("font")) {
                    // The pro check is repeated here. A non-pro user's font choice is dropped and
                    // the purchase flow starts.
                    if(proUpgrade(R.string.fonts_upgrade)){
                        int fontID = data.getIntExtra("font", 0);
                        drawView.setFont(fontID);
                    }

                }
                break;
            case PROFILES_VIEW_ACTIVITY:
                if (data.hasExtra("remUID")) {
                    String removeID = (String) data.getExtras().get("remUID");
                    if (removeID != null) {
                        // Removing one's own user ID also removes points tagged with the local
                        // line ID. Both removals are then sent to the server.
                        if(removeID.equals(userID)){
                            undoUserLine(getUserLineID(), true, true);
                        }
                        undoUserLine(removeID, true, true);

                    }
                }
        }
    }

    public void pickDrawing() {
        // The result comes back under REQUEST_OPEN_DRAWING.
        Intent i = new Intent(this, OpenDrawingActivity.class);
        i.putExtra("replace", false);
        startActivityForResult(i, REQUEST_OPEN_DRAWING);
    }

    /**
     * The title changes only when replacing. The file must hold a serialized String array: the
     * stream accepts only String[] and String classes and rejects proxy classes. Parse errors
     * inside setStringPointData are printed, and the result is still applied. An IOException or
     * ClassNotFoundException before updateData or addData leaves the points unchanged, though the
     * title may already have changed.
     */
    public void openDrawing(String filePath, String newDrawingTitle, boolean replace) {
        if (replace) {
            drawView.drawingTitle = newDrawingTitle;
        }
        PointsArray tempWPoints = new PointsArray();
        try {
            FileInputStream fileIn = new FileInputStream(new File(filePath));
            ObjectInputStream in = new ObjectInputStream(fileIn) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String className = desc.getName();
                    if (!className.equals(String[].class.getName()) && !className.equals(String.class.getName())) {
                        throw new InvalidClassException(className, "Unexpected class in drawing file");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in drawing file");
                }
            };
            String pointsData[] = (String[]) in.readObject();
            try {
                tempWPoints.setStringPointData(pointsData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            in.close();
            fileIn.close();
            if (replace) {
                // Replace swaps in the loaded points; otherwise they are added to the current
                // ones. Either way the bitmap is cleared and redrawn.
                drawView.updateData(tempWPoints);
            } else {
                drawView.addData(tempWPoints);
            }
            drawView.clearBitmap();
            drawView.updateData();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the screen chrome for the orientation. It removes the old top bar, bottom bar and
     * notification view, re-adds the notification, and inflates new toolbars with the buttons for
     * the current mode. The views are new, so pressed states and sizeButton must be restored.
     * onCreate also calls it, before any toolbar exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (findViewById(R.id.top_contents) != null) {
            subContentView.removeView(findViewById(R.id.top_contents));
        }
        if (findViewById(R.id.bottom_contents) != null) {
            subContentView.removeView(findViewById(R.id.bottom_contents));
        }
        if (subContentView.findViewById(R.id.notification_view) != null) {
            subContentView.removeView(notificationView);
        }
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Landscape puts the notification at the start, 10 dp down, with a rotated border;
        // portrait centres it 70 dp down with a full border.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomParams.gravity = Gravity.START;
            bottomParams.topMargin = Tools.numtodp(10, this);
            notificationView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_rotated, getTheme()));
        } else {
            bottomParams.topMargin = Tools.numtodp(70, this);
            bottomParams.gravity = Gravity.CENTER_HORIZONTAL;
            notificationView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_full, getTheme()));
        }

        // Removing again before adding ensures the view has no parent, since addView fails on a
        // view that is still attached.
        subContentView.removeView(notificationView);
        subContentView.addView(notificationView, bottomParams);



        //bottom item
        bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomParams.gravity = Gravity.START | Gravity.BOTTOM;
        } else {
            bottomParams.gravity = Gravity.END | Gravity.BOTTOM;
        }
        bottomParams.bottomMargin = Tools.numtodp(20, this);

        LinearLayout bottomLay = (LinearLayout) inflater.inflate(R.layout.draw_bottom_layout_new, null);

        bottomLay.setId(R.id.bottom_contents);
        // Post mode drops the messages button, offline mode drops messages and upload, and room
        // mode drops upload.
        if (drawingMode == DRAWING_MODE_POST) {
            bottomLay.removeView(bottomLay.findViewById(R.id.messages_button));
        } else if (drawingMode == DRAWING_MODE_OFFLINE) {
            bottomLay.removeView(bottomLay.findViewById(R.id.messages_button));
            bottomLay.removeView(bottomLay.findViewById(R.id.upload_drawing));
        } else if(drawingMode == DRAWING_MODE_ROOM){
            bottomLay.removeView(bottomLay.findViewById(R.id.upload_drawing));
        }
        subContentView.addView(bottomLay, bottomParams);
        //top item

        ViewGroup topLay = (ViewGroup) inflater.inflate(R.layout.draw_top_contents, null);
        topLay.setHorizontalScrollBarEnabled(false);
        topLay.setVerticalScrollBarEnabled(false);
        topLay.setId(R.id.top_contents);
        if ((drawingMode == DRAWING_MODE_OFFLINE || drawingMode == DRAWING_MODE_POST) && !webList.containsPointsByOthers(userID)) {
            topLay.findViewById(R.id.account).setVisibility(View.GONE);
        }
        // The new buttons start unpressed, so the eraser, pick and line states are copied from the
        // current flags.
        if (currentColor == ERASER_COLOR) {
            topLay.findViewById(R.id.erase).setBackgroundResource(R.drawable.ring_pressed);
        }
        if(colorPicking){
            topLay.findViewById(R.id.pick).setBackgroundResource(R.drawable.ring_pressed);
        }
        if(linePicking){
            topLay.findViewById(R.id.line).setBackgroundResource(R.drawable.ring_pressed);
        }
        ViewGroup.LayoutParams topParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subContentView.addView(topLay, topParams);

        // The size button is new, so the static reference is re-bound and its label reset.
        sizeButton = findViewById(R.id.size);
        sizeButton.setText("" + currentStrokeWidth);

        // The new toolbars were added on top of the panel, so it is raised again to stay above
        // them.
        drawer.bringToFront();


    }


    @Override
    public void OnRotationChange(RotationGestureDetector rotationDetector) {
        // Adds the detector's angle change to DrawView's current text rotation and passes the sum
        // to drawView.setRotation.
        drawView.setRotation(drawView.getTextRotation() + rotationDetector.getAngleChange());
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {

    }
}
