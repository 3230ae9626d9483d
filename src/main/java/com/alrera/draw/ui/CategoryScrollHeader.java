/*
 * Shows a horizontal RecyclerView of stream choices: position 0 is a categories button, 1 to 3 are
 * latest, top and random, and each later position n shows categories[n - 4]. Selecting a category
 * updates the shared Stream's type, the highlighted item and the tab text, then reloads the stream
 * through the activity. setContext must run before the other methods, since it creates the adapter
 * and stores the activity and stream they use. Categories come from setData or webGetCategories,
 * and nothing is shown until one of them supplies a list.
 */
package com.alrera.draw.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.draw.Category;
import com.alrera.draw.NetTools;
import com.alrera.draw.R;
import com.alrera.draw.SharedVars;
import com.alrera.draw.Tools;
import com.alrera.draw.ui.fragments.Stream;

import java.util.ArrayList;

public class CategoryScrollHeader extends LinearLayoutCompat {

    MaterialActivity activity;
    Stream stream;
    CategoryAdapter adapter;
    RecyclerView recyclerView;
    LinearLayout categoryHolder;
    /**
     * Currently selected category, or null while a non-category stream type is shown.
     */
    Category category;
    ArrayList<Category> categories;
    LayoutInflater layoutInflater;
    View.OnClickListener categoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fixed items carry these ids, which are set on each bind, and are passed to the
            // activity. Every other item is a category whose Category object is stored in its tag.
            if (v.getId() == R.id.header_categories_btn || v.getId() == R.id.header_latest || v.getId() == R.id.header_top || v.getId() == R.id.header_random) {
                activity.headerItemClicked(v);
            } else {
                setCategory((Category) v.getTag(), SharedVars.STREAM_TYPE_CATEGORY);
                // The tab text is set again after 300 ms, reading the category field when the
                // runnable runs.
                stream.getGridView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (category!=null && category.getName()!=null) stream.setTabText(category.getName());
                    }
                }, 300);
                // Drawings are cleared before the new stream is requested.
                activity.clearDrawings();
                stream.webGetStream(activity);
            }
        }
    };

    public Category getCategory() {
        return category;
    }

    /**
     * Maps a category to its adapter position: index i gives i + 4, a category not in the list
     * gives -1, and null returns defaultPos unchanged. E.g. the third category (index 2) is at
     * position 6. Matching uses equals.
     */
    public int getCategoryPosition(Category c, int defaultPos) {
        if (c != null) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).equals(c)) return i + 4;
            }
            return -1;
        }
        return defaultPos;
    }

    /**
     * Linear search by id: the first match wins, and no match gives null.
     */
    public Category getCategoryById(int id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == id) return categories.get(i);

        }

        return null;
    }

    public void scrollToStart() {
        recyclerView.smoothScrollToPosition(0);
    }

    //sets category, changes the stream type and redraws the recyclerview. set category to null to set it as a normal stream type.
    public void setCategory(final Category category, final short streamType) {
        // The old position is taken before the field is overwritten, so both the old and the new
        // item can be rebound with their new backgrounds. With no category, the stream type value
        // itself is used as the position.
        int oldPos = getCategoryPosition(this.category, stream.getStreamType());
        this.category = category;

        // Any non-null category forces the category stream type, whatever streamType holds.
        if (category != null) stream.setStreamType(SharedVars.STREAM_TYPE_CATEGORY);
        else stream.setStreamType(streamType);

        adapter.notifyItemChanged(getCategoryPosition(this.category, streamType));
        // -1 means the old category is not in the list, so there is no item to refresh.
        if (oldPos != -1) adapter.notifyItemChanged(oldPos);

        // The field is read when this runs, 300 ms later, so a selection made in between is the
        // one scrolled to.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CategoryScrollHeader.this.category != null)
                    stream.setTabText(CategoryScrollHeader.this.category.getName());
                recyclerView.smoothScrollToPosition(getCategoryPosition(CategoryScrollHeader.this.category, streamType));
            }
        }, 300);

    }

    public CategoryScrollHeader(Context context) {
        super(context);
    }

    public CategoryScrollHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryScrollHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the list; the adapter is not notified here, so the items change on the next
     * rebind.
     */
    public void setData(ArrayList<Category> categories) {
        this.categories = categories;
    }

    /**
     * Looks up header_categories and catRV among this view's children, so it must run after the
     * layout is inflated and before any method that uses the adapter, stream or activity.
     */
    public void setContext(final MaterialActivity activity, final Stream stream) {
        this.activity = activity;
        this.stream = stream;
        categoryHolder = findViewById(R.id.header_categories);
        recyclerView = findViewById(R.id.catRV);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The category list is fetched off the UI thread. The new list is swapped in and the adapter
     * told about it together, back on the UI thread.
     */
    public void webGetCategories(Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both the fetch and the hand-back go through the activity stored by setContext.
                final ArrayList<Category> fetched = NetTools.getCategories(CategoryScrollHeader.this.activity);
                CategoryScrollHeader.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categories = fetched;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Leaving the category type drops the selection. Every item is rebound, so the highlighted
     * background follows stream.getStreamType().
     */
    public void setStreamType(short streamType) {
        if (streamType != SharedVars.STREAM_TYPE_CATEGORY) category = null;
        adapter.notifyDataSetChanged();
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
        /**
         * Margin and padding in pixels. Zero marks them as not yet computed, and they are filled
         * in on the first onCreateViewHolder.
         */
        int itemMargin;
        int itemPadding = 0;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public AppCompatImageView imageView;
            public TextView titleView;

            public ViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.cat_icon);
                titleView = v.findViewById(R.id.header_item_text);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (itemMargin == 0) {
                itemMargin = Tools.numtodp(2, getContext());
                itemPadding = Tools.numtodp(10, getContext());
            }
            if (layoutInflater == null)
                layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // These margins are replaced in onBindViewHolder, which sets left and right margins
            // instead.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            lp.setMargins(itemMargin, 0, 0, itemMargin);

            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.feed_header_item, null);
            linearLayout.setLayoutParams(lp);
            linearLayout.setOnClickListener(categoryClickListener);


            return new ViewHolder(linearLayout);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Id, tag, visibility and background are reset on every bind because a recycled view
            // may move between a fixed position and a category position.
            holder.itemView.setOnClickListener(categoryClickListener);


            int bgDrawable = R.drawable.border_full_small;
            if (position == 0) {
                holder.titleView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_category);
                holder.itemView.setBackgroundResource(bgDrawable);
                holder.itemView.setId(R.id.header_categories_btn);
                holder.itemView.setTag(null);
            } else if (position == 1) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.itemView.setBackgroundResource(stream.getStreamType() == SharedVars.STREAM_TYPE_LATEST ? R.drawable.border_full_selected_small : bgDrawable);
                holder.itemView.setId(R.id.header_latest);
                holder.titleView.setText(R.string.latest);
                holder.itemView.setTag(null);
            } else if (position == 2) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.itemView.setBackgroundResource(stream.getStreamType() == SharedVars.STREAM_TYPE_POPULAR ? R.drawable.border_full_selected_small : bgDrawable);
                holder.itemView.setId(R.id.header_top);
                holder.titleView.setText(R.string.top);
                holder.itemView.setTag(null);
            } else if (position == 3) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.itemView.setBackgroundResource(stream.getStreamType() == SharedVars.STREAM_TYPE_RANDOM ? R.drawable.border_full_selected_small : bgDrawable);
                holder.itemView.setId(R.id.header_random);
                holder.titleView.setText(R.string.random);
                holder.itemView.setTag(null);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                // Positions 4 and up map to categories[position - 4].
                final Category category = categories.get(position - 4);
                holder.titleView.setText(category.getName());
                holder.itemView.setTag(category);
                holder.itemView.setId(category.getId());

                // Only the selected category gets the selected border; equals decides the match.
                if (CategoryScrollHeader.this.category != null && CategoryScrollHeader.this.category.equals(category)) {
                    holder.itemView.setBackgroundResource(R.drawable.border_full_selected_small);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.border_full_small);
                }

            }

            holder.itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            lp.setMargins(itemMargin, 0, itemMargin, 0);
            holder.itemView.setLayoutParams(lp);

        }


        @Override
        public int getItemCount() {
            // Four fixed items plus one per category. With no list yet the header is empty, fixed
            // items included.
            if (categories != null) return categories.size() + 4;
            return 0;
        }
    }
}
