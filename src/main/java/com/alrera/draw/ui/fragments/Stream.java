/*
 * Shows a scrolling feed of drawings fetched from the server and keeps that list in step with its
 * RecyclerView adapter. Each page is fetched on a worker thread, then added and sorted on the UI
 * thread. Scrolling near the end of the list starts the next page, and emptying the list starts a
 * fresh fetch whose counter makes older in-flight results get dropped. For users who are not pro,
 * ad entries are placed among the drawings. While the grid shows more than one column, those ads
 * are kept aside in a second list and put back when it returns to one column.
 */
package com.alrera.draw.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.alrera.draw.Drawing;
import com.alrera.draw.DrawingsFeedAdapter;
import com.alrera.draw.NetTools;
import com.alrera.draw.Properties;
import com.alrera.draw.R;
import com.alrera.draw.SharedVars;
import com.alrera.draw.Tools;
import com.alrera.draw.ui.CategoryScrollHeader;
import com.alrera.draw.ui.MaterialActivity;

import java.util.ArrayList;

public class Stream extends Fragment {
    CategoryScrollHeader categoryHeaderScroll;

    private MaterialActivity parentActivity;
    CoordinatorLayout streamLayoutRoot;
    RecyclerView gridView;
    public DrawingsFeedAdapter gridAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Post name of the last drawing when scrolling last started a page fetch; the scroll listener
     * fetches again only once the list's last post name differs from it, so one page is requested
     * once.
     */
    public String nextDrawingGetting;
    /**
     * Set on the UI thread when a fetch starts and cleared when a current fetch's result is added;
     * blocks overlapping fetches unless the list is empty.
     */
    boolean gettingDrawings;
    /**
     * Counts the fetches started for an emptied list; a fetch begun before the latest one of them
     * belongs to the list that was emptied, and its drawings are not added.
     */
    int resets;


    /**
     * The list handed to the adapter in onCreateView; the fetch thread reads it to build the
     * request, and results are added to it on the UI thread.
     */
    private ArrayList<Drawing> drawings = new ArrayList<>();
    /**
     * Ads held out of drawings while more than one column is shown; each keeps the index it was
     * created for so it can be put back.
     */
    ArrayList<Drawing> removedAds = new ArrayList<>();

    SwipeRefreshLayout swipeRefreshLayout;

    public CategoryScrollHeader getCategoryHeaderScroll() {
        return categoryHeaderScroll;
    }

    public ArrayList<Drawing> getDrawings() {
        return drawings;
    }

    public ArrayList<Drawing> getRemovedAds() {
        return removedAds;
    }

    /**
     * Replaces both lists by reference, without copying them and without notifying the adapter.
     */
    public void setData(ArrayList<Drawing> drawings, ArrayList<Drawing> removedAds) {
        this.drawings = drawings;
        this.removedAds = removedAds;
    }

    /**
     * Sent with each fetch and picks the sort applied in doSort.
     */
    private short streamType = SharedVars.STREAM_TYPE_LATEST;

