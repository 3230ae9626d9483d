/*
 * Shows the saved drawings as a two-column grid of thumbnails and returns the user's pick to the
 * calling activity. onCreate collects the ".png" files from the app's drawings folder through
 * getImageFiles, decodes each into a Drawing entry and hands the shared drawingBitmaps list to the
 * adapter. A tap or long press reads the grid position stored in the item's tag. It then either
 * opens the drawing, by putting its title, path and the replaceDrawing flag into a RESULT_OK
 * intent and finishing, or deletes both of its files.
 */
package com.alrera.draw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class OpenDrawingActivity extends AppCompatActivity {
    RecyclerView grid;
    MyRecyclerViewAdapter adapter;

    /**
     * Backing list shared by the adapter, the click handlers and deleteDrawing; a list index
     * equals an adapter position.
     */
    ArrayList<Drawing> drawingBitmaps = new ArrayList<>();
    /**
     * When true, a tap opens the drawing at once with replace set; when false, a dialog first asks
     * whether to replace or add, and the answer overwrites this flag before the result is sent.
     */
    boolean replaceDrawing = false;
    SharedPreferences prefs;

    /**
     * One grid entry. thumbnailFile holds the ".png" thumbnail file, and the drawing's own file is the
     * same path with ".png" removed.
     */
    class Drawing {
        File thumbnailFile;
        Bitmap bitmap;
        int backgroundColor;
    }

    class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
        private LayoutInflater mInflater;

        MyRecyclerViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout attributes of the XML root are dropped;
            // width and height are therefore set by hand to fill one grid column.
            LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.gallery_item_minimal, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final int pad = Tools.numtodp(5, OpenDrawingActivity.this);
            view.setPadding(pad, pad, pad, pad);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.iv.setImageBitmap(drawingBitmaps.get(position).bitmap);
            // The click and long-click listeners read this position tag back, so it must be
            // refreshed whenever items shift.
            holder.imageHolder.setTag(position);
        }

        @Override
        public int getItemCount() {
            return drawingBitmaps.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout imageHolder;
            ImageView iv;

            /**
             * The listener fields below are initialized right after super() and before this
             * constructor body runs, so they are non-null when attached here.
             */
            ViewHolder(View itemView) {
                super(itemView);
                imageHolder = (LinearLayout) (itemView);
                iv = itemView.findViewById(R.id.gal_item_drawing);
                imageHolder.setOnClickListener(clickListener);
                imageHolder.setOnLongClickListener(longClickListener);
            }

            /**
             * Long press offers open or delete; choosing open goes straight to openDrawing when
             * replaceDrawing is already true, otherwise through the same replace-or-add dialog as
             * a tap.
             */
            View.OnLongClickListener longClickListener = v -> {
                final int position = (int) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenDrawingActivity.this);
                builder.setTitle(R.string.select_action);


                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(OpenDrawingActivity.this, android.R.layout.select_dialog_item);
                arrayAdapter.add(OpenDrawingActivity.this.getResources().getString(R.string.open_drawing));
                arrayAdapter.add(OpenDrawingActivity.this.getResources().getString(R.string.delete));
                builder.setNegativeButton(
                        android.R.string.cancel,
                        null);

                // which is the index of the chosen entry in the order the items were added above:
                // 0 is open, 1 is delete.
                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            if (!replaceDrawing)
                                showReplaceOrAddMenu(position);
                            else {
                                openDrawing(position);
                            }

                            break;
                        case 1:
                            deleteDrawing(position);
                            break;
                    }
                });
                builder.show();
                return true;
            };

            View.OnClickListener clickListener = v -> {
                if (replaceDrawing) {
                    openDrawing((int) v.getTag());
                } else {
                    showReplaceOrAddMenu((int) v.getTag());
                }
            };

            /**
             * Picking replace (index 0) sets replaceDrawing true, add (index 1) sets it false;
             * either choice then opens the drawing, while cancel opens nothing.
             */
            public void showReplaceOrAddMenu(final int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenDrawingActivity.this);
                builder.setTitle(R.string.select_action);


                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(OpenDrawingActivity.this, android.R.layout.select_dialog_item);
                arrayAdapter.add(OpenDrawingActivity.this.getResources().getString(R.string.replace));
                arrayAdapter.add(OpenDrawingActivity.this.getResources().getString(R.string.add_to_drawing));
                builder.setNegativeButton(
                        android.R.string.cancel,
                        null);

                builder.setAdapter(arrayAdapter, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            replaceDrawing = true;
                            break;
                        case 1:
                            replaceDrawing = false;
                            break;
                    }
                    openDrawing(position);
                });
                builder.show();
            }

            /**
             * The drawing file sits beside its thumbnail without the extension, so ".png" is
             * stripped: a thumbnail named "sketch.png" yields the title "sketch" and the path of
             * the file "sketch" in the same folder.
             */
            public void openDrawing(int position) {
                Intent openDrawing = new Intent();
                openDrawing.putExtra("drawingTitle", drawingBitmaps.get(position).thumbnailFile.getName().replace(".png", ""));
                openDrawing.putExtra("drawing", drawingBitmaps.get(position).thumbnailFile.getAbsolutePath().replace(".png", ""));
                Log.d("draw", "rep:" + replaceDrawing);
                openDrawing.putExtra("replaceDrawing", replaceDrawing);
                setResult(RESULT_OK, openDrawing);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_drawing);
        setTitle(R.string.open_drawing);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        grid = findViewById(R.id.open_drawing_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 2));

        // A caller that passes "replace" as true skips the replace-or-add dialog entirely.
        replaceDrawing = getIntent().getBooleanExtra("replace", false);

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inSampleSize = 3;

        ArrayList<File> files = getImageFiles(getApplicationContext());

        if (files.size() > 0) {
            for (File f : files) {
                Log.d("LB", f.getAbsolutePath());
                Drawing tmp = new Drawing();
                // A file that cannot be decoded gives a null bitmap, so its grid cell shows no
                // image.
                tmp.bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                tmp.thumbnailFile = f;

                drawingBitmaps.add(tmp);
            }
        }

        adapter = new MyRecyclerViewAdapter(this);
        grid.setAdapter(adapter);
    }

    /**
     * Returns the ".png" files directly inside dataDir/drawings; when the folder is missing or
     * unreadable, listFiles gives null and the result is an empty list. For a folder holding "a",
     * "a.png" and "b.txt", only "a.png" is kept.
     */
    public static ArrayList<File> getImageFiles(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        ArrayList<File> files = new ArrayList<>();
        if (new File(dataDir + "/drawings/").listFiles() != null) {
            files.addAll(Arrays.asList(new File(dataDir + "/drawings/").listFiles()));
            // An explicit Iterator is used because removing from the ArrayList inside a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<File> fileIter = files.iterator();
            while (fileIter.hasNext()) {
                File file = fileIter.next();
                Log.d("LB", "b4" + file.getAbsolutePath());
                if (!file.getAbsolutePath().endsWith(".png")) {
                    fileIter.remove();
                }
            }
        }
        return files;
    }

    /**
     * Deletes the thumbnail and the drawing file it pairs with, ignoring whether either delete
     * succeeds, and then drops the grid entry.
     */
    public void deleteDrawing(int position) {
        File thumbnailFile = drawingBitmaps.get(position).thumbnailFile;
        File drawingFile = new File(drawingBitmaps.get(position).thumbnailFile.getAbsolutePath().replace(".png", ""));

        thumbnailFile.delete();
        drawingFile.delete();

        drawingBitmaps.remove(position);
        // The list shrinks before the adapter is notified, so getItemCount already reports the new
        // size. With five drawings and position 1 deleted, four remain and the range that follows
        // covers positions 1 to 3.
        adapter.notifyItemRemoved(position);
        // rebind the following items so their position tags stay in sync
        adapter.notifyItemRangeChanged(position, drawingBitmaps.size() - position);
    }
}
