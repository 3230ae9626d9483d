package com.alrera.draw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import org.java_websocket.client.WebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import jboss.UniversialServerObject3;

/**
 * The drawing canvas. Points are kept in a 700x700 logical square that is shown as the largest
 * centred square of the view, scaled by zoomness. Only points whose drawn flag is false are
 * rendered into the backing bitmap, so each new point costs one segment. The view state is
 * static because PointsArray, WeightView and the touch handling of MainActivity read it without
 * an instance; there is one DrawView at a time.
 */
public class DrawView extends View {

    static final int SIZE = 700;
    static final int TEXT_WIDTH = 690;

    public static float zoomness = 1;
    /**
     * 1 is no zoom; 2 and 3 zoom around zoomCenterX/Y. MainActivity may write it directly, so the
     * area is recomputed whenever it differs from areaZoomLevel.
     */
    public static int zoomLevel = 1;
    public static Bitmap contributedCanvasBitmap;

    private static Rect drawArea = new Rect(0, 0, SIZE, SIZE);
    private static Rect baseArea = new Rect(0, 0, SIZE, SIZE);
    private static int viewWidth = SIZE, viewHeight = SIZE;
    private static int areaZoomLevel = 1;
    private static float zoomCenterX, zoomCenterY;

    public PointsArray wPoints;
    public boolean cancelDraw;
    public Canvas canvas;
    public String drawingTitle;

    Bitmap bitmap;
    Bitmap pausedFrame;
    /**
     * The draw area the bitmap was rendered with; a different area means a full rebuild.
     */
    Rect renderedArea;
    boolean pauseDrawing;
    boolean contributionShown;
    boolean loading;
    Paint paint;
    TextPaint textPaint;
    Paint overlayPaint;

    //line tool
    CustomPoint lineStart, lineEnd;
    boolean linePicking;

    //eyedropper
    boolean showColorPicker;
    int pickX, pickY;
    int pickedColor;

    //zoom picker
    boolean showZoomPicker;
    int zoomPickX, zoomPickY;

    //floating text
    boolean placingText;
    String text;
    int textColor;
    int textSize = 50;
    short textFont;
    boolean textBold;
    float textRotation;
    float textX, textY;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wPoints = MainActivity.webList;
        zoomLevel = 1;
        computeArea();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Largest centred square of the view at zoom level 1; at level 2 or 3 the logical zoom centre
     * sits in the middle of the view.
     */
    private static void computeArea() {
        if (zoomLevel <= 1) {
            drawArea = new Rect(baseArea);
            zoomness = baseArea.width() / (float) SIZE;
        } else {
            zoomness = baseArea.width() * zoomLevel / (float) SIZE;
            int left = Math.round(viewWidth / 2f - zoomCenterX * zoomness);
            int top = Math.round(viewHeight / 2f - zoomCenterY * zoomness);
            drawArea = new Rect(left, top, left + Math.round(SIZE * zoomness), top + Math.round(SIZE * zoomness));
        }
        areaZoomLevel = zoomLevel;
    }

    public static Rect getDrawArea() {
        if (areaZoomLevel != zoomLevel) {
            computeArea();
        }
        return drawArea;
    }

    /**
     * Maps view coordinates to the logical square, zoom included.
     */
    public static CustomPoint getCalculatedCustomPoint(float x, float y, int color, int strokeWidth) {
        Rect area = getDrawArea();
        return new CustomPoint((int) ((x - area.left) / zoomness), (int) ((y - area.top) / zoomness), color, strokeWidth);
    }

    /**
     * View coordinates, unmapped, as the eyedropper samples the view-sized bitmap.
     */
    public static CustomPoint getCustomSimplePoint(float x, float y) {
        return new CustomPoint(x, y);
    }

    /**
     * Java-serializes the object and sends it as one binary frame. Nothing is sent without an
     * open client.
     */
    public static void sendServerObject(Serializable obj, WebSocketClient client) {
        if (client == null || !client.isOpen()) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            out.flush();
            out.close();
            client.send(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        if (w < h) {
            baseArea = new Rect(0, h / 2 - w / 2, w, h / 2 + w / 2);
        } else {
            baseArea = new Rect(w / 2 - h / 2, 0, w / 2 + h / 2, h);
        }
        computeArea();
        synchronized (wPoints) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            renderedArea = null;
        }
        drawToBit();
    }

    public void setData(PointsArray points) {
        wPoints = points;
    }

    public void updateData() {
        drawToBit();
        invalidate();
    }

    /**
     * Replaces the content but keeps the same list object.
     */
    public void updateData(PointsArray points) {
        synchronized (wPoints) {
            wPoints.clear();
            wPoints.addAll(points);
        }
    }

