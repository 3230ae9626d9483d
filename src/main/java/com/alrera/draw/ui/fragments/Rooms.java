/*
 * Shows the host activity's rooms in a swipe-to-refresh list. The list has an optional native ad
 * row on top, then a fixed offline-mode row, then one row per entry of the activity's rooms list.
 * The adapter reads rooms, preferences, the websocket client and the room-start methods from the
 * MaterialActivity, so parentActivity must be set in onCreateView (and again in onStart) before
 * any row is bound. Tapping a row starts a room, long pressing asks for a preview, and tapping an
 * owner chip opens that profile. The public notifyDataSetChanged, showLoader, hideLoader and
 * removeAd methods let outside code refresh the list and spinner, while a background thread fills
 * a memory bar and, for non-pro users, one native ad is loaded and inserted at the top.
 */
package com.alrera.draw.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.chip.Chip;
import com.alrera.draw.NetTools;
import com.alrera.draw.Properties;
import com.alrera.draw.R;
import com.alrera.draw.Room;
import com.alrera.draw.SettingsActivity;
import com.alrera.draw.Tools;
import com.alrera.draw.ViewProfileActivity;
import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;

import org.json.JSONException;
import org.json.JSONObject;

public class Rooms extends Fragment {

    /**
     * Adapter positions are laid out as [ad if roomAd is set][offline row][rooms...], and every
     * method below strips the ad and offline slots the same way. Example: with an ad and 3 rooms,
     * position 2 becomes 1 after the ad, then 0 after the offline row, so it maps to rooms.get(0).
     */
    private RecyclerView.Adapter roomAdapter = new RecyclerView.Adapter<RoomViewHolder>() {
        // View type codes returned by getItemViewType; the room and offline types share one layout
        // and differ only in how they are bound.
        final int TYPE_ROOM = 0;
        final int TYPE_AD = 1;
        final int TYPE_OFFLINE = 2;
        // The row's tag holds the Room set in onBindViewHolder, so a click must come after a bind.
        // An offline row starts a room with null, and any other row goes through prePreStartRoom.
        final View.OnClickListener roomClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Room room = (Room) v.getTag();
                if (room.isOffline()) {
                    parentActivity.startRoom(null);
                } else {
                    // The public-room notice is shown until the user agrees once. Cancelling
                    // leaves the flag true, so the dialog appears again on the next tap.
                    if (parentActivity.pref.getBoolean("firsttimeinroom", true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                        builder.setMessage(R.string.public_room_message);
                        builder.setTitle(R.string.public_room);
                        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.pref.edit().putBoolean("firsttimeinroom", false).apply();
                                parentActivity.prePreStartRoom(room);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        parentActivity.prePreStartRoom(room);
                    }
                }
            }
        };

