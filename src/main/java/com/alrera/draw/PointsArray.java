/*
 * Holds a drawing as an ordered list of CustomPoint entries and renders, filters, serializes and
 * summarizes it. Each render starts with invalidateData, which clears every point's drawn flag. It
 * then walks the list in order through drawPointToCanvas, which sets drawn on what it paints, so
 * the flags are state shared between passes and a point is painted at most once per pass. A
 * non-text point is joined by a line to the nearest earlier uncut non-text point with the same
 * line ID, so list order is stroke order. Filtering by ID matches substrings of line IDs, and the
 * "YOU" placeholder is mapped to a real user ID in getPointsByID(id, userID) and getContribString.
 */
package com.alrera.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends ArrayList directly, so callers add, remove and index points as with any list; the
 * synchronized blocks below lock on this instance.
 */
public class PointsArray extends ArrayList<CustomPoint> {

    /**
     * Returns one string per point from its toString, in list order; an empty list yields a
     * zero-length array rather than null.
     */
    public String[] getConvertedStringArray() {
        if (size() > 0) {
            String[] spQueue = new String[size()];
            for (int x = 0; x < size(); x++) {
                spQueue[x] = (get(x)).toString();
            }
            return spQueue;
        } else {
            return new String[]{};
        }
    }

    /**
     * Fits the largest centered square into the view and derives the zoom so that DrawView.SIZE
     * drawing units span that square's width. Example: a 1080x1920 view gives a square from top
     * 420 to bottom 1500, so the offset is (0, 420) and the zoom is 1080 / SIZE.
     */
    public Bitmap getFullBitmapFromPointData(View view) {

        int drawWidth = view.getWidth();
        int drawHeight = view.getHeight();
        Rect drawArea;

        if (drawWidth < drawHeight) {
            drawArea = new Rect(0, drawHeight / 2 - drawWidth / 2, drawWidth, drawHeight / 2 + drawWidth / 2);
        } else {
            drawArea = new Rect(drawWidth / 2 - drawHeight / 2, 0, drawWidth / 2 + drawHeight / 2, drawHeight);
        }

        return getFullBitmapFromPointData(view, drawArea.left, drawArea.top, ((float) drawArea.width()) / DrawView.SIZE);
    }

    /**
     * Computes the same centered square only to get its width for the zoom; the caller's offsets
     * replace the square's corner, so the drawing can be shifted while keeping the fitted scale.
     */
    public Bitmap getFullBitmapFromPointData(View view, int offsetX, int offsetY) {
        int drawWidth = view.getWidth();

        int drawHeight = view.getHeight();


        Rect drawArea;

        if (drawWidth < drawHeight) {
            drawArea = new Rect(0, drawHeight / 2 - drawWidth / 2, drawWidth, drawHeight / 2 + drawWidth / 2);
        } else {
            drawArea = new Rect(drawWidth / 2 - drawHeight / 2, 0, drawWidth / 2 + drawHeight / 2, drawHeight);
        }

        return getFullBitmapFromPointData(view, offsetX, offsetY, ((float) drawArea.width()) / DrawView.SIZE);
    }

    /**
     * Renders every point into a new bitmap the size of the view, mapping a point (x, y) to (x *
     * zoomness + offsetX, y * zoomness + offsetY).
     */
    public Bitmap getFullBitmapFromPointData(View view, int offsetX, int offsetY, float zoomness) {
        // Clears the drawn flags first; without this, points painted in an earlier pass would be
        // skipped and the bitmap would come out partly empty.
        invalidateData();

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


        // A zoom of zero falls back to fitting SIZE units across the view's full width.
        if (zoomness == 0) {
            zoomness = (float) view.getWidth() / DrawView.SIZE;
        }

        // ARGB_4444 keeps an alpha channel, so areas cleared by eraser strokes stay transparent in
        // the result.
        Bitmap canvasBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas bitmapCanvas = new Canvas(canvasBitmap);

        for (int x = 0; x < size(); x++) {
            drawPointToCanvas(bitmapCanvas, mPaint, textPaint, x, offsetX, offsetY, zoomness, view.getContext());
        }

        return canvasBitmap;
    }


