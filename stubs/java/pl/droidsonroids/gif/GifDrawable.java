/*
 * STUB (stubs/): plain stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose
 * decoder is native code built for Android devices only and cannot load on the JVM. It has only
 * the member the app calls and shows the GIF's first frame as a still image (no animation).
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, firstFrame(bytes));
    }

    private static Bitmap firstFrame(byte[] bytes) throws IOException {
        Bitmap frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("Not a readable GIF");
        }
        return frame;
    }
}