    public CoordinatorLayout getStreamLayoutRoot(){
        return streamLayoutRoot;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("draw4", "stream onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MaterialActivity or this cast throws; onStart assigns it again.
        parentActivity = (MaterialActivity) getActivity();

        streamLayoutRoot = (CoordinatorLayout) inflater.inflate(R.layout.fragment_gallery, container, false);
        categoryHeaderScroll = streamLayoutRoot.findViewById(R.id.header_sv);

        //MUST be setContext
        categoryHeaderScroll.setContext(parentActivity, this);

        //when you touch the categoryScrollView, it should not then scroll the viewpager
        categoryHeaderScroll.requestDisallowInterceptTouchEvent(true);

        swipeRefreshLayout = streamLayoutRoot.findViewById(R.id.swiperefresh);

        //start and end offsets of the refresh indicator
        swipeRefreshLayout.setProgressViewOffset(false, Tools.numtodp(10, parentActivity), Tools.numtodp(50, parentActivity));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.primary));
        // Pull-to-refresh asks the activity to refresh the stream and also reloads the category
        // header.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        parentActivity.refreshStream();
                        categoryHeaderScroll.webGetCategories(parentActivity);
                    }
                }
        );

        gridView = swipeRefreshLayout.findViewById(R.id.gallery);
        // The adapter is given the drawings list, so every change to that list must be followed by
        // a notify call.
        gridAdapter = new DrawingsFeedAdapter(drawings, parentActivity);
        // Starts at one column; onConfigurationChanged below sets the count for the current
        // orientation.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        gridView.setHasFixedSize(true);
        gridAdapter.setHasStableIds(true);

        gridView.setAdapter(gridAdapter);

        gridView.setLayoutManager(layoutManager);


        // The feed header may slide up by at most this amount, in the units Tools.numtodp returns.
        int maxHeaderOffset = Tools.numtodp(46, parentActivity);
        gridView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The header moves opposite to the scroll and is clamped to the range from
                // -maxHeaderOffset to 0. For example, at -10 with dy 30 it goes to -40, or to
                // -maxHeaderOffset if -40 lies past that.
                parentActivity.findViewById(R.id.feed_head).setY(parentActivity.findViewById(R.id.feed_head).getY() - dy);

                if (parentActivity.findViewById(R.id.feed_head).getY() < -maxHeaderOffset){
                    parentActivity.findViewById(R.id.feed_head).setY(-maxHeaderOffset);
                }
                if(parentActivity.findViewById(R.id.feed_head).getY() > 0){
                    parentActivity.findViewById(R.id.feed_head).setY(0);
                }

                // Only scrolls beyond the 5 threshold change the FAB; smaller movements leave its
                // mode as it is.
                if(dy > Tools.numtodp(5, getContext())) {
                    parentActivity.setFabMode(MaterialActivity.FAB_MODE_SCROLL_UP);
                } else if(dy < Tools.numtodp( -5, getContext())) {
                    parentActivity.setFabMode(MaterialActivity.FAB_MODE_DRAW);
                }

                if (shouldGetMoreItems()) {
                    if(nextDrawingGetting == null || (drawings.size() > 0 && !nextDrawingGetting.equals(drawings.get(drawings.size() - 1).getPostName()))) {

                        // A fetch starts only while the activity's socket is open; otherwise the
                        // marker stays unchanged and a later scroll tries again.
                        if (parentActivity.webSocketClient != null && parentActivity.webSocketClient.isOpen()) {
                            webGetStream(parentActivity);

                            // The page has not arrived yet, because its result is posted to this
                            // same UI thread. The marker therefore holds the last post name from
                            // before the page, for example "a" with the list [..., a]. Once the
                            // page appends b, the list's last post name is no longer "a", so the
                            // next scroll can fetch again.
                            if(drawings.size() == 0) {
                                nextDrawingGetting = null;
                            } else {
                                nextDrawingGetting = drawings.get(drawings.size() - 1).getPostName();
                            }
                        }

                    }
                }
            }
        });

        // Applies the current orientation right away: one column in portrait, two otherwise.
        onConfigurationChanged(parentActivity.getResources().getConfiguration());

        setHasOptionsMenu(true);

        // The first page is fetched only when the drawings tab is the selected page.
        if(parentActivity.getPageSelected() == MaterialActivity.MENU_DRAWINGS) {
            webGetStream(parentActivity);
        }
        Log.d("drawrrr", "MENU=" + parentActivity.getPageSelected());

        //do this last
        categoryHeaderScroll.webGetCategories(parentActivity);

        return streamLayoutRoot;
    }

    public RecyclerView getGridView(){
        return gridView;
    }

   @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stream_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the notification item is handled; it opens the drawer. False is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
        case R.id.menu_notification:
            parentActivity.notificationDrawerLayout.openDrawer(parentActivity.notificationDrawer);
            break;
    }

    return false;
}


    /**
     *
     * Sets the currently active stream type, if the category header exists.
     */
    public void setStreamType(short streamType){
        // Before onCreateView the header is null, and then the stream type is not stored either.
        if(categoryHeaderScroll != null) {
            categoryHeaderScroll.setStreamType(streamType);
            this.streamType = streamType;
        }
    }

    public short getStreamType(){
        return streamType;
    }

    public void notifyDataSetChanged(){
        if(gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the drawing through both the fragment's list and the adapter.
     */
    public void remove(Drawing drawing) {
        drawings.remove(drawing);
        gridAdapter.remove(drawing);
    }

    public void showHeader(){
        Log.d("draw", "showHeader");
        // Acts only when the header is hidden or the feed header is off its resting place.
        if(streamLayoutRoot != null && streamLayoutRoot.findViewById(R.id.stream_header) != null && (streamLayoutRoot.findViewById(R.id.stream_header).getVisibility() != View.VISIBLE || streamLayoutRoot.findViewById(R.id.feed_head).getY() != 0)){
            Log.d("draw", "showHeaderv");
            streamLayoutRoot.findViewById(R.id.stream_header).setVisibility(View.VISIBLE);
            // Places the feed header one category-bar height above its spot, then animates it down
            // to its layout position over 250 ms.
            streamLayoutRoot.findViewById(R.id.feed_head).setY(-streamLayoutRoot.findViewById(R.id.header_sv).getHeight());
            streamLayoutRoot.findViewById(R.id.feed_head).animate().translationY(0).setDuration(250);
        }
    }

    public void hideHeader(){
        Log.d("draw", "hideHeader");
        if(streamLayoutRoot != null && streamLayoutRoot.findViewById(R.id.stream_header) != null && streamLayoutRoot.findViewById(R.id.stream_header).getVisibility() != View.GONE){
            streamLayoutRoot.findViewById(R.id.stream_header).setVisibility(View.GONE);
        }
    }


    /**
     * Returns false while 4 or more items lie past the last visible one. For example, with 30
     * items and last visible 25, 30 - 25 = 5, so false; with last visible 27, 3 remain, so true.
     * Without a layout manager it returns true.
     */
    public boolean shouldGetMoreItems(){
        if(drawings == null){
            return true;
        }

        if(layoutManager != null && drawings.size() - layoutManager.findLastVisibleItemPosition() >= 4){ //only load more when near the end of the list
            return false;
        }

        return true;
    }

    /**
     * Counts only non-ad entries; the fetch thread passes this count to NetTools.getStream so ads
     * do not shift the server's offset.
     */
    public int getRealNumDrawings(){
        if(drawings == null){
            return 0;
        }
        int c = 0;

        for(Drawing d : drawings){
            if(!d.isIsanAd()){
                c++;
            }
        }

        return c;
    }

    /**
     * Returns null unless the list has more than 2 items. In that case it takes the last item's
     * time, or the second-to-last item's time when the last is an ad or has no time.
     */
    public String getLastDate(){
        String lastTime = null;
        if(drawings.size() > 2 ){
            if(!drawings.get(drawings.size() - 1).isIsanAd()){
                lastTime = drawings.get(drawings.size() - 1).time;
            }

            if(lastTime == null){
                lastTime = drawings.get(drawings.size() - 2).time;
            }
        }

        return lastTime;
    }

    public boolean clearCategory(){
        Log.d("draw", "CC:" + categoryHeaderScroll.getCategoryPosition(categoryHeaderScroll.getCategory(), streamType) );
        // When the category position is 1, nothing changes and false is returned.
        if(categoryHeaderScroll.getCategoryPosition(categoryHeaderScroll.getCategory(), streamType) != 1) {
            //go back to normal stream
            categoryHeaderScroll.setCategory(null, SharedVars.STREAM_TYPE_LATEST);
            // Emptying the list before fetching makes webGetStream start a new reset generation,
            // so results of any older fetch are dropped.
            drawings.clear();
            gridView.getAdapter().notifyDataSetChanged();
            setTabText(getResources().getString(R.string.stream));
            webGetStream(parentActivity);

            categoryHeaderScroll.scrollToStart();

            return true;
        }

        return false;
    }

    public void setTabText(String tab){
        TabLayout tabLayout = parentActivity.findViewById(R.id.page_tabs);
        tabLayout.getTabAt(MaterialActivity.MENU_DRAWINGS).setText(tab);
    }


    /**
     * Goes web to get new drawings from the server to display on the currently open stream.
     */
    public void webGetStream(final Activity activity) {
        // An empty list starts a new generation: the paging marker is cleared, resets is raised so
        // any fetch still out discards its result, and the refresh spinner is shown.
        if(drawings != null && drawings.size() == 0){
            nextDrawingGetting = null;
            resets++;
            if(swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        // The flag is set here on the UI thread, so a second call cannot pass before it is set;
        // an emptied list is fetched even while an older fetch is still out.
        if (!gettingDrawings || drawings.size() == 0) {
            Log.d("draw4", "get drawings");
            gettingDrawings = true;
            // Captures the generation this fetch belongs to, checked when its result comes back.
            final int reset = resets;
            new Thread(new Runnable() {
                public void run() {

                    int categoryId;
                    // -1 is sent when no category is chosen.
                    if (categoryHeaderScroll == null || categoryHeaderScroll.getCategory() == null) {
                        categoryId = -1;
                    } else {
                        categoryId = categoryHeaderScroll.getCategory().getId();
                    }

                    // Blocking network call on the worker thread, sent with the user id, stream
                    // type, count of real drawings, last date and category id.
                    final ArrayList<Drawing> newDrawings = NetTools.getStream(MaterialActivity.userID, streamType, getRealNumDrawings(), getLastDate(), categoryId);

                    // The list is changed on the UI thread only, where the adapter reads it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the list was emptied after this fetch began, the result is
                            // dropped and gettingDrawings is left for the newer fetch to clear.
                            if (reset == resets) {
                                addDrawings(newDrawings, activity);
                                gettingDrawings = false;
                            }
                        }
                    });

                    // The spinner is stopped by every fetch, including those whose result was
                    // dropped.
                    if(swipeRefreshLayout != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }

                }
            }).start();
        } else {
            Log.d("draw4", "not get drawings");
        }
    }


    public void changeGridLayout(int span) {
        // One column: ads held in removedAds are put back into drawings at their saved indexes, in
        // the order they were stored, and then removedAds is emptied.
        if(span == 1){
            //list
            layoutManager.setSpanCount(1);

            //readd removed ads back into the main list
            if (drawings != null){
                if(removedAds != null && removedAds.size() > 0){
                    for(Drawing removed : removedAds){
                        drawings.add(removed.getPos(), removed);
                    }
                    removedAds.clear();
                }
            }
        } else {
            //when a grid layout is being shown ads are not shown, so they are moved out of the main list
            //otherwise it looks like there is a hole where an ad is supposed to be

            layoutManager.setSpanCount(span);


            if (drawings != null){
                // More than one column: every ad in drawings is copied to removedAds and then all
                // of them are taken out of drawings in one step, so the list is not changed while
                // it is being iterated.
                for(Drawing ad : drawings){
                    if(ad.isIsanAd()){
                        removedAds.add(ad);
                    }
                }

                drawings.removeAll(removedAds);
            }
        }

        //refresh the adapter after a short delay
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridAdapter.notifyDataSetChanged();
            }
        }, 50);
    }

    public int getSpanCount(){
        return layoutManager.getSpanCount();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("dtube4", "onConfigurationChanged" + newConfig.orientation);

        //one column on portrait
        //two columns on landscape
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            changeGridLayout(1);
        } else {
            changeGridLayout(2);
        }


    }


    /**
     * Adds one drawing, skipping it if its time matches one already listed. An ad may be added
     * first, based on the current size. New drawings go to the front and others to the end, and
     * the list is re-sorted after each add. A drawing without a post name is not added, though the
     * ad check still runs.
     */
    public void addDrawing(Drawing drawing, Activity activity) {
        boolean isLandscape = activity.getResources().getBoolean(R.bool.is_landscape);

        if (!checkForDuplicateDrawings(drawing)) {
            if (Properties.DEBUG){
                Log.d("draw", drawing.person.getName() + " uploaded on " + drawing.time);
            }

            addAdsIfNeeded(isLandscape, drawings.size(), activity);

            if (drawing.getPostName() != null) {
                if(drawing.isNewDrawing()){
                    drawings.add(0, drawing);
                } else {
                    drawings.add(drawing);
                }
                doSort();
            }

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

            if (Properties.DEBUG) {
                Log.d("draw5", "addDrawing " + drawings.size());
            }
        } else {
            Log.d("draw5", "Duplicate drawing attempted to add");
        }
    }

    /**
     * Only the latest and popular stream types are sorted; for any other type the order of adding
     * is kept.
     */
    public void doSort(){
        if (streamType == SharedVars.STREAM_TYPE_LATEST) {
            Tools.sortDrawings(drawings);
        } else if(streamType == SharedVars.STREAM_TYPE_POPULAR){
            Tools.sortDrawingsByIndex(drawings);
        }
    }

    /**
     * Sorts and adds drawings to the currently open stream.
     */
    public void addDrawings(final ArrayList<Drawing> newDrawings, final Activity activity) {
        boolean isLandscape = activity.getResources().getBoolean(R.bool.is_landscape);

        Log.d("draw4", "adding " + newDrawings.size() + " drawings");

        for (int i = 0; i < newDrawings.size(); i++) {
            Drawing drawing = newDrawings.get(i);
            if (!checkForDuplicateDrawings(drawing)) {
                if (Properties.DEBUG){
                    Log.d("draw", drawing.person.getName() + " uploaded on " + drawing.time);
                }

                addAdsIfNeeded(isLandscape, drawings.size(), activity);

                if (drawing.getPostName() != null) {
                    if(drawing.isNewDrawing()){
                        drawings.add(drawings.isEmpty() ? 0 : 1, drawing);
                    } else {
                        drawings.add(drawing);
                    }
                }
                if (Properties.DEBUG){
                    Log.d("draw5", "addDrawing " + drawings.size());
                }
            } else {
                Log.d("draw5", "Duplicate drawing attempted to add");
            }
        }

        doSort();


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only for non-pro users. pos is the list size before the next drawing, and an ad is made when
     * pos is 5 or pos + 1 is a multiple of 20, so at sizes 5, 19, 39 and so on. For example, at
     * size 19, (19 + 1) % 20 = 0. In portrait the ad is appended at once; in landscape it goes to
     * removedAds with pos saved for reinsertion.
     */
    private void addAdsIfNeeded(boolean isLandscape, int pos, Activity activity){
        if(!Properties.isPro(activity)) {
            if (pos == adLocation || (pos + 1) % adModlocation == 0) {
                Drawing adDrawing = new Drawing();
                adDrawing.setIsanAd(true);
                adDrawing.setPos(pos);
                if (!isLandscape) {
                    drawings.add(adDrawing);
                } else {
                    removedAds.add(adDrawing);
                }
            }
        }
    }

    /**
     * Two drawings count as duplicates when their time strings are equal; post names are not
     * compared.
     */
    public boolean checkForDuplicateDrawings(Drawing drawing){
        boolean duplicate = false;

        for (int i = 0; i < drawings.size(); i++) {
            if (drawing.time.equals(drawings.get(i).time)) {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }

    /**
     * Jumps to the top at once, then after 100 ms shows the bottom bar and sets the FAB to draw
     * mode again.
     */
    public void scrollToTop(){
        gridView.scrollToPosition(0);
        parentActivity.setFabMode(MaterialActivity.FAB_MODE_DRAW);

        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                parentActivity.showBottomAppBar();
                parentActivity.setFabMode(MaterialActivity.FAB_MODE_DRAW);
            }
        }, 100);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the host reference, which may differ from the one stored in onCreateView.
        parentActivity = (MaterialActivity) getActivity();
    }

    /**
     * The 20-item ad interval and the index-5 ad position used in addAdsIfNeeded.
     */
    public final static int adModlocation = 20;
    public final static int adLocation = 5;
}
