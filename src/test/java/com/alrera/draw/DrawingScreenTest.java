/*
 * Robolectric tests that start MainActivity as a drawing screen, feed synthetic touches to its
 * static DrawView canvas and click its tool bars, then check the static point list
 * MainActivity.webList, pixels of the canvas bitmap, stored preferences and the activities,
 * dialogs and toasts that follow. setUp writes a fresh user id, a red brush and width 20 into
 * default preferences before the activity starts, and the assertions compare against those values.
 * The helpers turn points of the 700-unit square into view pixels through DrawView.getDrawArea and
 * zoomness, find the unlabelled tool buttons by their text, pass results between started
 * activities and work the latest dialog. webList, drawView and the zoom fields are static and
 * outlive each activity, so setUp and tearDown clear the list. After each action the main looper
 * is run with idle(), and waitFor polls for work that finishes later.
 */
package com.alrera.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.draw.ui.MaterialActivity;
import com.google.android.material.chip.Chip;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The drawing screen on its own (issue 4): MainActivity started as MaterialActivity.startRoom(null)
 * starts it, driven by touches on its canvas and clicks on its bars and on the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingScreenTest {
    /**
     * Every ShadowMediaPlayer created during a test, added by the create listener set in setUp;
     * job7Undo and job10ClearCanvas compare its size before and after an action to prove that a
     * player was created.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    Application app;
    /**
     * The id written to preferences; strokes and text drawn on this device carry it with the
     * suffix "-999" as their lineID, as the assertions check.
     */
    String uid;
    MainActivity activity;
    /**
     * The last startActivityForResult request taken by child() or by a test itself; returnFrom
     * needs its intent to send the child's result back to the drawing screen.
     */
    ShadowActivity.IntentForResult started;
    /**
     * Kept so that barsAreRebuiltOnRotation can apply a configuration change to the same activity
     * instance.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 500 ms length and no preparation delay, so players the
        // activity creates can prepare without real sound files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Differs between runs: "4300" plus the low six digits of nanoTime, for example
        // 123456789012 % 1000000 = 789012 gives "4300789012", and 5000042 gives "430042" because
        // leading zeros are dropped.
        uid = "4300" + System.nanoTime() % 1000000;
        // commit writes these values synchronously, so they are in place before start() creates
        // the activity; red and 20 are the brush values that later assertions expect by default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userid", uid)
                .putInt("currentcolor", Color.RED).putInt("currentstrokewidth", 20).commit();
        // The list is static, so points left by an earlier test would otherwise be loaded into the
        // new screen and break every size assertion.
        MainActivity.webList.clear();
        activity = start(startRoomIntent());
    }

    @After
    public void tearDown() {
        // Some tests finish the activity themselves (the back tool, or a restart in
        // drawingOpenedFromHomeKeepsItsTitle), so finish is only called when it has not happened
        // yet.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        MainActivity.webList.clear();
    }

    /**
     * The intent MaterialActivity.startRoom(null) builds.
     */
    Intent startRoomIntent() {
        // Carries only the user name, with no room id or drawing, so the screen opens empty and
        // local.
        return new Intent(app, MainActivity.class).putExtra("UserName", "ann");
    }

    MainActivity start(Intent intent) {
        // setup() drives create, start, resume and visible; idle() then runs the work the activity
        // posted while starting.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // The main looper is paused under Robolectric; this moves its clock 200 ms forward and
        // runs every task due by then, including delayed ones inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A five-second real-time deadline; each round runs the looper and sleeps 20 ms so work on
        // other threads can go on, and the closing assert fails with "timed out" if the condition
        // still does not hold.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The first view of the type (with the text, if given) inside root: the tool buttons have no ids.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A view matches when it has the type and, if text is given, its text equals it exactly;
        // the cast to TextView means text may only be passed for TextView types. The search is
        // depth first in child order, so the first match wins, and null comes back when nothing
        // matches.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        // The instanceof test in the loop condition ends the search at a leaf view without casting
        // it.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void click(int bar, int text) {
        // The bar id narrows the search to one toolbar; performClick returns true only when a
        // click listener ran, and a missing label fails earlier with a NullPointerException.
        assertTrue(find(activity.findViewById(bar), TextView.class, app.getString(text)).performClick());
        idle();
    }

    void clickOption(int text) {
        // The text options bar exists only while text is being placed, that is after placeText.
        click(R.id.text_options, text);
    }

    /**
     * The text options' row scrolled to its end, then a finger on the button, which must be whole
     * on the screen.
     */
    void tapOption(int text) {
        // HorizontalScrollView clamps scrollTo, so 10000 simply reaches the end of the row
        // whatever its width.
        View row = find(activity.findViewById(R.id.text_options), HorizontalScrollView.class, null);
        row.scrollTo(10_000, 0);
        idle();
        TextView button = find(row, TextView.class, app.getString(text));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        // The button must lie fully inside the window's width and must not be squeezed below its
        // minimum width, or the tap below could miss it.
        assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= window.getWidth() && button.getWidth() >= button.getMinWidth());
        // The touch goes to the decor view so it passes through real hit testing, unlike
        // performClick, and proves that the visible button takes the finger.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        idle();
    }

    static int viewX(float x) {
        // Square unit to view pixel: left edge plus x times zoomness, rounded; with left 0 and
        // zoomness 2, x 100 becomes pixel 200.
        return Math.round(DrawView.getDrawArea().left + x * DrawView.zoomness);
    }

    static int viewY(float y) {
        return Math.round(DrawView.getDrawArea().top + y * DrawView.zoomness);
    }

    /**
     * One finger at view coordinates, through the canvas' own touch listener.
     */
    static void finger(int action, float x, float y) {
        // Dispatching to the canvas reaches the touch listener the activity set on it.
        touch(MainActivity.drawView, action, x, y);
    }

    /**
     * A finger drawn through the given points of the 700-unit square (x, y pairs).
     */
    static void stroke(int... xy) {
        // At least two x, y pairs are needed: the first is the DOWN, the last is the UP and every
        // pair between is a MOVE, so stroke(100, 100, 200, 100) sends DOWN and UP only, and eight
        // numbers give DOWN, two MOVEs and UP.
        finger(MotionEvent.ACTION_DOWN, viewX(xy[0]), viewY(xy[1]));
        for (int i = 2; i < xy.length - 2; i += 2) {
            finger(MotionEvent.ACTION_MOVE, viewX(xy[i]), viewY(xy[i + 1]));
        }
        finger(MotionEvent.ACTION_UP, viewX(xy[xy.length - 2]), viewY(xy[xy.length - 1]));
    }

    static void touch(View view, int action, float x, float y) {
        // A single-pointer event whose down time and event time are both now, with no meta state;
        // it is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static int pixel(int x, int y) {
        // Reads the activity's canvas bitmap at the view pixel for a square point; 0 is fully
        // transparent, meaning nothing is drawn there.
        return MainActivity.drawView.bitmap.getPixel(viewX(x), viewY(y));
    }

    <T extends Activity> T child(Class<T> type) {
        // Takes the next activity-for-result request, checks its target class and builds the child
        // from that same intent, so the child sees the extras the drawing screen put into it.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    void returnFrom(Activity child) {
        // The child must already have finished; the result code and data recorded on its shadow
        // are handed to the drawing screen's onActivityResult under the original request intent.
        assertTrue(child.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static Dialog dialog() {
        // Posted work is run first, so a dialog shown by a click listener through the looper
        // exists before the latest one is taken.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks a button of the latest dialog, which must be an appcompat AlertDialog, by its
     * DialogInterface constant.
     */
    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    static void item(int position) {
        Dialog dialog = dialog();
        // List dialogs on this screen may be appcompat or framework AlertDialogs; both expose
        // their ListView, and the item's position doubles as its id.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, position, position);
        idle();
    }

    static EditText editText(Dialog dialog) {
        // The first EditText anywhere in the dialog's view tree, such as the text prompt or the
        // title prompt.
        return find(dialog.getWindow().getDecorView(), EditText.class, null);
    }

    void placeText(String text) throws InterruptedException {
        // Opens the text tool, types into its prompt and confirms; the text options bar is added
        // later, so waitFor polls until its id is found.
        click(R.id.top_contents, R.string.tool_text);
        AlertDialog prompt = (AlertDialog) dialog();
        editText(prompt).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.text_options) != null);
    }

    /**
     * The stroke goes DOWN at 100, MOVE at 150, 200, 250 and 300, then UP at 300 again, so it adds
     * six points along y 300.
     */
    @Test
    public void job1FreehandStroke() {
        finger(MotionEvent.ACTION_DOWN, viewX(100), viewY(300));
        // While a finger is down both bars are hidden but keep their space (INVISIBLE); the UP
        // shows them again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.top_contents).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_contents).getVisibility());
        for (int x = 150; x <= 300; x += 50) {
            finger(MotionEvent.ACTION_MOVE, viewX(x), viewY(300));
        }
        finger(MotionEvent.ACTION_UP, viewX(300), viewY(300));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_contents).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_contents).getVisibility());
        assertEquals(6, MainActivity.webList.size());
        for (int i = 0; i < 6; i++) {
            CustomPoint point = MainActivity.webList.get(i);
            assertEquals(uid + "-999", point.lineID);
            assertEquals(Color.RED, point.color);
            assertEquals(20, point.strokeWidth);
            // Only the UP point is cut, which marks where the stroke ends.
            assertEquals(i == 5, point.cut);
        }
        assertEquals(300, MainActivity.webList.get(5).x, 1);
        assertEquals(Color.RED, pixel(125, 300));
        assertEquals(Color.RED, pixel(225, 300));
        // Thirty units below a stroke of width 20 the canvas stays transparent.
        assertEquals(0, pixel(225, 330));
    }

    /**
     * The colour tool starts ColorPickerActivity with the current colour as an extra; the picker's
     * preset, wheel and opacity bar all change its colour before Done returns it.
     */
    @Test
    public void job2BrushColour() {
        click(R.id.top_contents, R.string.tool_color);
        ColorPickerActivity picker = child(ColorPickerActivity.class);
        assertEquals(Color.RED, started.intent.getIntExtra("currentcolor", 0));
        // The third preset sets the wheel to #4CAF50 directly.
        picker.findViewById(R.id.color3).performClick();
        assertEquals(Color.parseColor("#4CAF50"), picker.picker.getColor());
        // A finger on the wheel's ring, on the side opposite green, then on the opacity bar's middle.
        ColorPicker wheel = picker.picker;
        // The wheel's private ring radius is read by reflection; its centre is taken as half the
        // width on both axes, so the finger lands on the ring left of the centre.
        float ring = (int) ReflectionHelpers.getField(wheel, "mColorWheelRadius");
        float middle = wheel.getWidth() / 2f;
        // DOWN, MOVE and UP at one spot make the wheel take the point in the same way a short drag
        // would.
        touch(wheel, MotionEvent.ACTION_DOWN, middle - ring, middle);
        touch(wheel, MotionEvent.ACTION_MOVE, middle - ring, middle);
        touch(wheel, MotionEvent.ACTION_UP, middle - ring, middle);
        int fromWheel = wheel.getColor();
        assertNotEquals(Color.parseColor("#4CAF50"), fromWheel);
        View opacity = picker.findViewById(R.id.opacitybar);
        // A finger on the middle of the opacity bar should give about half opacity, which the
        // alpha range 100 to 160 below allows for.
        touch(opacity, MotionEvent.ACTION_DOWN, opacity.getWidth() / 2f, opacity.getHeight() / 2f);
        touch(opacity, MotionEvent.ACTION_MOVE, opacity.getWidth() / 2f, opacity.getHeight() / 2f);
        touch(opacity, MotionEvent.ACTION_UP, opacity.getWidth() / 2f, opacity.getHeight() / 2f);
        int chosen = wheel.getColor();
        assertTrue(Color.alpha(chosen) > 100 && Color.alpha(chosen) < 160);
        find(picker.findViewById(android.R.id.content), TextView.class, app.getString(R.string.done)).performClick();
        returnFrom(picker);

        // The returned colour becomes the brush colour, is stored under "currentcolor" and is
        // carried by the next stroke's points.
        assertEquals(chosen, activity.currentColor);
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentcolor", 0));
        stroke(100, 100, 200, 100);
        assertEquals(chosen, MainActivity.webList.get(1).color);
    }

    @Test
    public void job2BrushSize() {
        activity.sizeButton.performClick();
        WeightPickerActivity picker = child(WeightPickerActivity.class);
        assertEquals(20, started.intent.getIntExtra("currentweight", 0));
        assertEquals(19, picker.weightBar.getProgress());
        // The third preset sets progress 50 (width 51), and one step up gives 52, which the
        // drawing screen's size button already shows while the picker is open.
        picker.findViewById(R.id.weightbtn3).performClick();
        assertEquals(50, picker.weightBar.getProgress());
        picker.findViewById(R.id.weight_up).performClick();
        assertEquals("52", activity.sizeButton.getText().toString());
        SeekBar bar = picker.weightBar;
        // 30 percent along the track between the paddings; for example width 600 with 50 px of
        // padding on each side gives 50 + 500 * 0.3 = 200.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.3f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // Width is progress plus one, the same mapping as 20 and 19 above, so a 30 percent drag
        // should give about 30.
        int size = bar.getProgress() + 1;
        assertEquals(30, size, 2);
        assertEquals("" + size, activity.sizeButton.getText().toString());
        ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0).performClick();
        returnFrom(picker);

        // The chosen width becomes the brush width, is stored under "currentstrokewidth" and is
        // carried by the next stroke's points.
        assertEquals(size, activity.currentStrokeWidth);
        assertEquals(size, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentstrokewidth", 0));
        stroke(100, 100, 200, 100);
        assertEquals(size, MainActivity.webList.get(1).strokeWidth);
    }

    /**
     * A red horizontal stroke is crossed by a vertical eraser stroke; the eraser's points go into
     * the list with ERASER_COLOR and clear the pixels under them.
     */
    @Test
    public void job3Erase() throws Exception {
        stroke(100, 300, 200, 300, 300, 300, 400, 300);
        assertEquals(Color.RED, pixel(250, 300));
        click(R.id.top_contents, R.string.tool_erase);
        stroke(250, 200, 250, 300, 250, 400);

        // Index 5 is the second point of the eraser stroke, after the four points of the red
        // stroke.
        assertEquals(MainActivity.ERASER_COLOR, MainActivity.webList.get(5).color);
        assertEquals(0, pixel(250, 300));
        assertEquals(0, pixel(250, 400));
        assertEquals(Color.RED, pixel(150, 300));
        // Clicking the erase tool again turns the eraser off and gives back the red brush.
        click(R.id.top_contents, R.string.tool_erase);
        assertEquals(Color.RED, activity.currentColor);

        // Text, and the text's colour picker, leave the eraser for the brush colour.
        click(R.id.top_contents, R.string.tool_erase);
        placeText("after");
        assertEquals(Color.RED, MainActivity.drawView.textColor);
        // The erase button is clicked while the text is placed; opening the text's colour picker
        // still passes red and leaves the erase button on its plain ring drawable rather than the
        // pressed one.
        click(R.id.top_contents, R.string.tool_erase);
        clickOption(R.string.tool_color);
        assertEquals(Color.RED, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("currentcolor", 0));
        assertEquals(R.drawable.ring, shadowOf(activity.findViewById(R.id.erase).getBackground()).getCreatedFromResId());
    }

    /**
     * A colour picked by receiveResult without building the picker, then the pick tool used twice:
     * once on blank canvas and once dragged onto the red line.
     */
    @Test
    public void job4PickColourFromCanvas() {
        stroke(100, 300, 200, 300, 300, 300);
        click(R.id.top_contents, R.string.tool_color);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("color", Color.BLUE));
        assertEquals(Color.BLUE, activity.currentColor);

        click(R.id.top_contents, R.string.tool_pick);
        // A tap on blank canvas ends picking and leaves the blue brush as it was.
        finger(MotionEvent.ACTION_DOWN, viewX(200), viewY(500));
        finger(MotionEvent.ACTION_UP, viewX(200), viewY(500));
        assertFalse(activity.colorPicking);
        assertEquals(Color.BLUE, activity.currentColor);

        click(R.id.top_contents, R.string.tool_pick);
        // The finger goes down beside the line and slides onto it; the magnifier shows only while
        // the finger is down, and lifting it takes the red under it and stores it.
        finger(MotionEvent.ACTION_DOWN, viewX(150), viewY(320));
        finger(MotionEvent.ACTION_MOVE, viewX(200), viewY(300));
        assertTrue(MainActivity.drawView.showColorPicker);
        finger(MotionEvent.ACTION_UP, viewX(200), viewY(300));
        assertFalse(MainActivity.drawView.showColorPicker);
        assertEquals(Color.RED, activity.currentColor);
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentcolor", 0));
        // Picking a colour adds no points to the list.
        assertEquals(3, MainActivity.webList.size());
    }

    /**
     * The line tool shows a preview while the finger moves and writes points only on UP, from the
     * DOWN spot to the last spot.
     */
    @Test
    public void job5StraightLine() {
        click(R.id.top_contents, R.string.tool_line);
        finger(MotionEvent.ACTION_DOWN, viewX(100), viewY(100));
        finger(MotionEvent.ACTION_MOVE, viewX(300), viewY(400));
        assertTrue(MainActivity.drawView.isLinePicking());
        assertEquals(400, MainActivity.drawView.lineEnd.y, 1);
        // During the preview nothing is in the list yet; lineEnd is held in square units.
        assertTrue(MainActivity.webList.isEmpty());
        finger(MotionEvent.ACTION_MOVE, viewX(500), viewY(300));
        finger(MotionEvent.ACTION_UP, viewX(500), viewY(300));

        PointsArray points = MainActivity.webList;
        // Three points: the start, then the end twice, with only the second end point cut.
        assertEquals(3, points.size());
        assertEquals(100, points.get(0).x, 1);
        assertEquals(100, points.get(0).y, 1);
        assertFalse(points.get(0).cut);
        assertFalse(points.get(1).cut);
        assertTrue(points.get(2).cut);
        for (int i = 1; i < 3; i++) {
            assertEquals(500, points.get(i).x, 1);
            assertEquals(300, points.get(i).y, 1);
            assertEquals(uid + "-999", points.get(i).lineID);
        }
        assertFalse(activity.linePicking);
        assertFalse(MainActivity.drawView.isLinePicking());
        // (300, 200) lies on the line from (100, 100) to (500, 300), while (300, 400), where the
        // preview passed, stays empty.
        assertEquals(Color.RED, pixel(300, 200));
        assertEquals(0, pixel(300, 400));
    }

    /**
     * The first zoom click only starts picking a spot; the tap then sets level 2 centred on it,
     * and later clicks go to level 3 and back to level 1.
     */
    @Test
    public void job6Zoom() {
        ImageView zoom = activity.findViewById(R.id.zoom);
        float level1 = DrawView.zoomness;
        zoom.performClick();
        assertTrue(activity.zoomPicking);
        finger(MotionEvent.ACTION_DOWN, viewX(200), viewY(500));
        assertTrue(MainActivity.drawView.showZoomPicker);
        finger(MotionEvent.ACTION_UP, viewX(200), viewY(500));
        assertFalse(activity.zoomPicking);
        assertEquals(2, DrawView.zoomLevel);
        // Level 2 doubles zoomness, so a square unit covers twice as many view pixels.
        assertEquals(2 * level1, DrawView.zoomness, 0.01);

        // The picked spot is now the middle of the view, where the finger draws.
        int middleX = MainActivity.drawView.getWidth() / 2;
        int middleY = MainActivity.drawView.getHeight() / 2;
        finger(MotionEvent.ACTION_DOWN, middleX - 40, middleY);
        finger(MotionEvent.ACTION_MOVE, middleX, middleY);
        finger(MotionEvent.ACTION_UP, middleX + 40, middleY);
        // Index 1 is the MOVE at the view's middle, which maps back to the picked spot (200, 500).
        assertEquals(200, MainActivity.webList.get(1).x, 1);
        assertEquals(500, MainActivity.webList.get(1).y, 1);
        assertEquals(Color.RED, MainActivity.drawView.bitmap.getPixel(middleX, middleY));

        zoom.performClick();
        assertEquals(3, DrawView.zoomLevel);
        assertEquals(R.drawable.ic_zoom_out, shadowOf(zoom.getDrawable()).getCreatedFromResId());
        // Level 3 keeps the same spot in the middle of the view.
        assertEquals(500, DrawView.getCalculatedCustomPoint(middleX, middleY, 0, 1).y, 1);
        zoom.performClick();
        assertEquals(1, DrawView.zoomLevel);
        assertEquals(level1, DrawView.zoomness, 0.001);
        assertEquals(R.drawable.ic_zoom_in, shadowOf(zoom.getDrawable()).getCreatedFromResId());
    }

    /**
     * The list holds three local points at y 100, three peer points at y 200, one text point and
     * three local points at y 300, ten in all, which undo then removes one step at a time.
     */
    @Test
    public void job7Undo() throws Exception {
        stroke(100, 100, 200, 100, 300, 100);
        peerStroke(100, 200);
        placeText("note");
        clickOption(R.string.text_done);
        stroke(100, 300, 200, 300, 300, 300);
        assertEquals(Color.RED, pixel(200, 300));
        // The player count before undo; each undo that removes a stroke should create one more
        // player.
        int players = this.players.size();

        // The first undo removes only the last local stroke, leaving seven points and the line at
        // y 100 still drawn.
        undo();
        assertEquals(7, MainActivity.webList.size());
        assertEquals(0, pixel(200, 300));
        assertEquals(Color.RED, pixel(200, 100));
        assertEquals(players + 1, this.players.size());
        // The second undo removes the text point, so the last of the six left is a peer point with
        // no text.
        undo();
        assertEquals(6, MainActivity.webList.size());
        assertNull(MainActivity.webList.get(5).text);
        // The third undo removes the first local stroke, leaving only the peer's green line.
        undo();
        assertEquals(3, MainActivity.webList.size());
        assertEquals("peer", MainActivity.webList.get(0).lineID);
        assertEquals(0, pixel(200, 100));
        assertEquals(Color.GREEN, pixel(150, 200));
    }

    /**
     * Another user's line across the canvas, as an opened or shared drawing brings it.
     */
    static void peerStroke(int x, int y) {
        // Three green points with the id "peer"; the middle and end points share one spot, and
        // only the end is cut, like the end of a local stroke.
        MainActivity.webList.add(new CustomPoint(x, y, Color.GREEN, 20, "peer"));
        MainActivity.webList.add(new CustomPoint(x + 100, y, Color.GREEN, 20, "peer"));
        CustomPoint end = new CustomPoint(x + 100, y, Color.GREEN, 20, "peer");
        end.setCut(true);
        MainActivity.webList.add(end);
        // updateData is called after the list is changed directly so that the canvas shows the
        // green line that job7Undo checks.
        MainActivity.drawView.updateData();
    }

    void undo() throws InterruptedException {
        // Undo finishes later than the click, so the test waits until the canvas's pauseDrawing
        // flag is false again.
        click(R.id.bottom_contents, R.string.tool_undo);
        waitFor(() -> !MainActivity.drawView.pauseDrawing);
    }

    /**
     * Text is dragged, resized, recoloured, made bold and turned, then committed with Done; a
     * second text is cancelled and adds nothing.
     */
    @Test
    public void job8PlaceText() throws Exception {
        placeText("Hello");
        DrawView view = MainActivity.drawView;
        assertTrue(view.placingText);
        float x = view.textX;
        float y = view.textY;
        // Dragging by (70, 35) view pixels moves the text by 70 and 35 divided by zoomness in
        // square units; with zoomness 2 that is 35 and 17.5.
        finger(MotionEvent.ACTION_DOWN, 300, 600);
        finger(MotionEvent.ACTION_MOVE, 370, 635);
        finger(MotionEvent.ACTION_UP, 370, 635);
        assertEquals(x + 70 / DrawView.zoomness, view.textX, 0.01);
        assertEquals(y + 35 / DrawView.zoomness, view.textY, 0.01);

        Chip chip = activity.textPlacementOptions.findViewById(R.id.text_size_chip);
        // Each bigger or smaller step changes the size by 5: 55 after one step up, 45 after two
        // steps down.
        clickOption(R.string.text_bigger);
        assertEquals("55", chip.getText().toString());
        clickOption(R.string.text_smaller);
        clickOption(R.string.text_smaller);
        assertEquals(45, view.getTextSize());
        // The size chip starts WeightPickerActivity marked as text, with a bar running from 0 to
        // 299.
        chip.performClick();
        WeightPickerActivity sizes = child(WeightPickerActivity.class);
        assertTrue(started.intent.getBooleanExtra("isText", false));
        assertEquals(299, sizes.weightBar.getMax());
        sizes.findViewById(R.id.weight_up).performClick();
        // The picker is finished directly, and its result still gives one step up: 46.
        sizes.finish();
        returnFrom(sizes);
        assertEquals(46, view.getTextSize());
        // The chip's label is updated later than the size, so the test polls for it.
        waitFor(() -> "46".equals(chip.getText().toString()));

        clickOption(R.string.tool_color);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ColorPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("color", Color.BLUE));
        clickOption(R.string.text_bold);

        // Two fingers turn the text by the angle between them (here 30 degrees), not the canvas.
        twoFingers(MotionEvent.ACTION_DOWN, 1, 300, 600, 0);
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300, 600, 0);
        twoFingers(MotionEvent.ACTION_MOVE, 2, 300, 600, 30);
        twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300, 600, 30);
        twoFingers(MotionEvent.ACTION_UP, 1, 300, 600, 30);
        assertEquals(30, view.getTextRotation(), 0.5);
        // The view itself is not turned, and the text keeps the position it had after the drag.
        assertEquals(0, view.getRotation(), 0);
        assertEquals(x + 70 / DrawView.zoomness, view.textX, 0.01);

        tapOption(R.string.text_done);
        assertNull(activity.findViewById(R.id.text_options));
        // Done adds a single point carrying the text with its colour, size as stroke width, bold
        // flag, rotation and local id.
        CustomPoint text = MainActivity.webList.get(0);
        assertEquals("Hello", text.text);
        assertEquals(Color.BLUE, text.color);
        assertEquals(46, text.strokeWidth);
        assertTrue(text.bold);
        assertEquals(30, text.rotation, 0.5);
        assertEquals(uid + "-999", text.lineID);

        placeText("Gone");
        // Cancel removes the options bar, ends placing and leaves the list at one point.
        tapOption(android.R.string.cancel);
        assertNull(activity.findViewById(R.id.text_options));
        assertFalse(view.placingText);
        assertEquals(1, MainActivity.webList.size());
    }

    /**
     * The first finger at (x, y), the second 200 px from it at the given angle (degrees).
     */
    static void twoFingers(int action, int count, float x, float y, double angle) {
        // Pointer ids run from 0 to count minus one; with one pointer only the first finger is
        // sent.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The second finger is 200 px from the first at the angle; at 30 degrees that is about
            // 173.2 px right and 100 px down.
            coords[i].x = x + (i == 0 ? 0 : (float) (200 * Math.cos(Math.toRadians(angle))));
            coords[i].y = y + (i == 0 ? 0 : (float) (200 * Math.sin(Math.toRadians(angle))));
        }
        long now = SystemClock.uptimeMillis();
        // Metastate, buttons, device, edge flags, source and flags are 0 and the x and y precision
        // 1; the event goes straight to the canvas.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        MainActivity.drawView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Without pro, the font option shows the upgrade toast and still opens the font list, but the
     * chosen font is not applied; with pro it is, and Done stores it in the text point.
     */
    @Test
    public void job9Font() throws Exception {
        placeText("Fonts");
        clickOption(R.string.text_font);
        assertEquals(app.getString(R.string.fonts_upgrade), ShadowToast.getTextOfLatestToast());
        FontSelectActivity fonts = child(FontSelectActivity.class);
        fonts.findViewById(R.id.font3).performClick();
        returnFrom(fonts);
        assertEquals(0, MainActivity.drawView.textFont);
        // Two seconds of looper time let delayed work run; the user is still not pro and the
        // upgrade toast is still the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Properties.isPro(activity));
        assertEquals(app.getString(R.string.fonts_upgrade), ShadowToast.getTextOfLatestToast());

        // Only here, in the test: a pro user.
        Properties.goPro(true, activity);
        clickOption(R.string.text_font);
        fonts = child(FontSelectActivity.class);
        fonts.findViewById(R.id.font3).performClick();
        returnFrom(fonts);
        assertEquals(3, MainActivity.drawView.textFont);
        assertNotNull(FontManager.getInstance(activity).getFont(3));
        clickOption(R.string.text_done);
        assertEquals(3, MainActivity.webList.get(0).font);
    }

    /**
     * Clear asks first: the negative button keeps the three points, the positive one empties the
     * list, wipes the canvas and creates a player.
     */
    @Test
    public void job10ClearCanvas() {
        stroke(100, 300, 200, 300, 300, 300);
        click(R.id.top_contents, R.string.tool_clear);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, MainActivity.webList.size());
        int players = this.players.size();

        click(R.id.top_contents, R.string.tool_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainActivity.webList.isEmpty());
        assertEquals(0, pixel(200, 300));
        assertEquals(players + 1, this.players.size());
    }

    File drawings() {
        // Saved drawings and their png thumbnails go into this folder under the app's data
        // directory.
        return new File(app.getApplicationInfo().dataDir, "drawings");
    }

    void save(String title) {
        // Item 2 of the More menu asks for a title and saves under it.
        click(R.id.top_contents, R.string.tool_more);
        item(2);
        AlertDialog ask = (AlertDialog) dialog();
        editText(ask).setText(title);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    OpenDrawingActivity openPicker() throws InterruptedException {
        click(R.id.top_contents, R.string.tool_more);
        // Item 3 opens the saved drawings list, which fills in later; the tests using it expect
        // exactly one saved drawing.
        item(3);
        OpenDrawingActivity picker = child(OpenDrawingActivity.class);
        RecyclerView grid = picker.findViewById(R.id.open_drawing_grid);
        waitFor(() -> grid.getChildCount() == 1);
        return picker;
    }

    static String[] read(File file) throws Exception {
        // A saved drawing is a serialized String array, one string per point.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (String[]) in.readObject();
        }
    }

    /**
     * A saved drawing holds the converted strings of every point plus a 700 px png thumbnail with
     * a white background, and can be opened either added to the current drawing or in place of it.
     */
    @Test
    public void job11SaveAndOpenDrawing() throws Exception {
        stroke(100, 100, 200, 100, 300, 100);
        save("sketch");
        assertArrayEquals(MainActivity.webList.getConvertedStringArray(), read(new File(drawings(), "sketch")));
        Bitmap thumb = BitmapFactory.decodeFile(new File(drawings(), "sketch.png").getPath());
        assertEquals(700, thumb.getWidth());
        assertEquals(Color.RED, thumb.getPixel(200, 100));
        assertEquals(Color.WHITE, thumb.getPixel(200, 300));

        OpenDrawingActivity picker = openPicker();
        // The picker is opened without replacing; true is the default here, so a missing extra
        // would fail too.
        assertFalse(started.intent.getBooleanExtra("replace", true));
        ((RecyclerView) picker.findViewById(R.id.open_drawing_grid)).getChildAt(0).performClick();
        // Item 1 adds the saved three points to the current three, giving six.
        item(1);
        returnFrom(picker);
        waitFor(() -> MainActivity.webList.size() == 6);

        picker = openPicker();
        ((RecyclerView) picker.findViewById(R.id.open_drawing_grid)).getChildAt(0).performClick();
        // Item 0 replaces the current drawing, so three points are left and the title becomes
        // "sketch".
        item(0);
        returnFrom(picker);
        waitFor(() -> MainActivity.webList.size() == 3);
        assertEquals("sketch", MainActivity.drawView.drawingTitle);
        assertEquals(Color.RED, pixel(200, 100));
    }

    @Test
    public void job11DeleteSavedDrawing() throws Exception {
        stroke(100, 100, 200, 100);
        save("old");
        OpenDrawingActivity picker = openPicker();
        ((RecyclerView) picker.findViewById(R.id.open_drawing_grid)).getChildAt(0).performLongClick();
        item(1);
        assertFalse(new File(drawings(), "old").exists());
        assertFalse(new File(drawings(), "old.png").exists());
        assertEquals(0, picker.adapter.getItemCount());
        assertFalse(picker.isFinishing());
    }

    /**
     * Export asks for storage permission first; a denial inserts nothing, and a grant writes a
     * square png into MediaStore and shows a toast.
     */
    @Test
    public void job12ExportToGallery() {
        stroke(100, 100, 200, 100, 300, 100);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The insert is expected to get the uri ending in /1, whose writes land in the png buffer
        // registered for it.
        resolver.setNextDatabaseIdForInserts(0);
        resolver.registerOutputStream(android.net.Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);

        click(R.id.top_contents, R.string.tool_more);
        item(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(resolver.getInsertStatements().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        Bitmap image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(image.getWidth(), image.getHeight());
        // The image is scaled from the 700-unit square; a 1400 px image has scale 2, which puts
        // (200, 100) at pixel (400, 200).
        float scale = image.getWidth() / 700f;
        assertEquals(Color.RED, image.getPixel((int) (200 * scale), (int) (100 * scale)));
        assertEquals(Color.WHITE, image.getPixel((int) (200 * scale), (int) (300 * scale)));
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job13LeaveScreen() {
        // The back tool finishes the screen and sets the static canvas reference to null.
        click(R.id.top_contents, R.string.tool_back);
        assertTrue(activity.isFinishing());
        assertNull(MainActivity.drawView);

        MainActivity again = start(startRoomIntent());
        // The back key finishes the screen and starts MaterialActivity as a new task that clears
        // the old one, with no other flags.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    /**
     * The activity handles the configuration change itself, so the same instance keeps the eraser
     * state and brush size while its bars are built again for landscape.
     */
    @Test
    public void barsAreRebuiltOnRotation() {
        stroke(100, 100, 200, 100);
        click(R.id.top_contents, R.string.tool_erase);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        idle();

        assertSame(activity, controller.get());
        ViewGroup content = activity.findViewById(R.id.main_content);
        // Only the two bars are counted, so any bar added twice would show up as a count above
        // two.
        int bars = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            int id = content.getChildAt(i).getId();
            bars += id == R.id.top_contents || id == R.id.bottom_contents ? 1 : 0;
        }
        assertEquals(2, bars);
        // The sliding layout must stay the last child, so it is drawn above the rebuilt bars.
        assertEquals(R.id.sliding_layout, content.getChildAt(content.getChildCount() - 1).getId());
        assertEquals(View.GONE, activity.findViewById(R.id.account).getVisibility());
        View bottom = activity.findViewById(R.id.bottom_contents);
        assertEquals(Gravity.START | Gravity.BOTTOM, ((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity);
        assertNull(activity.findViewById(R.id.messages_button));
        assertNull(activity.findViewById(R.id.upload_drawing));
        // The eraser is still on after rotation, and clicking it again gives back red.
        assertEquals(R.drawable.ring_pressed, shadowOf(activity.findViewById(R.id.erase).getBackground()).getCreatedFromResId());
        assertEquals("20", activity.sizeButton.getText().toString());
        click(R.id.top_contents, R.string.tool_erase);
        assertEquals(Color.RED, activity.currentColor);
    }

    @Test
    public void squareMapsToTheViewAndFollowsZoom() {
        DrawView view = MainActivity.drawView;
        Rect area = new Rect(DrawView.getDrawArea());
        assertEquals(view.getWidth(), area.width());
        assertEquals(view.getWidth(), area.height());
        // The square draw area is as wide and as high as the view is wide, and is centred
        // vertically.
        assertEquals((view.getHeight() - view.getWidth()) / 2f, area.top, 1);
        // The bottom-right corner of the area maps to (700, 700), and the colour and width passed
        // in are kept on the point.
        CustomPoint corner = DrawView.getCalculatedCustomPoint(area.right, area.bottom, Color.BLUE, 7);
        assertEquals(700, corner.x, 1);
        assertEquals(700, corner.y, 1);
        assertEquals(Color.BLUE, corner.color);
        assertEquals(7, corner.strokeWidth);

        // Level 2 centred on (140, 560) puts that point in the middle of the view; 70 units to its
        // right lie 70 * zoomness pixels to the right.
        view.setZoom(viewX(140), viewY(560), 2);
        float middleX = view.getWidth() / 2f;
        float middleY = view.getHeight() / 2f;
        assertEquals(2f * view.getWidth() / 700, DrawView.zoomness, 0.001);
        assertMapped(140, 560, middleX, middleY);
        assertMapped(210, 560, middleX + 70 * DrawView.zoomness, middleY);
        // zoomButtonPressed sets level 3 directly.
        DrawView.zoomLevel = 3;
        assertMapped(140, 560, middleX, middleY);
        // With zoomLevel set to 3 the centre still maps to (140, 560), and zoomness becomes three
        // times the view width over 700; for a 720 px view that is about 3.09.
        assertEquals(3f * view.getWidth() / 700, DrawView.zoomness, 0.001);
        assertMapped(140, 530, middleX, middleY - 30 * DrawView.zoomness);
        // clearZoom gives back the unzoomed area exactly.
        view.clearZoom();
        assertEquals(area, DrawView.getDrawArea());
    }

    static void assertMapped(int x, int y, float viewX, float viewY) {
        // Maps a view point back to the square and expects it within one unit of (x, y).
        CustomPoint point = DrawView.getCalculatedCustomPoint(viewX, viewY, 0, 1);
        assertEquals(x, point.x, 1);
        assertEquals(y, point.y, 1);
    }

    static MotionEvent at(float x, float y) {
        // A MOVE at a view point with zero times, handed straight to the line methods rather than
        // dispatched.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    @Test
    public void lineEndsAreMappedPointsAndOnlyTheEndIsCut() {
        DrawView view = MainActivity.drawView;
        view.setZoom(viewX(350), viewY(350), 2);
        // With level 2 centred on (350, 350), the start and ends are set in view pixels and must
        // come back as square units; only the last setEnd counts.
        view.setStart(at(viewX(300), viewY(320)), Color.BLUE, 7);
        view.setEnd(at(viewX(330), viewY(340)));
        view.setEnd(at(viewX(400), viewY(380)));

        CustomPoint start = view.getLineStart("me");
        CustomPoint end = view.getLineEnd("me");
        assertEquals(300, start.x, 1);
        assertEquals(320, start.y, 1);
        assertFalse(start.cut);
        assertEquals(400, end.x, 1);
        assertEquals(380, end.y, 1);
        assertTrue(end.cut);
        for (CustomPoint point : new CustomPoint[]{start, end}) {
            assertEquals("me", point.lineID);
            assertEquals(Color.BLUE, point.color);
            assertEquals(7, point.strokeWidth);
        }
        // getLineEnd returns a new point on each call.
        assertNotSame(end, view.getLineEnd("me"));
        view.endLine();
        assertFalse(view.isLinePicking());
    }

    static void add(String lineID, int x, boolean cut, String text) {
        // Points at y 100, red, width 10; the x value serves only as a label that xs() prints.
        CustomPoint point = new CustomPoint(x, 100, Color.RED, 10, lineID);
        point.setCut(cut);
        point.text = text;
        MainActivity.webList.add(point);
    }

    static String xs() {
        // The x values in list order joined by single spaces, so each undo can be checked as one
        // string.
        StringBuilder xs = new StringBuilder();
        for (CustomPoint point : MainActivity.webList) {
            xs.append(point.x).append(' ');
        }
        return xs.toString().trim();
    }

    @Test
    public void undoRemovesOneStrokeBackToTheCutBeforeSkippingOthersAndText() throws Exception {
        // Local points 1, 2 and 3 end with a cut; 4, 7 and 9 are local too; 5 and 8 belong to a
        // peer, and 6 is local text.
        String local = uid + "-999";
        add(local, 1, false, null);
        add(local, 2, false, null);
        add(local, 3, true, null);
        add(local, 4, false, null);
        add("peer", 5, false, null);
        add(local, 6, false, "text");
        add(local, 7, false, null);
        add("peer", 8, true, null);
        add(local, 9, true, null);

        // The first undo removes 9, 7 and 4, the local non-text points back to the cut at 3, and
        // keeps the peer's 5 and 8 and the text 6.
        undo();
        assertEquals("1 2 3 5 6 8", xs());
        // The second undo removes only the text point 6.
        undo();
        assertEquals("1 2 3 5 8", xs());
        // Lines the server echoed back under the bare id go after the local ones.
        add(uid, 10, false, null);
        add(uid, 11, true, null);
        // The local points 1, 2 and 3 are removed before 10 and 11 under the bare id; the next
        // undo then removes 10 and 11.
        undo();
        assertEquals("5 8 10 11", xs());
        undo();
        assertEquals("5 8", xs());
    }

    @Test
    public void savedFileIsTheTextOfEachPointAndOtherObjectsAreNotOpened() throws Exception {
        stroke(100, 100, 200, 100, 300, 100);
        // A title containing "/" and ".png" is saved as "ab", both as the drawing's file name and
        // in its thumbnail's name.
        save("a/b.png");
        assertEquals("ab", MainActivity.drawView.drawingTitle);
        String[] saved = read(new File(drawings(), "ab"));
        assertEquals(3, saved.length);
        for (int i = 0; i < 3; i++) {
            // Each saved string converts back into a point equal, by toString, to the point in the
            // list.
            assertEquals(MainActivity.webList.get(i).toString(), Tools.convertDataToPoint(saved[i]).toString());
        }
        assertTrue(new File(drawings(), "ab.png").exists());

        File other = new File(drawings(), "other");
        // A serialized list instead of a String array; opening it changes neither the points nor
        // the title.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            out.writeObject(MainActivity.webList);
        }
        activity.openDrawing(other.getPath(), "other", false);
        assertEquals(3, MainActivity.webList.size());
        assertEquals("ab", MainActivity.drawView.drawingTitle);
    }

    /**
     * A drawing opened at start keeps its title, shows the upload button, and a later save writes
     * over the same file without asking for a title.
     */
    @Test
    public void drawingOpenedFromHomeKeepsItsTitle() throws Exception {
        stroke(100, 100, 200, 100, 300, 100);
        save("home");
        activity.finish();
        MainActivity.webList.clear();

        // As MaterialActivity.startRoom(drawing, drawingTitle, true) starts it.
        File file = new File(drawings(), "home");
        // The extras MaterialActivity.startRoom passes when opening a saved drawing in place of
        // the current one.
        activity = start(startRoomIntent().putExtra("ID", -4600).putExtra("pw", (String) null).putExtra("roomName", (String) null)
                .putExtra("drawing", file.getPath()).putExtra("drawingTitle", "home").putExtra("replaceDrawing", true));
        waitFor(() -> MainActivity.webList.size() == 3);
        assertEquals("home", MainActivity.drawView.drawingTitle);
        assertNotNull(activity.findViewById(R.id.upload_drawing));
        stroke(100, 300, 200, 300, 300, 300);
        click(R.id.top_contents, R.string.tool_more);
        item(2);
        // The file now holds the three loaded points and the three new ones, and the folder still
        // has only the drawing and its thumbnail.
        assertEquals(6, read(file).length);
        assertEquals(2, drawings().list().length);
    }
}