    public void addData(PointsArray points) {
        synchronized (wPoints) {
            wPoints.addAll(points);
        }
    }

    public void addRoomPoints(ArrayList<String> points) {
        synchronized (wPoints) {
            for (String point : points) {
                wPoints.add(Tools.convertDataToPoint(point));
            }
        }
    }

    /**
     * Renders the points not drawn yet into the bitmap. When the draw area changed since the last
     * pass (zoom, resize), the bitmap is rebuilt from all points.
     */
    public void drawToBit() {
        synchronized (wPoints) {
            if (canvas == null || cancelDraw) {
                return;
            }
            Rect area = getDrawArea();
            if (!area.equals(renderedArea)) {
                wPoints.invalidateData();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                renderedArea = new Rect(area);
            }
            paint.setXfermode(null);
            for (int i = 0; i < wPoints.size(); i++) {
                if (!wPoints.get(i).drawn) {
                    wPoints.drawPointToCanvas(canvas, paint, textPaint, i, area, zoomness, getContext());
                }
            }
        }
    }

    public void preUpdateData() {
        drawToBit();
    }

    public void invalidateData() {
        wPoints.invalidateData();
    }

    /**
     * Erases the bitmap and marks every point undrawn, so the next pass draws all remaining
     * points again.
     */
    public void clearBitmap() {
        synchronized (wPoints) {
            wPoints.invalidateData();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }
    }

    /**
     * While paused, the frame from before the pause is shown, so a rebuild in progress is not.
     */
    public void setPauseDrawing(boolean pause) {
        synchronized (wPoints) {
            if (pause && bitmap != null) {
                pausedFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } else if (!pause) {
                pausedFrame = null;
            }
            pauseDrawing = pause;
        }
    }

    public void showLoader() {
        loading = true;
        invalidate();
    }

    public void hideLoader() {
        loading = false;
        invalidate();
    }

    public void finish() {
        synchronized (wPoints) {
            canvas = null;
            bitmap = null;
            pausedFrame = null;
        }
        loading = false;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.drawColor(Color.WHITE);
        Rect area = getDrawArea();
        if (contributedCanvasBitmap != null) {
            c.drawBitmap(contributedCanvasBitmap, 0, 0, null);
            contributionShown = true;
        } else {
            // The contributor preview left the shared drawn flags wrong, so everything is redrawn.
            if (contributionShown) {
                contributionShown = false;
                renderedArea = null;
            }
            if (!pauseDrawing && !area.equals(renderedArea)) {
                drawToBit();
            }
            Bitmap frame = pauseDrawing && pausedFrame != null ? pausedFrame : bitmap;
            if (frame != null) {
                c.drawBitmap(frame, 0, 0, null);
            }
        }

        if (linePicking && lineStart != null) {
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setColor(lineStart.color);
            overlayPaint.setStrokeWidth(lineStart.strokeWidth * zoomness);
            c.drawLine(area.left + lineStart.x * zoomness, area.top + lineStart.y * zoomness,
                    area.left + lineEnd.x * zoomness, area.top + lineEnd.y * zoomness, overlayPaint);
        }

        if (placingText && text != null) {
            TextPaint floatingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            wPoints.drawText(c, floatingPaint, textSize, textColor, (int) textX, (int) textY, text, textBold, area.left, area.top, zoomness, textRotation, textFont, getContext());
            StaticLayout layout = getTextLayout();
            float left = (int) textX * zoomness + area.left;
            float top = (int) textY * zoomness + area.top;
            float width = (int) (TEXT_WIDTH * zoomness);
            c.save();
            c.rotate(textRotation, width / 2.0f + left, layout.getHeight() / 2.0f + top);
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setStrokeWidth(Tools.numtodp(1, getContext()));
            overlayPaint.setColor(Color.GRAY);
            c.drawRect(left, top, left + width, top + layout.getHeight(), overlayPaint);
            c.restore();
        }

        if (showColorPicker) {
            float radius = Tools.numtodp(30, getContext());
            float cy = pickY - radius * 2;
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(pickedColor != 0 ? pickedColor : Color.WHITE);
            c.drawCircle(pickX, cy, radius, overlayPaint);
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setStrokeWidth(Tools.numtodp(3, getContext()));
            overlayPaint.setColor(Color.DKGRAY);
            c.drawCircle(pickX, cy, radius, overlayPaint);
        }

        if (showZoomPicker) {
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setStrokeWidth(Tools.numtodp(2, getContext()));
            overlayPaint.setColor(Color.DKGRAY);
            c.drawRect(zoomPickX - getWidth() / 4f, zoomPickY - getHeight() / 4f, zoomPickX + getWidth() / 4f, zoomPickY + getHeight() / 4f, overlayPaint);
        }

        if (loading) {
            float radius = Tools.numtodp(24, getContext());
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setStrokeWidth(Tools.numtodp(4, getContext()));
            overlayPaint.setColor(Color.GRAY);
            RectF oval = new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
            c.drawArc(oval, (SystemClock.uptimeMillis() / 3) % 360, 270, false, overlayPaint);
            postInvalidateDelayed(16);
        }
    }

