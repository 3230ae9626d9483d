package com.alrera.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.alrera.draw.ui.ProfileChipView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static helpers shared by the screens: units, dialogs, avatars, hashing, the data-point text
 * format, times, sorting and the TLS contexts for the app's servers.
 */
public class Tools {

    /**
     * Times are written and read in this form, in GMT, e.g. "20240102030405".
     */
    static final String TIME_FORMAT = "yyyyMMddHHmmss";
    static final String CUT_PREFIX = "cut:";
    /**
     * The user's own avatar, kept in the app's files folder.
     */
    static final String PROFILE_PICTURE_FILE = "profile_picture.png";

    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap circle = getCircularBitmap(source);
            source.recycle();
            return circle;
        }

        @Override
        public String key() {
            return "circle";
        }
    };

    public static int numtodp(int num, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, num, context.getResources().getDisplayMetrics());
    }

    /**
     * May be called from any thread; the dialog is shown on the UI thread.
     */
    public static void alert(int resId, Activity activity) {
        alert(activity.getString(resId), activity);
    }

    public static void alert(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public static void roundedPicaso(int placeholder, ImageView imageView, String url) {
        Picasso.get().load(url).placeholder(placeholder).transform(CIRCLE).into(imageView);
    }

    /**
     * Loads a round avatar as the chip's icon. The chip keeps the Target, since Picasso holds it
     * only weakly, and is told which URL has loaded.
     */
    public static void roundedPicaso(int placeholder, final ProfileChipView chip, final String url, final Context context) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                chip.setChipIcon(new BitmapDrawable(context.getResources(), bitmap));
                chip.doneLoadingPicture(url);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d("draw", "avatar failed " + url);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                chip.setChipIcon(placeHolderDrawable);
            }
        };
        chip.storeTarget(target);
        Picasso.get().load(url).placeholder(placeholder).transform(CIRCLE).into(target);
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 without line breaks, so the result never splits a data-point line.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String bytesToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static Bitmap stringToBitMap(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * One point as text: [cut:]lineID,x,y,color,strokeWidth and, for a text point, also
     * ,base64Text,bold,font,rotation,textWidth. The text width is not passed in, so it is written
     * as 0.
     */
    public static String convertToDataPoint(String lineID, int x, int y, int color, int strokeWidth, String textB64,
                                            boolean cut, boolean bold, short font, float rotation) {
        StringBuilder point = new StringBuilder();
        if (cut) {
            point.append(CUT_PREFIX);
        }
        point.append(lineID).append(',').append(x).append(',').append(y).append(',').append(color).append(',').append(strokeWidth);
        if (textB64 != null) {
            point.append(',').append(textB64).append(',').append(bold).append(',').append(font).append(',').append(rotation).append(',').append(0);
        }
        return point.toString();
    }

    /**
     * Reads what convertToDataPoint writes; the text comes back decoded.
     */
    public static CustomPoint convertDataToPoint(String data) {
        CustomPoint point = new CustomPoint();
        if (data.startsWith(CUT_PREFIX)) {
            point.cut = true;
            data = data.substring(CUT_PREFIX.length());
        }
        String[] fields = data.split(",", -1);
        point.lineID = fields[0];
        point.x = Integer.parseInt(fields[1]);
        point.y = Integer.parseInt(fields[2]);
        point.color = Integer.parseInt(fields[3]);
        point.strokeWidth = Integer.parseInt(fields[4]);
        if (fields.length > 5) {
            point.text = new String(Base64.decode(fields[5], Base64.DEFAULT), StandardCharsets.UTF_8);
            point.bold = Boolean.parseBoolean(fields[6]);
            point.font = Short.parseShort(fields[7]);
            point.rotation = Float.parseFloat(fields[8]);
            point.textWidth = Integer.parseInt(fields[9]);
        }
        return point;
    }

    /**
     * The current time in GMT, in the form dateStringToLong reads.
     */
    public static String getTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date());
    }

    /**
     * serverTime reads the time in Properties.SERVER_ZONE (posts, rooms), otherwise in GMT as
     * getTime writes it. Both are GMT; 0 when the text cannot be read.
     */
    public static long dateStringToLong(String time, boolean serverTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone(serverTime ? Properties.SERVER_ZONE : "GMT"));
        try {
            return formatter.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Busiest rooms first; rooms with as many users are ordered latest change first.
     */
    public static void sortRooms(ArrayList<Room> rooms) {
        Collections.sort(rooms, new Comparator<Room>() {
            @Override
            public int compare(Room room1, Room room2) {
                if (room1.getNumUsers() != room2.getNumUsers()) {
                    return room2.getNumUsers() - room1.getNumUsers();
                }
                return compareTimes(room2.getTimeModified(), room1.getTimeModified());
            }
        });
    }

    /**
     * Latest post first. Ad rows keep the positions they were added at.
     */
    public static void sortDrawings(ArrayList<Drawing> drawings) {
        sortKeepingAds(drawings, new Comparator<Drawing>() {
            @Override
            public int compare(Drawing drawing1, Drawing drawing2) {
                return compareTimes(drawing2.time, drawing1.time);
            }
        });
    }

    /**
     * By the server's popularity index, lowest first. Ad rows keep their positions.
     */
    public static void sortDrawingsByIndex(ArrayList<Drawing> drawings) {
        sortKeepingAds(drawings, new Comparator<Drawing>() {
            @Override
            public int compare(Drawing drawing1, Drawing drawing2) {
                return Integer.compare(drawing1.index, drawing2.index);
            }
        });
    }

    private static void sortKeepingAds(ArrayList<Drawing> drawings, Comparator<Drawing> comparator) {
        ArrayList<Drawing> ads = new ArrayList<>();
        for (Drawing drawing : drawings) {
            if (drawing.isIsanAd()) {
                ads.add(drawing);
            }
        }
        drawings.removeAll(ads);
        Collections.sort(drawings, comparator);
        for (Drawing ad : ads) {
            drawings.add(Math.min(ad.getPos(), drawings.size()), ad);
        }
    }

    /**
     * Time strings of one length compare in time order; a missing time counts as oldest.
     */
    private static int compareTimes(String time1, String time2) {
        if (time1 == null || time2 == null) {
            return (time1 == null ? 0 : 1) - (time2 == null ? 0 : 1);
        }
        return time1.compareTo(time2);
    }

    /**
     * The user id part of a line id: "123-999" gives "123".
     */
    public static String getBaseUID(String lineID) {
        if (lineID.contains("-")) {
            return lineID.substring(0, lineID.indexOf("-"));
        }
        return lineID;
    }

    public static boolean checkForDuplicatePerson(SimplePerson person, ArrayList<SimplePerson> people) {
        for (SimplePerson p : people) {
            if (p.userID != null && p.userID.equals(person.userID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-cases the first letter of every word: "my cat" gives "My Cat".
     */
    public static String capitalizeString(String text) {
        StringBuilder result = new StringBuilder();
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /**
     * A one-way SHA-256 digest of the text, sent with the session registration.
     */
    public static byte[] encrypt(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A TLS context that trusts the certificate in R.raw.apacheaws (Properties.CERT); null when it
     * cannot be built.
     */
    public static SSLContext getSSLcontext(Context context) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate certificate;
            InputStream in = context.getResources().openRawResource(Properties.CERT);
            try {
                certificate = certificateFactory.generateCertificate(in);
            } finally {
                in.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The HTTPS API uses the same certificate as the sockets.
     */
    public static SSLContext getHTTPSSSLcontext(Context context) {
        return getSSLcontext(context);
    }

    /**
     * The user's own saved avatar, or null when there is none.
     */
    public static Bitmap getProfilePicture(Context context) {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), PROFILE_PICTURE_FILE).getPath());
    }

    /**
     * The largest centred circle of the bitmap, transparent outside.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Push messages need Google's messaging service, which this build does not include, so
     * nothing is registered and no token is sent.
     */
    public static void enableFirebase(Activity activity) {
        Log.d("draw", "push messaging not available");
    }
}
