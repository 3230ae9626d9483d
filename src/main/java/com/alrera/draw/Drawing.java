/*
 * Holds one post's data: its author, a timestamp string, star and comment counts, contributors, an
 * ad flag and list position. The timestamp joined with the author's user ID forms the post name,
 * which builds the image URL and lets findDrawing locate a post in a list. Once a full image has
 * been placed in tmpDrawingBitmap, generateHeaderAndFooter cuts faded top and bottom strips sized
 * to the measured header and footer views. It caches them until clearHeaderFooterBitmaps resets
 * both, and the full image reference is dropped shortly after.
 */
package com.alrera.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.github.curioustechizen.ago.RelativeTimeTextView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Drawing implements Serializable {
    private static final long serialVersionUID = -3911664676404324541L;
    public SimplePerson person;
    private boolean newDrawing;

    int index = -1;
    int ID = -1;
    public Bitmap tmpDrawingBitmap = null;
    Bitmap header = null;
    Bitmap footer = null;

    /**
     * Cached strips, both null until generateHeaderAndFooter succeeds and again after
     * clearHeaderFooterBitmaps.
     */
    private BitmapDrawable headerBitmap = null;
    private BitmapDrawable footerBitmap = null;

    private boolean forViewProfileActivity;
    private int numComments;
    private int numStars;
    public String[] contributors;
    private boolean isanAd = false;
    private int pos;
    private boolean isStared;
    short streamType;

    RelativeTimeTextView t;

    int textColor;
    public transient PicassoDrawingTarget target;
    public String time;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void clearHeaderFooterBitmaps() {
        this.headerBitmap = null;
        this.footerBitmap = null;
    }

    /**
     * Builds the header and footer strips once and caches them. Returns false while the source
     * bitmap is absent or the header or footer view has not been measured yet, so the caller can
     * retry after layout.
     */
    public boolean generateHeaderAndFooter(ViewGroup entryView, final Context context) {
        // Both strips already exist, so the work is done once per cache lifetime.
        if (headerBitmap != null && footerBitmap != null) {
            return true;
        }
        // A measured height of zero means the view has not been laid out yet; returning false
        // without caching anything lets the caller retry after layout.
        if(tmpDrawingBitmap == null || entryView.findViewById(R.id.post_header).getMeasuredHeight() == 0 || entryView.findViewById(R.id.post_footer).getMeasuredHeight() == 0){
            return false;
        }

        // Header strip: the full width and the top rows, as many as the header view's measured
        // height.
        headerBitmap = Drawing.getSubimage(tmpDrawingBitmap, new Rect(0, 0, tmpDrawingBitmap.getWidth(), entryView.findViewById(R.id.post_header).getMeasuredHeight()), context);
        // Footer strip: the bottom rows, for example rows 440 to 500 for a 500-pixel-high image
        // and a 60-pixel footer.
        footerBitmap = getSubimage(tmpDrawingBitmap, new Rect(0, tmpDrawingBitmap.getHeight() - entryView.findViewById(R.id.post_footer).getMeasuredHeight(), tmpDrawingBitmap.getWidth(), tmpDrawingBitmap.getHeight()), context);

        //remove the Bitmap 1 second later
        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The full bitmap is dropped on a background thread after about one second;
                    // the strips survive because they were drawn into new bitmaps. An interrupt
                    // only prints a trace, and the reference is still cleared.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tmpDrawingBitmap = null;
            }
        })).start();
        return true;
    }

    public BitmapDrawable getHeaderBitmap() {
        return headerBitmap;
    }

    public BitmapDrawable getFooterBitmap() {
        return footerBitmap;
    }

    public static BitmapDrawable getSubimage(Bitmap im, Rect bounds, Context context) {
        // The destination rectangle starts at the origin with the same size as the source region,
        // so drawBitmap copies the region without scaling.
        Rect bnds = new Rect(0, 0, bounds.width(), bounds.height());

        Bitmap subImage = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);

        int colorBackground = 0;
        TypedValue myTypedValue = new TypedValue();
        // Resolves the theme's buttonBackgroundColor attribute; with resolveRefs true, data holds
        // the final color value.
        context.getTheme().resolveAttribute(R.attr.buttonBackgroundColor, myTypedValue, true);
        colorBackground = myTypedValue.data;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorBackground);
        // An alpha of 80 out of 255 draws the image faintly over the solid background filled
        // below, so the strip appears faded toward the theme color.
        paint.setAlpha(80);
        Canvas c = new Canvas(subImage);
        c.drawColor(colorBackground);

        c.drawBitmap(im, bounds, bnds, paint);
        return new BitmapDrawable(context.getResources(), subImage);
    }

    public short getStreamType() {
        return streamType;
    }

    public void setStreamType(short streamType) {
        this.streamType = streamType;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getImageURL() {
        return "https://images.example/posts/" + this.getPostName() + ".png";
    }

    public void setContributors(String s) {
        // A comma-separated string such as "a,b" becomes {"a", "b"}; String.split drops trailing
        // empty entries.
        this.contributors = s.split(",");
    }

    public String[] getContributors() {
        return contributors;
    }

    public boolean isIsanAd() {
        return isanAd;
    }

    public void setIsanAd(boolean isanAd) {
        this.isanAd = isanAd;
    }

    public String getPostName() {
        // The post name is the time string, a dash, then the user ID; it is null without a person
        // or user ID.
        if (person != null && person.userID != null)
            return time + "-" + person.userID;
        return null;
    }

    public Calendar getCalendar() {
        if (time != null) {
            // The time is read as a 14-digit yyyyMMddHHmmss stamp in GMT, independent of the
            // device's zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date date = null;
            try {
                date = formatter.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        }
        return null;
    }

    public boolean isStared() {
        return isStared;
    }

    public void setStared(boolean isStared) {
        this.isStared = isStared;
    }

    public int getNumStars() {
        return numStars;
    }

    public void decreaseStars() {
        numStars--;
    }

    public void increaseStars() {
        numStars++;
    }

    public void setNumStars(int numStars) {
        this.numStars = numStars;
    }

    public boolean isNewDrawing() {
        return newDrawing;
    }

    public void setNewDrawing(boolean newDrawing) {
        this.newDrawing = newDrawing;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public String getTime() {
        return time;
    }

    public long getTimeLong() {
        return Tools.dateStringToLong(time, true);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isForViewProfileActivity() {
        return forViewProfileActivity;
    }

    public void setForViewProfileActivity(boolean forViewProfileActivity) {
        this.forViewProfileActivity = forViewProfileActivity;
    }

    public SimplePerson getPerson() {
        return person;
    }

    public static Drawing findDrawing(String postName, ArrayList<Drawing> drawings) {
    	 // Linear scan returning the first non-ad drawing whose post name equals postName; it
    	 // returns null when none matches, including when postName is null.
    	 for (Drawing temp : drawings) {
             if (!temp.isIsanAd() && temp.getPostName()!=null && temp.getPostName().equals(postName)) {
                 return temp;
             }
         }
        return null;
    }

    public void setPerson(SimplePerson person) {
        this.person = person;
    }

}