        // The chip's tag carries the owner id set during binding, and the display name is read
        // from the chip itself.
        final View.OnClickListener profileClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(parentActivity, ViewProfileActivity.class);
                intent.putExtra("username", ((ProfileChipView) v).getProfileName());
                intent.putExtra("userid", (String) v.getTag());
                parentActivity.startActivityForResult(intent, MaterialActivity.REQUEST_VIEW_PROFILE);
            }
        };

        // Only non-protected rooms can be previewed, unless the current user is an admin. Offline
        // rows are ignored, and no request is sent while the websocket is closed.
        final View.OnLongClickListener roomLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Room tmpRoom = (Room) v.getTag();
                if (tmpRoom.isOffline()) {
                    //do nothing
                } else if (!tmpRoom.isPasswordProtected() || (MaterialActivity.userID != null && Properties.isAdmin(MaterialActivity.userID))) {
                    if (parentActivity.webSocketClient.isOpen()) {
                        Toast.makeText(parentActivity, R.string.fetching, Toast.LENGTH_SHORT).show();
                        parentActivity.getRoomPreview(tmpRoom.getId());
                    }
                }
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        };

        @NonNull
        @Override
        public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RoomViewHolder viewHolder = null;
            if (viewType == TYPE_ROOM || viewType == TYPE_OFFLINE) {
                // The layout is inflated without a parent, so the RoomViewHolder constructor sets
                // the row's layout params itself.
                View itemLayoutView = getLayoutInflater().inflate(R.layout.room_list_item, null);
                viewHolder = new RoomViewHolder(itemLayoutView);
            } else if (viewType == TYPE_AD) {
                View itemLayoutView = getLayoutInflater().inflate(R.layout.room_item_ad_layout, null);
                viewHolder = new RoomViewHolder(itemLayoutView, true);
            }
            return viewHolder;
        }

        // Binding a room row always refreshes the time and user count. Name, colors, chip and lock
        // icon are only rebuilt when the holder's tag shows it last held a different room id,
        // which avoids re-requesting the owner profile on every rebind.
        @Override
        public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
            // The ad row also gets a null tag, so if this holder is later reused for a room, the
            // tag check below forces a full rebind.
            if (position == 0 && roomAd != null) {
                if (roomAd.getIcon() != null) {
                    holder.adIcon.setImageDrawable(roomAd.getIcon().getDrawable());
                }
                if (roomAd.getHeadline() != null) {
                    holder.adTitle.setText(roomAd.getHeadline());
                }
                ((NativeAdView) holder.item).setNativeAd(roomAd);
                ((NativeAdView) holder.item).setHeadlineView(holder.adTitle);
                ((NativeAdView) holder.item).setIconView(holder.adIcon);
                holder.item.setTag(null);
            } else {
                // Removes the ad slot so that position 0 means the offline row.
                if (roomAd != null) {
                    position--;
                }
                holder.item.setOnClickListener(roomClick);
                holder.item.setOnLongClickListener(roomLongClick);
                // Captures the default text colors from the first room holder bound, so
                // highlighted rows can later be reset to them.
                if (origionalTextColors == null) {
                    origionalTextColors = holder.roomName.getTextColors();
                }
                if (position == 0) {
                    // Skips rewriting the offline row when the holder already carries an offline
                    // Room.
                    if (holder.item.getTag() == null || !((Room) holder.item.getTag()).isOffline()) {
                        holder.roomName.setText(R.string.offline_mode);
                        holder.numUsers.setVisibility(View.GONE);
                        holder.privateIcon.setVisibility(View.GONE);
                        holder.lastTimeChip.setVisibility(View.GONE);
                        holder.chipView.setVisibility(View.GONE);
                        holder.item.setTag(new Room());
                    }
                } else {
                    // Removes the offline slot so that position indexes parentActivity.rooms
                    // directly.
                    position--;
                    // timeAgo is an off-screen RelativeTimeTextView used only to format the
                    // relative time string, which is then copied into the chip.
                    holder.timeAgo.setReferenceTime(Tools.dateStringToLong(parentActivity.rooms.get(position).getTimeModified(), true));
                    holder.lastTimeChip.setText(holder.timeAgo.getText().toString());
                    holder.numUsers.setText(parentActivity.rooms.get(position).getNumUsers() + " " + getResources().getString(R.string.users));
                    // Room ids are compared instead of objects, so an updated Room instance with
                    // the same id only refreshes its tag.
                    if (holder.item.getTag() == null || ((Room) holder.item.getTag()).getId() != parentActivity.rooms.get(position).getId()) {
                        holder.item.setTag(parentActivity.rooms.get(position));
                        holder.roomName.setText(parentActivity.rooms.get(position).getName());
                        holder.numUsers.setVisibility(View.VISIBLE);
                        holder.lastTimeChip.setVisibility(View.VISIBLE);

                        // The owner check runs first and wins. A password-protected room is
                        // highlighted only when it is not owned by this user and hasAccessToTime
                        // passes. Otherwise the colors are reset, because a recycled holder may
                        // still carry secondary colors.
                        boolean textHighlighted = false;

                        if (parentActivity.rooms.get(position).getOwnerUserID() != null && parentActivity.rooms.get(position).getOwnerUserID().equals(userID)) {
                            textHighlighted = true;
                            holder.roomName.setTextColor(getResources().getColor(R.color.secondary));
                            holder.numUsers.setTextColor(getResources().getColor(R.color.secondary));
                            holder.lastTimeChip.setTextColor(getResources().getColor(R.color.secondary));
                        }
                        // The last-time chip is shown only when hasAccessToTime grants it, even
                        // though it was made visible just above.
                        if (parentActivity.rooms.get(position).hasAccessToTime(userID, parentActivity.pref)) {
                            if (!textHighlighted && parentActivity.rooms.get(position).isPasswordProtected()) {
                                textHighlighted = true;
                                holder.roomName.setTextColor(getResources().getColor(R.color.secondary));
                                holder.numUsers.setTextColor(getResources().getColor(R.color.secondary));
                                holder.lastTimeChip.setTextColor(getResources().getColor(R.color.secondary));
                            }
                            holder.lastTimeChip.setVisibility(View.VISIBLE);
                        } else {
                            holder.lastTimeChip.setVisibility(View.GONE);
                        }
                        if (!textHighlighted) {
                            holder.roomName.setTextColor(origionalTextColors);
                            holder.numUsers.setTextColor(origionalTextColors);
                            holder.lastTimeChip.setTextColor(origionalTextColors);
                        }

                        // An owner id of "-69" hides the host chip entirely.
                        if (parentActivity.rooms.get(position).getOwnerUserID() != null && parentActivity.rooms.get(position).getOwnerUserID().equals("-69")) {
                            holder.chipView.setVisibility(View.GONE);
                        } else {
                            // String.valueOf turns a null owner id into the text "null", which is
                            // why the next check compares against that string.
                            final String ownerId = String.valueOf(parentActivity.rooms.get(position).getOwnerUserID());
                            if (ownerId != null && !ownerId.equals("null")) {
                                holder.chipView.setTag(ownerId);
                                holder.chipView.setOnlyShowFirstLetter(true);
                                holder.chipView.setVisibility(View.VISIBLE);
                                holder.chipView.setProfileID(ownerId, parentActivity);
                                holder.chipView.setOnClickListener(profileClick);
                            } else {
                                holder.chipView.setVisibility(View.GONE);
                            }
                        }
                        if (parentActivity.rooms.get(position).isPasswordProtected()) {
                            holder.privateIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.privateIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Same room id, so only the tag is refreshed so that click handlers see
                        // the latest Room object.
                        holder.item.setTag(parentActivity.rooms.get(position));
                    }
                }
            }
        }

        // Stable ids are the ad's hash, 0 for the offline row, or the room id, and these let
        // RecyclerView keep rows matched across notifyDataSetChanged.
        @Override
        public long getItemId(int position) {
            if (position == 0 && roomAd != null) {
                return roomAd.hashCode();
            }
            if (roomAd != null) {
                position--;
            }
            if (position == 0) {
                return 0;//offline
            }
            position--;
            return parentActivity.rooms.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && roomAd != null) {
                return TYPE_AD;
            }
            if (roomAd != null) {
                position--;
            }
            if (position == 0) {
                return TYPE_OFFLINE;
            }
            return TYPE_ROOM;
        }

        // Rooms plus the offline row plus the ad when loaded, e.g. 3 rooms with an ad gives 5.
        @Override
        public int getItemCount() {
            return parentActivity.rooms.size() + 1 + (roomAd == null ? 0 : 1);
        }
    };
    /**
     * Assigned in onCreateView and again in onStart, and every adapter callback reads rooms and
     * preferences from it.
     */
    private MaterialActivity parentActivity;
    String userID;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the first room row is bound, then kept for the fragment's lifetime.
     */
    ColorStateList origionalTextColors = null;
    /**
     * Set only by the ad loader callback and cleared by removeAd; whether it is null decides if
     * position 0 is the ad row.
     */
    NativeAd roomAd;

    /**
     * A full data-set refresh is used because every position shifts down by one when the ad row
     * disappears.
     */
    public void removeAd() {
        roomAd = null;
        roomAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("draw4", "Room fragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_rooms_cl, container, false);
        parentActivity = (MaterialActivity) getActivity();
        final RecyclerView rv = view.findViewById(R.id.rooms);

        // Must be read before getAndSetMem below, which sends userID to NetTools.getMemory.
        userID = parentActivity.pref.getString("userid", null);

        ViewCompat.setNestedScrollingEnabled(rv, false);

        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.primary));

        // The spinner is cleared after 400 ms whatever happens with the refresh, and showLoader
        // can turn it back on.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        parentActivity.refreshRooms(true);
                        swipeRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 400);

                    }
                }
        );

        rv.setLayoutManager(new LinearLayoutManager(parentActivity));
        rv.setHasFixedSize(true);
        // A large view cache keeps bound rows, so scrolling back rarely goes through
        // onBindViewHolder again.
        rv.setItemViewCacheSize(500);
        // setHasStableIds must be called before setAdapter, because RecyclerView throws if it is
        // changed while the adapter has observers.
        roomAdapter.setHasStableIds(true);
        rv.setAdapter(roomAdapter);
        rv.setNestedScrollingEnabled(true);

        getAndSetMem();
        setHasOptionsMenu(true);

        // Pro users never load an ad, so roomAd stays null and the list starts at the offline row.
        if (!Properties.isPro(getActivity())) {
            initAds();
        }

        return view;
    }

    /**
     * Only starts the spinner when it is not already running, so repeated calls do not restart its
     * animation.
     */
    public void showLoader() {
        Log.d("draw4", "showloader for " + this.hashCode());
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void hideLoader() {
        Log.d("draw4", "hideloader for " + this.hashCode());
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("draw4", "Room fragment onAttach");
    }

    @Override
    public void onStart() {
        Log.d("draw4", "Room fragment start");
        super.onStart();
        // Refreshes the activity reference, since the fragment may have been attached to a new
        // activity instance.
        parentActivity = (MaterialActivity) getActivity();
    }

    @Override
    public void onStop() {
        Log.d("draw4", "Room fragment stop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d("draw4", "Room fragment resumed " + this.hashCode());
        super.onResume();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d("draw4", "Room fragment restored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Log.d("draw4", "Room fragment destroyed");
        super.onDestroyView();
    }

    /**
     * Fetches memory stats off the main thread, then posts the result back with runOnUiThread
     * because views may only be touched there.
     */
    public void getAndSetMem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject mem = NetTools.getMemory(userID, parentActivity);
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mem != null && mem.has("max")) {
                                // Percentage used is (max − free) / max × 100, computed in float.
                                // Example: max 200 and free 50 give 75, and the int cast later
                                // truncates 74.9 to 74.
                                float memory = ((float) mem.getInt("max") - mem.getInt("free")) / (float) mem.getInt("max") * 100;
                                Log.d("mmmd", "M:" + memory);
                                // The bar is looked up in the activity rather than this fragment's
                                // view, and nothing happens when it is absent.
                                if (parentActivity.findViewById(R.id.mem_bar) != null) {
                                    ((ProgressBar) parentActivity.findViewById(R.id.mem_bar)).setProgress((int) memory);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("draw5", "onCreateOptionsMenu");
        inflater.inflate(R.menu.rooms_menu, menu);
    }

    /**
     * Both handled items open their target and still return false, as does any other item.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent intent = new Intent(parentActivity, SettingsActivity.class);
                startActivity(intent);
                return false;

            case R.id.menu_notification:
                parentActivity.notificationDrawerLayout.openDrawer(parentActivity.notificationDrawer);
                return false;

            default:
                break;
        }
        return false;
    }

    /**
     * Gives outside code a way to rebind every row after parentActivity.rooms changes.
     */
    public void notifyDataSetChanged() {
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Requests one native ad. On success it becomes row 0 and the existing rows shift down through
     * notifyItemInserted, while a failed load leaves the list unchanged.
     */
    public void initAds() {
        new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Discard an ad that arrives after the activity is gone
                        if (getActivity() == null || getActivity().isDestroyed()) {
                            // Destroying the unused ad releases its resources, since no row will
                            // ever show it.
                            nativeAd.destroy();
                            return;
                        }
                        // Setting roomAd before notifying makes getItemCount and getItemViewType
                        // already count the ad slot when RecyclerView queries them.
                        roomAd = nativeAd;
                        if (roomAdapter != null) {
                            roomAdapter.notifyItemInserted(0);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                        Log.d("DRAW", "onAdClicked");
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build()
                .loadAds(new AdRequest.Builder().build(), 1);
    }

    /**
     * One holder class serves both layouts. Room rows fill the room fields, ad rows fill only
     * item, adTitle and adIcon, so each bind path must use only its own fields.
     */
    class RoomViewHolder extends RecyclerView.ViewHolder {
        View item;
        RelativeTimeTextView timeAgo;
        Chip lastTimeChip;
        ProfileChipView chipView;
        TextView roomName;
        TextView adTitle;
        ImageView adIcon;
        TextView numUsers;
        View privateIcon;

        RoomViewHolder(View v) {
            super(v);
            item = v;
            // Because the layout was inflated without a parent, this sets a full-width, 60 dp row
            // height in code.
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.numtodp(60, parentActivity)));
            // A detached view, never added to the layout, used only to turn a timestamp into
            // relative-time text.
            timeAgo = new RelativeTimeTextView(v.getContext(), null);
            lastTimeChip = v.findViewById(R.id.lastTime);
            chipView = v.findViewById(R.id.userHostingChip);
            roomName = v.findViewById(R.id.roomName);
            numUsers = v.findViewById(R.id.numUsers);
            privateIcon = v.findViewById(R.id.privateIcon);
        }

        /**
         * Ad rows keep the layout's own sizing, since no layout params are set here.
         */
        RoomViewHolder(View v, boolean ad) {
            super(v);
            if (ad) {
                item = v;
                adTitle = v.findViewById(R.id.ad_headline);
                adIcon = v.findViewById(R.id.ad_app_icon);
            }
        }
    }
}
