/*
 * Lets keyboards and paste put image content into this text field, alongside ordinary text. Each
 * content item with a URI is read fully into memory on its own new thread and handed, with its
 * MIME type, to the MediaInsertListener on the UI thread through post(). Items without a URI go
 * back to the platform, so text still inserts as usual. The listener is read only once the bytes
 * are ready, so one set after a read has started still receives them.
 */
package com.alrera.draw;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.util.Predicate;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A text field that also takes images and GIFs from the keyboard's rich content. The bytes are
 * read off the UI thread and handed to the listener on it.
 */
public class MediaEditText extends AppCompatEditText {
    /**
     * Offered to keyboards as the accepted content types; the listener below splits the content by
     * whether an item has a URI, not by its type.
     */
    static final String[] MIME_TYPES = new String[]{"image/*"};
    private MediaInsertListener mediaListener;

    public MediaEditText(Context context) {
        super(context);
        init();
    }

    public MediaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setMediaListener(MediaInsertListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    private void init() {
        // Every constructor calls init, so the listener is registered however the view is inflated
        // or built.
        ViewCompat.setOnReceiveContentListener(this, MIME_TYPES, new OnReceiveContentListener() {
            @Nullable
            @Override
            public ContentInfoCompat onReceiveContent(@NonNull View view, @NonNull ContentInfoCompat payload) {
                // Items with a content URI are the media; plain text goes on to the default handling.
                Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(new Predicate<ClipData.Item>() {
                    @Override
                    public boolean test(ClipData.Item item) {
                        return item.getUri() != null;
                    }
                });
                // split.first is null when no item has a URI, and then nothing is read.
                if (split.first != null) {
                    ClipData clip = split.first.getClip();
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        // The clip description's first MIME type is the fallback type for every
                        // item, even when a clip holds several.
                        readMedia(clip.getItemAt(i).getUri(), clip.getDescription().getMimeType(0));
                    }
                }
                // What is left is inserted by the platform's default handling; null means every
                // item was taken here.
                return split.second;
            }
        });
    }

    private void readMedia(final Uri uri, final String clipMimeType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String type = getContext().getContentResolver().getType(uri);
                // The resolver's type for this URI is preferred; the clip's type is used only when
                // the resolver returns null.
                final String mimeType = type != null ? type : clipMimeType;
                try {
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in chunks of up to 8192 bytes until read returns -1, so the whole
                    // file ends up in the array.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    final byte[] bytes = out.toByteArray();
                    // The listener runs on the view's UI thread, not on this reader thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaListener != null) {
                                mediaListener.onImageInsert(mimeType, bytes);
                            }
                        }
                    });
                } catch (IOException e) {
                    // On a read error the item is dropped and the listener is not called.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public interface MediaInsertListener {
        void onImageInsert(String mimeType, byte[] bytes);
    }
}
