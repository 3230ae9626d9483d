/*
 * Shows a contributor name looked up over HTTP. setTextFromUID fetches on a new background thread
 * and reads the first token of the response. It then posts that token to the UI thread through the
 * given activity, because the view may only be changed there.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class ContributorTextView extends AppCompatTextView {
    public ContributorTextView(Context context) {
        super(context);
    }

    public ContributorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContributorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call starts its own thread with no cancellation, so overlapping calls set the text in
     * whatever order their responses finish.
     */
    public void setTextFromUID(final String userID, final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                URL url = null;
                try {
                    url = new URL("http://drawserver.example/GetName?user=" + userID);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    final Scanner s = new Scanner(url.openStream());
                    // Only the first whitespace-separated token is shown; an empty body shows
                    // nothing.
                    final String name = s.hasNext() ? s.next() : "";
                    s.close();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ContributorTextView.this.setText(name);
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the stack trace is printed and the current text stays as
                    // it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