    //region line tool
    public void setStart(MotionEvent event, int color, int strokeWidth) {
        lineStart = getCalculatedCustomPoint(event.getX(), event.getY(), color, strokeWidth);
        lineEnd = getCalculatedCustomPoint(event.getX(), event.getY(), color, strokeWidth);
        linePicking = true;
        invalidate();
    }

    public void setEnd(MotionEvent event) {
        lineEnd = getCalculatedCustomPoint(event.getX(), event.getY(), lineStart.color, lineStart.strokeWidth);
        invalidate();
    }

    public boolean isLinePicking() {
        return linePicking;
    }

    public CustomPoint getLineStart(String lineID) {
        return new CustomPoint(lineStart.x, lineStart.y, lineStart.color, lineStart.strokeWidth, lineID);
    }

    /**
     * A new point on every call, marked as the end of the stroke.
     */
    public CustomPoint getLineEnd(String lineID) {
        CustomPoint point = new CustomPoint(lineEnd.x, lineEnd.y, lineStart.color, lineStart.strokeWidth, lineID);
        point.setCut(true);
        return point;
    }

    public void endLine() {
        linePicking = false;
        lineStart = null;
        lineEnd = null;
        invalidate();
    }
    //endregion

    //region eyedropper
    /**
     * Samples the bitmap at view coordinates; a blank or erased pixel gives 0.
     */
    public void showColorPickerPreview(int x, int y) {
        pickX = x;
        pickY = y;
        pickedColor = 0;
        synchronized (wPoints) {
            if (bitmap != null && x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                pickedColor = bitmap.getPixel(x, y);
            }
        }
        showColorPicker = true;
        invalidate();
    }

    public int hideColorPickerPreview() {
        showColorPicker = false;
        invalidate();
        return pickedColor;
    }
    //endregion

    //region zoom
    public void showZoomPicker(int x, int y) {
        zoomPickX = x;
        zoomPickY = y;
        showZoomPicker = true;
        invalidate();
    }

    /**
     * The logical point under (x, y) becomes the middle of the view.
     */
    public void setZoom(int x, int y, int level) {
        Rect area = getDrawArea();
        zoomCenterX = (x - area.left) / zoomness;
        zoomCenterY = (y - area.top) / zoomness;
        zoomLevel = level;
        computeArea();
        showZoomPicker = false;
        invalidate();
    }

    public void clearZoom() {
        zoomLevel = 1;
        computeArea();
        showZoomPicker = false;
        invalidate();
    }
    //endregion