    /**
     * Draws one text item as a center-aligned StaticLayout wrapped to DrawView.TEXT_WIDTH scaled
     * by zoomness. strokeWidth serves as the font size, so a text point with strokeWidth 20 at
     * zoom 2 is drawn at 40 px.
     */
    public void drawText(Canvas canvas, TextPaint textPaint, int strokeWidth, int color, int x, int y, String text, boolean bold, int offsetX, int offsetY, float zoomness, float rotation, int selectedFontID, Context context) {

        // A null paint is replaced by a fresh anti-aliased one that lives only for this call.
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }
        // Font ID 0 picks the default typeface with real bold; any other ID loads a font from
        // FontManager and emulates bold with fake bold.
        if (selectedFontID == 0) {
            if (bold) {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            } else {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
        } else {
            textPaint.setTypeface(FontManager.getInstance(context).getFont(selectedFontID));
            textPaint.setFakeBoldText(bold);
        }
        textPaint.setColor(color);
        textPaint.setTextSize((int) (strokeWidth * zoomness));
        //todo change static width
        StaticLayout textLayout = new StaticLayout(text, textPaint, (int) (DrawView.TEXT_WIDTH * zoomness), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // The rotation pivot is the center of the text box in canvas pixels: half the scaled text
        // width across and half the laid-out height down from the scaled top-left corner. The
        // save/restore pair keeps the rotation and translation from leaking into later drawing on
        // the same canvas.
        canvas.save();
        canvas.rotate(rotation, ((int) (DrawView.TEXT_WIDTH * zoomness)) / 2.0f + x * zoomness + offsetX, textLayout.getHeight() / 2.0f + y * zoomness + offsetY);
        // StaticLayout draws from its own origin, so translating first places it at the scaled
        // point position.
        canvas.translate(x * zoomness + offsetX, y * zoomness + offsetY);
        textLayout.draw(canvas);
        canvas.restore();
    }


    /**
     * Scans backward from startIndex for the closest point with the same line ID. A cut point met
     * first ends the search with -1, so a stroke never joins across a cut. Text points on that
     * line are passed over, and -1 is also returned when nothing matches. Example: for line A as
     * [A, A(cut), A], searching from index 1 returns -1, while searching from 0 returns 0.
     */
    private int lastNonCut(int startIndex, String lineID) {
        for (int reversex = startIndex; reversex >= 0; reversex--) {
            if (get(reversex).getLineID().equals(lineID)) {
                if (get(reversex).isCut()) {
                    return -1;
                } else if ((get(reversex)).text == null) {
                    return reversex;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the contents with points parsed from the strings, in order, and returns this
     * instance. The clear happens before parsing, so if any string throws, the list is left empty.
     */
    public ArrayList<CustomPoint> setStringPointData(ArrayList<String> data) throws Exception {
        ArrayList<CustomPoint> pts = new ArrayList<>();
        this.clear();
        for (String pointData : data) {
            CustomPoint point = Tools.convertDataToPoint(pointData);
            pts.add(point);
        }
        this.addAll(pts);
        return this;
    }

    /**
     * Same as the list variant, for an array.
     */
    public ArrayList<CustomPoint> setStringPointData(String[] data) throws Exception {
        ArrayList<CustomPoint> pts = new ArrayList<>();
        this.clear();
        for (String pointData : data) {
            CustomPoint point = Tools.convertDataToPoint(pointData);
            pts.add(point);
        }
        this.addAll(pts);
        return this;
    }

    /**
     * Renders only the points whose line ID contains postID into a SIZE by SIZE bitmap.
     */
    public Bitmap getSquareBitmap(String postID, Context context) {
        return getPointsByID(postID).getSquareBitmap(context);
    }

    /**
     * Iterates from the end so that removing an element does not shift the indices still to be
     * visited. Matching is by substring, so lines whose IDs merely contain postID are removed too.
     */
    public void removePointsByID(String postID) {
        for (int x = size() - 1; x >= 0; x--) {
            if (get(x).getLineID().contains(postID)) {
                this.remove(x);
            }
        }
    }

    // TODO: Need to test this (especially text)
    public Bitmap getSquareBitmap(Context context) {
        // Renders at zoom 1 with no offset into a DrawView.SIZE square, so drawing coordinates map
        // one to one onto pixels. Invalidating first lets the same points be rendered again after
        // an earlier pass.
        invalidateData();

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Unlike the view renderers, this TextPaint is created without the anti-alias flag.
        TextPaint textPaint = new TextPaint();

        Bitmap canvasBitmap = Bitmap.createBitmap(DrawView.SIZE, DrawView.SIZE, Bitmap.Config.ARGB_4444);
        Canvas bitmapCanvas = new Canvas(canvasBitmap);

        for (int x = 0; x < size(); x++) {
            drawPointToCanvas(bitmapCanvas, mPaint, textPaint, x, 0, 0, 1, context);
        }

        return canvasBitmap;
    }

    /**
     * Paints the point at index at most once per pass, guarded by its drawn flag. A text point is
     * drawn as text at any index. A non-text uncut point after index 0 draws a segment from the
     * previous uncut point on its line, and a cut point draws a filled dot of diameter
     * strokeWidth. A non-text point at index 0, or one with no earlier uncut point on its line,
     * stays undrawn.
     */
    public void drawPointToCanvas(Canvas canvas, Paint mPaint, TextPaint textPaint, int index, int offsetX, int offsetY, float zoomness, Context context) {
        if (index < size()) {
            CustomPoint point = get(index);
            if (point != null) {
                if (point.text != null && !point.drawn) {
                    drawText(canvas, textPaint, point.strokeWidth, point.color, point.x, point.y, point.text, point.bold, offsetX, offsetY, zoomness, point.rotation, point.font, context);
                    point.drawn = true;
                }
                if (index > 0 && point.text == null) {
                    if (!point.cut && !point.drawn) {
                        int reversex = lastNonCut(index - 1, point.lineID);
                        if (reversex != -1) {
                            // The eraser color switches the paint to CLEAR, which makes covered
                            // pixels transparent instead of colored. Other colors remove any
                            // xfermode left by an earlier eraser stroke, because the same Paint is
                            // reused across points.
                            if (point.color == MainActivity.ERASER_COLOR) {
                                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            } else {
                                if (mPaint.getXfermode() != null) {
                                    mPaint.setXfermode(null);
                                }
                                mPaint.setColor(point.color);
                            }
                            // Stroke width is in drawing units and is scaled with the coordinates,
                            // so lines keep their relative thickness at any zoom.
                            mPaint.setStrokeWidth(point.strokeWidth * zoomness);
                            canvas.drawLine((this.get(reversex)).x * zoomness + offsetX, (this.get(reversex)).y * zoomness + offsetY, point.x * zoomness + offsetX, point.y * zoomness + offsetY, mPaint);
                            point.drawn = true;
                        }
                    }
                    // A cut point never enters the segment branch above, so this is its only path.
                    // Example: strokeWidth 10 at zoom 2 gives a dot of radius 10.
                    if (point.cut && !point.drawn) {
                        mPaint.setStyle(Paint.Style.FILL);
                        mPaint.setXfermode(point.color == MainActivity.ERASER_COLOR ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                        mPaint.setColor(point.color);
                        canvas.drawCircle(point.x * zoomness + offsetX, point.y * zoomness + offsetY, point.strokeWidth * zoomness / 2, mPaint);
                        point.drawn = true;
                    }
                }
            }
        }
    }

    /**
     * Uses the draw area's top-left corner as the offset.
     */
    public void drawPointToCanvas(Canvas canvas, Paint mPaint, TextPaint textPaint, int index, Rect drawArea, float zoom, Context context) {
        drawPointToCanvas(canvas, mPaint, textPaint, index, drawArea.left, drawArea.top, zoom, context);
    }

    /**
     * Takes the offset from the static DrawView.getDrawArea() corner and the zoom from
     * DrawView.zoomness rather than deriving them from this view; only the bitmap size comes from
     * the view.
     */
    public Bitmap getFullBitmapFromPointData(DrawView view) {
        invalidateData();

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        Bitmap canvasBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas bitmapCanvas = new Canvas(canvasBitmap);

        for (int x = 0; x < size(); x++) {
            drawPointToCanvas(bitmapCanvas, mPaint, textPaint, x, DrawView.getDrawArea(), DrawView.zoomness, view.getContext());
        }

        return canvasBitmap;
    }


    /**
     * Resets each point's drawn flag so the next render pass paints everything; null entries are
     * skipped, and the list is locked while this runs.
     */
    public void invalidateData() {
        if (!this.isEmpty()) {
            synchronized (PointsArray.this) {
                for (int x = 0; x < size(); x++) {
                    if (get(x) != null) {
                        (get(x)).drawn = false;
                    }
                }
            }
        }
    }

    /**
     * Returns a new list that holds the same point objects, so flags or line IDs changed through
     * the result also change here.
     */
    public PointsArray getPointsByID(String id) {
        PointsArray arr = new PointsArray();
        for (CustomPoint point : this) {
            if (point.getLineID().contains(id)) {
                arr.add(point);
            }
        }
        return arr;
    }

    /**
     * Returns true as soon as one point has a base user ID from Tools.getBaseUID that differs from
     * currentUserID; a line ID of exactly "YOU" counts as the current user.
     */
    public boolean containsPointsByOthers(String currentUserID) {
        for (CustomPoint point : this) {
            if (!Tools.getBaseUID(point.getLineID()).equals(currentUserID) && !point.getLineID().equals("YOU")) {
                return true;
            }
        }
        return false;
    }

    //Converts "YOU"
    public PointsArray getPointsByID(String id, String userID) {
        // Rewrites every "YOU" line ID to userID in place on this list, not only in the result,
        // before filtering by substring.
        PointsArray arr = new PointsArray();
        synchronized (PointsArray.this) {
            for (CustomPoint point : this) {
                if (point.getLineID().equals("YOU")) {
                    point.setLineID(userID);
                }
                if (point.getLineID().contains(id)) {
                    arr.add(point);
                }
            }
        }
        return arr;
    }

    /**
     * Per-user tally used by getContribString. numPoints starts at 0 and is incremented only on
     * later sightings, so a user with 5 points ends at 4; every count is offset by the same one,
     * so the ordering is unaffected.
     */
    protected class Contributor {
        long numPoints = 0;
        String userID;

        Contributor(String userID) {
            this.userID = userID;
        }
    }

    /*Gets a comma separated string of a post's contributors*/
    public String getContribString(final String thisUserID, boolean hideNoUsers, int maxUsers) {
        // Builds a comma-separated list of contributing user IDs, most points first. The user part
        // of a line ID is the text before its first "-", and "YOU" counts as thisUserID. Example:
        // line IDs u1-a, u1-b, u2-c and YOU, with thisUserID u3 and maxUsers 2, give "u1,u2".
        ArrayList<Contributor> contributors = new ArrayList<>();
        synchronized (PointsArray.this) {
            for (CustomPoint point : this) {
                String contribID = point.lineID;
                if (contribID.contains("-")) {
                    contribID = contribID.substring(0, contribID.indexOf("-"));
                }
                if (contribID.equals("YOU")) {
                    contribID = thisUserID;
                }
                boolean contains = false;
                for (Contributor contributor : contributors) {
                    if (contributor.userID.equals(contribID)) {
                        contributor.numPoints++;
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    contributors.add(new Contributor(contribID));
                }
            }
        }

        if (Properties.DEBUG) {
            Log.d("draw4", contributors.size() + " Contributors");
        }

        // Collections.sort is stable, so users with equal counts keep the order of their first
        // point.
        Collections.sort(contributors, new Comparator<Contributor>() {
            public int compare(Contributor o1, Contributor o2) {
                return Long.compare(o2.numPoints, o1.numPoints);
            }
        });
        String contribString = "";
        // With hideNoUsers, a drawing made only by the current user yields null instead of that
        // user's ID; a drawing with no points still yields an empty string.
        if (hideNoUsers && contributors.size() == 1 && contributors.get(0).userID.equals(thisUserID)) {
            return null;
        }
        if (contributors.size() > 0) {
            for (int i = 0; i < maxUsers && contributors.size() > i; i++) {
                contribString += contributors.get(i).userID;
                // A comma follows every ID except the last one written, whether the limit or the
                // end of the list stopped the loop; a maxUsers of 0 or less gives an empty string.
                if (!(i >= maxUsers - 1 || i == contributors.size() - 1)) {
                    contribString += ",";
                }
            }
        }
        return contribString;
    }

}