    //region text
    /**
     * Same paint settings as PointsArray.drawText, at the current zoom.
     */
    private StaticLayout getTextLayout() {
        TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (textFont == 0) {
            measurePaint.setTypeface(Typeface.create(Typeface.DEFAULT, textBold ? Typeface.BOLD : Typeface.NORMAL));
        } else {
            measurePaint.setTypeface(FontManager.getInstance(getContext()).getFont(textFont));
            measurePaint.setFakeBoldText(textBold);
        }
        measurePaint.setTextSize((int) (textSize * zoomness));
        return new StaticLayout(text, measurePaint, (int) (TEXT_WIDTH * zoomness), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
    }

    /**
     * Starts a floating text item centred in the square.
     */
    public void setText(String text, int color) {
        this.text = text;
        textColor = color;
        textSize = 50;
        textFont = 0;
        textBold = false;
        textRotation = 0;
        textX = (SIZE - TEXT_WIDTH) / 2f;
        textY = SIZE / 2f - getTextLayout().getHeight() / zoomness / 2f;
        placingText = true;
        invalidate();
    }

    public void moveTextPlacement(float dx, float dy) {
        textX += dx / zoomness;
        textY += dy / zoomness;
        invalidate();
    }

    /**
     * Under the text box, in view coordinates, kept inside the view by the options bar's measured
     * width (MainActivity measures it first); null when no text is placed.
     */
    public Point getTextPlacementOptionsPoint() {
        if (!placingText || text == null) {
            return null;
        }
        Rect area = getDrawArea();
        int x = (int) (area.left + (int) textX * zoomness);
        int y = (int) (area.top + (int) textY * zoomness) + getTextLayout().getHeight();
        View bar = ((MainActivity) getContext()).textPlacementOptions;
        x = Math.max(0, Math.min(x, getWidth() - (bar == null ? 0 : bar.getMeasuredWidth())));
        y = Math.max(0, Math.min(y, getHeight() - Tools.numtodp(60, getContext())));
        return new Point(x, y);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        textSize = size;
        invalidate();
    }

    public int textSizeUp() {
        textSize = Math.min(300, textSize + 5);
        invalidate();
        return textSize;
    }

    public int textSizeDown() {
        textSize = Math.max(11, textSize - 5);
        invalidate();
        return textSize;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setFont(int fontID) {
        textFont = (short) fontID;
        invalidate();
    }

    public void toggleBoldText() {
        textBold = !textBold;
        invalidate();
    }

    public float getTextRotation() {
        return textRotation;
    }

    /**
     * Turns only the floating text (degrees), never the view; ignored when no text is placed.
     */
    @Override
    public void setRotation(float rotation) {
        if (placingText) {
            textRotation = rotation;
            invalidate();
        }
    }

    public CustomPoint confirmTextPlacement() {
        CustomPoint point = new CustomPoint((int) textX, (int) textY, textColor, textSize);
        point.text = text;
        point.bold = textBold;
        point.font = textFont;
        point.rotation = textRotation;
        placingText = false;
        text = null;
        invalidate();
        return point;
    }

    public void cancelTextPlacement() {
        placingText = false;
        text = null;
        invalidate();
    }
    //endregion

    //region files
    /**
     * Fresh points from the data strings, so rendering them leaves the drawn flags of the shown
     * list alone.
     */
    private PointsArray copyPoints(PointsArray points) {
        PointsArray copy = new PointsArray();
        synchronized (points) {
            try {
                copy.setStringPointData(points.getConvertedStringArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    /**
     * The square drawing at the given size on a white background (erased pixels show white).
     */
    private Bitmap getWhiteSquareBitmap(PointsArray points, int size) {
        Bitmap drawing = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas drawingCanvas = new Canvas(drawing);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        TextPaint tPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < points.size(); i++) {
            points.drawPointToCanvas(drawingCanvas, mPaint, tPaint, i, 0, 0, size / (float) SIZE, getContext());
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawColor(Color.WHITE);
        resultCanvas.drawBitmap(drawing, 0, 0, null);
        return result;
    }

    /**
     * Writes <dataDir>/drawings/<title> (a String[] of the points) and <title>.png. Without a
     * title one is asked for first.
     */
    public void saveDrawing() {
        if (drawingTitle != null) {
            writeDrawing(drawingTitle);
            return;
        }
        final AppCompatEditText editText = new AppCompatEditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.save_drawing)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OpenDrawingActivity strips ".png" anywhere in a path, and "/" would
                        // leave the folder.
                        String title = editText.getText() == null ? "" : editText.getText().toString().replace("/", "").replace(".png", "").trim();
                        if (title.length() > 0) {
                            drawingTitle = title;
                            writeDrawing(title);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void writeDrawing(String title) {
        File folder = new File(getContext().getApplicationInfo().dataDir + "/drawings/");
        folder.mkdirs();
        String[] data;
        synchronized (wPoints) {
            data = wPoints.getConvertedStringArray();
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, title)));
            out.writeObject(data);
            out.close();
            FileOutputStream png = new FileOutputStream(new File(folder, title + ".png"));
            getWhiteSquareBitmap(copyPoints(wPoints), SIZE).compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            Toast.makeText(getContext(), R.string.drawing_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the drawing, as a PNG on white, to the device's pictures.
     */
    public void saveImageToDeviceGallery() {
        int size = Math.max(SIZE, baseArea.width());
        Bitmap image = getWhiteSquareBitmap(copyPoints(wPoints), size);
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "drawing_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return;
            }
            OutputStream out = resolver.openOutputStream(uri);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Toast.makeText(getContext(), R.string.image_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.d("draw", "gallery export failed " + e.getMessage());
        }
    }

    /**
     * Sends a drawing post (a PNG and the points) for the online gallery; the server answers with
     * "M:SERVER:Upload Complete".
     */
    public void uploadImageToOnlineGallery(PointsArray points, MyWebSocketClient client, String userID, ArrayList<Category> tags) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        getWhiteSquareBitmap(copyPoints(points), SIZE).compress(Bitmap.CompressFormat.PNG, 100, png);
        UniversialServerObject3 obj = new UniversialServerObject3(UniversialServerObject3.TYPE_DRAWING_POST);
        obj.drawing = obj.new SerializableDrawing(png.toByteArray(), points, userID);
        if (tags != null) {
            obj.drawing.setCategories(tags);
        }
        sendServerObject(obj, client);
    }
    //endregion
}
