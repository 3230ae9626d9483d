/*
 * Feeds a RecyclerView grid with drawings and native ads taken from one shared list. Each row's
 * view type is either the ad type or the current span count from the activity's stream fragment,
 * so onCreateViewHolder inflates and sizes a layout for that column count. onBindViewHolder fills
 * the row with the drawing's image, author, date, contributors, comments and stars, or with one of
 * the activity's loaded native ads. Tapping a drawing opens a viewer, tapping the avatar opens a
 * profile, and tapping the star sends a web socket message and then updates the star locally. Rows
 * past the furthest position seen so far play a float-up animation.
 */
package com.alrera.draw;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.alrera.draw.ui.MaterialActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**A RecyclerView adapter for use with the feed of drawings*/
public class DrawingsFeedAdapter extends RecyclerView.Adapter<DrawingsFeedAdapter.ViewHolderItem> {
	/**
	 * View type ids. The four drawing types equal the span counts 1 to 4, because getItemViewType
	 * returns the span count itself, and 5 marks an ad row.
	 */
	final int VIEW_TYPE_DRAWING_SPAN_1 = 1, VIEW_TYPE_DRAWING_SPAN_2 = 2,
			VIEW_TYPE_DRAWING_SPAN_3 = 3, VIEW_TYPE_DRAWING_SPAN_4 = 4, VIEW_TYPE_AD = 5;
	/**
	 * The list given to the constructor, kept as the same reference, so add and remove also change
	 * the caller's list.
	 */
	ArrayList<Drawing> drawings;
	MaterialActivity activity;
	/**
	 * Highest position animated so far. Starting at -1 lets position 0 animate on its first bind.
	 */
	private int lastPosition = -1;

	/**
	 * Inserts at the given index and notifies only that slot, so rows after it shift without a
	 * full rebind.
	 */
	public void add(int position, Drawing item) {
		drawings.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * The index notified is size minus one, read after the add, which is the new item's slot.
	 */
	public void add(Drawing item) {
		drawings.add(item);
		notifyItemInserted(drawings.size() - 1);
	}

	/**
	 * Removes only the first item equal to the given one and notifies its old index. Nothing
	 * happens if no item is equal.
	 */
	public void remove(Drawing item) {
		for (int index = 0; index < drawings.size(); index++)
			if (drawings.get(index).equals(item)) {
				drawings.remove(index);
				notifyItemRemoved(index);
				break;
			}
	}

	/**
	 * Returns the index of the first equal item, or 0 when none matches, which looks the same as a
	 * match at the first position.
	 */
	int getItemNumber(Drawing item) {
		for  (int index = 0; index < drawings.size(); index++)
			if (drawings.get(index).equals(item))
				return index;
		return 0;
	}

	/**
	 * Shared click handler for drawing images. Each image's tag is set to its Drawing during bind,
	 * which is how the handler knows which item was tapped.
	 */
	View.OnClickListener gridClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Drawing drawing = (Drawing) v.getTag();
			// The viewer opens only for a non-ad item that has a post name, or for any non-ad item
			// when the current user ID equals this fixed value. Non-ad items that fail both tests
			// do nothing.
			if (!drawing.isIsanAd()
					&& (drawing.getPostName() != null || MaterialActivity.userID
					.equals("100000000000000000000"))) {
				Intent intent = new Intent(activity, DrawingViewerActivity.class);
				// Falls back to the name of the person found by user ID when the drawing carries
				// no name. If neither exists, the extra is null.
				String profilePersonName = drawing.person.name;
				SimplePerson person = MaterialActivity.findPerson(drawing.person.getUserID());
				if (profilePersonName == null && person != null) {
					profilePersonName = person.getName();
				}
				intent.putExtra("pid", drawing.getID());
				intent.putExtra("frommainmenu", true);
				intent.putExtra("profilename", profilePersonName);
				intent.putExtra("date", drawing.time);
				intent.putExtra("userid", drawing.person.userID);
				intent.putExtra("numcomments", drawing.getNumComments());
				intent.putExtra("numstars", drawing.getNumStars());
				intent.putExtra("isstared", drawing.isStared());
				intent.putExtra("imageurl", drawing.getImageURL());
				intent.putExtra("contributors", drawing.getContributors());
				intent.putExtra("textcolor", drawing.textColor);
				// With no contributor array the count sent is 1; otherwise it is the array length.
				if (drawing.getContributors() == null)
					intent.putExtra("numcontributors", 1);
				else
					intent.putExtra("numcontributors", drawing.getContributors().length);

				// Started for a result, so the activity receives the viewer's outcome under this
				// request code.
				activity.startActivityForResult(intent, ActivityIDs.ACTIVITY_VIEW_DRAWING_REQUEST);
			}else if(drawing.isIsanAd()){
				Toast.makeText(activity, "please wait for this feature", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Stable ids are turned on here, so getItemId must return the same id for the same drawing
	 * across updates.
	 */
	public DrawingsFeedAdapter(ArrayList<Drawing> data, MaterialActivity context) {
		this.drawings = data;
		this.activity = context;
		setHasStableIds(true);
	}

	/**
	 * One holder type serves every row. Which fields get filled depends on the constructor used,
	 * and fields the layout lacks stay null.
	 */
	static class ViewHolderItem extends RecyclerView.ViewHolder {
		RelativeTimeTextView dateView;
		ImageView imageView, userImageView;
		TextView userNameView, numCommentsView, contribCount, starCount;
		ImageView starView;
		CardView backgroundView;
		View rootView;
		MediaView mediaView;
		Button callToActionButton;

		/**
		 * Used for drawing rows. onCreateViewHolder passes a LinearLayout, which fits only this
		 * View overload.
		 */
		ViewHolderItem(View itemView) {
			super(itemView);
			rootView = itemView;
			dateView = itemView.findViewById(R.id.gal_date);
			imageView = itemView.findViewById(R.id.gal_item_drawing);
			userImageView = itemView.findViewById(R.id.gal_item_profile_image);
			userNameView = itemView.findViewById(R.id.gal_username);
			numCommentsView = itemView.findViewById(R.id.gal_item_numcomments);
			starView = itemView.findViewById(R.id.gal_item_numstars_ico);
			starCount = itemView.findViewById(R.id.gal_item_numstars);
			contribCount = itemView.findViewById(R.id.gal_item_numcontributors);
			backgroundView = itemView.findViewById(R.id.widget_group_card);
		}

		ViewHolderItem(ConstraintLayout itemView) {
			super(itemView);
			rootView = itemView;
		}

		/**
		 * Used for ad rows. The media view takes the place of the drawing image, and the star,
		 * comment and contributor views stay null.
		 */
		ViewHolderItem(NativeAdView itemView) {
			super(itemView);
			rootView = itemView;
			dateView = itemView.findViewById(R.id.gal_date);
			mediaView = itemView.findViewById(R.id.gal_item_drawing);
			userImageView = itemView.findViewById(R.id.gal_item_profile_image);
			userNameView = itemView.findViewById(R.id.gal_username);
			backgroundView = itemView.findViewById(R.id.widget_group_card);
			callToActionButton = itemView.findViewById(R.id.ad_call_to_action);
		}

		/**
		 * Stops any running float-up animation so a recycled row does not carry it into its next
		 * position.
		 */
		public void clearAnimation()
		{
			rootView.clearAnimation();
		}

		/**
		 * Set on every bind, from the is_landscape resource, to either LANDSCAPE or PORTRAIT.
		 */
		int orientation;
		final int LANDSCAPE = 1, PORTRAIT = 2;
	}

	/**
	 * The drawing branches differ only in layout and in the sizes given to the avatar, name, date,
	 * header and footer, which shrink as more columns share the width.
	 */
	@Override
	public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolderItem viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if(viewType == VIEW_TYPE_DRAWING_SPAN_1){
			// Inflated with no parent, so the layout attributes on the root are not applied.
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.gallery_item, null);
			viewHolder = new ViewHolderItem(itemView);
			RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) viewHolder.userImageView
					.getLayoutParams();
			// Avatar width and height come from one Tools.numtodp value. The cast needs the
			// avatar's parent in the layout to be a RelativeLayout.
			paramsP.width = paramsP.height = Tools.numtodp(40, activity);
			// The one-argument setTextSize uses scaled pixels.
			viewHolder.userNameView.setTextSize(13);
			viewHolder.dateView.setTextSize(13);
			viewHolder.backgroundView.findViewById(R.id.post_header).getLayoutParams().height = Tools.numtodp(50, activity);
			viewHolder.backgroundView.findViewById(R.id.post_footer).getLayoutParams().height = Tools.numtodp(25, activity);
		}else if(viewType == VIEW_TYPE_DRAWING_SPAN_2){
			// Two columns: avatar 25, text 12, header 38, footer 20.
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.gallery_item_small, null);
			viewHolder = new ViewHolderItem(itemView);
			RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) viewHolder.userImageView
					.getLayoutParams();
			paramsP.width = paramsP.height = Tools.numtodp(25, activity);
			viewHolder.userNameView.setTextSize(12);
			viewHolder.dateView.setTextSize(12);
			viewHolder.backgroundView.findViewById(R.id.post_header).getLayoutParams().height = Tools.numtodp(38, activity);
			viewHolder.backgroundView.findViewById(R.id.post_footer).getLayoutParams().height = Tools.numtodp(20, activity);
		}else if(viewType == VIEW_TYPE_DRAWING_SPAN_3){
			// Three columns share gallery_item_small with two and four columns; only the sizes
			// differ.
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.gallery_item_small, null);
			viewHolder = new ViewHolderItem(itemView);
			RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) viewHolder.userImageView
					.getLayoutParams();
			paramsP.width = paramsP.height = Tools.numtodp(20, activity);
			viewHolder.userNameView.setTextSize(10);
			viewHolder.dateView.setTextSize(10);
			viewHolder.backgroundView.findViewById(R.id.post_header).getLayoutParams().height = Tools.numtodp(32, activity);
			viewHolder.backgroundView.findViewById(R.id.post_footer).getLayoutParams().height = Tools.numtodp(19, activity);
		}else if(viewType == VIEW_TYPE_DRAWING_SPAN_4){
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.gallery_item_small, null);
			viewHolder = new ViewHolderItem(itemView);
			RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) viewHolder.userImageView
					.getLayoutParams();
			paramsP.width = paramsP.height = Tools.numtodp(20, activity);
			viewHolder.userNameView.setTextSize(8);
			viewHolder.dateView.setTextSize(8);
			viewHolder.backgroundView.findViewById(R.id.post_header).getLayoutParams().height = Tools.numtodp(29, activity);
			viewHolder.backgroundView.findViewById(R.id.post_footer).getLayoutParams().height = Tools.numtodp(18, activity);
		}else if(viewType == VIEW_TYPE_AD){
			// The cast needs the root of ad_layout to be a NativeAdView.
			NativeAdView itemView = (NativeAdView) inflater.inflate(
					R.layout.ad_layout, null);
			viewHolder = new ViewHolderItem(itemView);
		}

		return viewHolder;
	}

	@Override
	public int getItemViewType(int position){
		// Ad rows are checked first. Every other row's type is the live span count, so rows
		// rebound after the span count changes get holders built for the new column count.
		if(position < drawings.size() && drawings.get(position).isIsanAd()){
			return VIEW_TYPE_AD;
		}
		return activity.getStreamFragment().getSpanCount();
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolderItem holder) {
		super.onViewDetachedFromWindow(holder);
		holder.clearAnimation();
	}

	@Override
	public void onBindViewHolder(final ViewHolderItem holder, final int position) {
		// Read once per bind. It decides the holder's orientation and whether ad rows are shown.
		boolean landscape = activity.getResources().getBoolean(R.bool.is_landscape);

		// Runs only for in-range, non-ad items, since ad holders have no imageView or starView.
		if(position < drawings.size() && !drawings.get(position).isIsanAd()){
			// Keeps the image square. A holder already laid out 300 pixels wide gets a height of
			// 300, while a fresh holder measures 0 and is left as inflated until a later bind.
			if(holder.imageView.getMeasuredWidth() > 0){
				int width = holder.imageView.getMeasuredWidth();
				if(holder.imageView.getLayoutParams().height != width){
					holder.imageView.getLayoutParams().height = width;
					holder.imageView.requestLayout();
				}
			}

			holder.imageView.setTag(drawings.get(position));
			holder.imageView.setOnClickListener(gridClickListener);
			holder.starView.setEnabled(true);

			// Cleared first because a recycled holder still shows the previous drawing's
			// backgrounds. They are replaced only when generation succeeds.
			holder.backgroundView.findViewById(R.id.post_header).setBackground(null);
			holder.backgroundView.findViewById(R.id.post_footer).setBackground(null);
			holder.dateView.setVisibility(View.VISIBLE);

			//generate header and footer for drawing
			if(drawings.get(position).generateHeaderAndFooter(holder.backgroundView, activity)){
				holder.backgroundView.findViewById(R.id.post_header).setBackground(drawings.get(position).getHeaderBitmap());
				holder.backgroundView.findViewById(R.id.post_footer).setBackground(drawings.get(position).getFooterBitmap());
			}

			if (drawings.get(position).getImageURL() != null) {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The target is kept on the drawing because Picasso holds targets only weakly.
				// Without a strong reference the load could be dropped before it arrives.
				drawings.get(position).target = new PicassoDrawingTarget(holder.imageView, holder.backgroundView, drawings.get(position), activity);
				Picasso
						.get()
						.load(drawings.get(position).getImageURL())
						.placeholder(R.drawable.post_placeholder)
						.into(drawings.get(position).target);
			} else {
				// Without an image URL, a centered icon is shown instead of a stretched picture.
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.imageView.setImageResource(R.drawable.ic_image_image_larger);
			}

			Tools.roundedPicaso(R.drawable.ic_social_person, holder.userImageView, drawings.get(
					position).person.getImageURL());
			// The avatar listener reads the drawing from the tag, not from the position, so it
			// stays correct after the holder is reused.
			holder.userImageView.setTag(drawings.get(position));
			holder.userImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Drawing post = (Drawing) v.getTag();
					Intent profileIntent = new Intent(activity, ViewProfileActivity.class);
					profileIntent.putExtra("username", post.person.name);
					profileIntent.putExtra("userid", post.person.userID);
					activity.startActivityForResult(profileIntent, MaterialActivity.REQUEST_VIEW_PROFILE);
				}
			});

			holder.dateView.setReferenceTime(drawings.get(position).getTimeLong());
			// No contributor array shows 1, more than five shows 5+, and otherwise the count is
			// shown; for example, 3 contributors show 3.
			if(drawings.get(position).getContributors() == null)
				holder.contribCount.setText("1");
			else if(drawings.get(position).getContributors().length > 5)
				holder.contribCount.setText("5+");
			else
				holder.contribCount.setText(drawings.get(position).getContributors().length+"");

			// Set before updateStarView and the listeners below, all of which read the drawing
			// back from this tag.
			holder.starView.setTag(drawings.get(position));
			updateStarView(drawings.get(position), holder.starView);

			holder.numCommentsView.setText(drawings.get(position).getNumComments() + "");

			holder.userNameView.setText(drawings.get(position).person.name);
			// Sends the prefix and the post name when the socket is open. Both paths return false,
			// so the long press is reported as not consumed.
			holder.starView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(activity.webSocketClient != null && activity.webSocketClient.isOpen()) {
						activity.webSocketClient.send("GUWSP:" + ((Drawing) v.getTag()).getPostName());
						return false;
					}
					return false;
				}
			});
			holder.starView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Drawing d = (Drawing)v.getTag();
					// Only while the socket is open, as for the long press. The star state and count
					// change locally right after sending, without waiting for a server reply.
					if (activity.webSocketClient == null || !activity.webSocketClient.isOpen()) {
						return;
					}
					// The message joins the drawing's time and its author's user ID with a dash.
					activity.webSocketClient.send("SP:" + d.time + "-"
							+ d.person.userID);
					// Flips the star and moves the count by one in the same direction.
					if (d.isStared()) {
						d.setStared(false);
						d.decreaseStars();
					} else {
						d.setStared(true);
						d.increaseStars();
					}
					updateStarView(d, v);
				}
			});
		}
		// Set for drawing rows and ad rows alike.
		if (landscape) {
			holder.orientation = holder.LANDSCAPE;
		} else {
			holder.orientation = holder.PORTRAIT;
		}

		//ad/no ad switching
		if(drawings.get(position).isIsanAd()){
			// In landscape, ad rows are hidden and given a 0 by 0 size so they take no space in
			// the grid. In portrait they are only made visible.
			if(landscape){
				holder.rootView.setVisibility(View.GONE);
				holder.rootView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
			}else{
				holder.rootView.setVisibility(View.VISIBLE);
			}

			// With no ads loaded, the row keeps its inflated content and no ad is bound.
			if(activity.getAds().size() > 0) {
				// Spreads the loaded ads over ad rows by position; for example, position 7 with 3
				// ads uses ad 1.
				int adToSet = position % activity.getAds().size();
				Log.d("draw5", "Ad:" + adToSet);
				NativeAd myNativeAd = activity.getAds().get(adToSet);

				if(myNativeAd.getHeadline() != null)
					holder.userNameView.setText(myNativeAd.getHeadline());
				if(myNativeAd.getBody() != null)
					holder.dateView.setText(myNativeAd.getBody());
				// The icon view is hidden when the ad has no icon, so a reused holder does not
				// show an earlier ad's icon.
				if(myNativeAd.getIcon() != null) {
					holder.userImageView.setVisibility(View.VISIBLE);
					holder.userImageView.setImageDrawable(myNativeAd.getIcon().getDrawable());
				}else{
					holder.userImageView.setVisibility(View.GONE);
				}
				holder.mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
				if (holder.mediaView != null) {
					((NativeAdView) holder.rootView).setMediaView(holder.mediaView);

					// Lets images inside the media view keep their aspect ratio when scaled.
					for (int i = 0; i < holder.mediaView.getChildCount(); i++) {
						final View child = holder.mediaView.getChildAt(i);
						if (child instanceof ImageView) {
							((ImageView) child).setAdjustViewBounds(true);
						}
					}
				}

				// Ad text size follows the span count: 6 for one column, 4 for two and 3 for more,
				// each passed through Tools.numtodp.
				if(activity.getStreamFragment().getSpanCount() == 1){
					holder.userNameView.setTextSize(Tools.numtodp(6, activity));
					holder.dateView.setTextSize(Tools.numtodp(6, activity));
				}else if(activity.getStreamFragment().getSpanCount() == 2){
					holder.userNameView.setTextSize(Tools.numtodp(4, activity));
					holder.dateView.setTextSize(Tools.numtodp(4, activity));
				}else{
					holder.userNameView.setTextSize(Tools.numtodp(3, activity));
					holder.dateView.setTextSize(Tools.numtodp(3, activity));
				}


				// The asset views must be registered with the NativeAdView before the ad is set,
				// so the SDK tracks clicks and impressions on them.
				holder.callToActionButton.setText(myNativeAd.getCallToAction());
				((NativeAdView) holder.rootView).setCallToActionView(holder.callToActionButton);
				((NativeAdView) holder.rootView).setHeadlineView(holder.userNameView);
				((NativeAdView) holder.rootView).setBodyView(holder.dateView);
				((NativeAdView) holder.rootView).setIconView(holder.userImageView);
				((NativeAdView) holder.rootView).setNativeAd(myNativeAd);
			}
		}

		// Runs for every row type after binding.
		setAnimation(holder.itemView, position);
	}

	/**
	 * Picks the filled or outline star from the drawing's state. The star count is written into
	 * gal_item_numstars, found through the star view's parent, so both views must share that
	 * parent.
	 */
	public void updateStarView(Drawing item, View view){
		if (item.isStared())
			((ImageView) view).setImageResource(R.drawable.ic_toggle_star);
		else
			((ImageView) view).setImageResource(R.drawable.ic_toggle_star_outline);
		((TextView) ((ViewGroup) view.getParent())
				.findViewById(R.id.gal_item_numstars)).setText(item.getNumStars() + "");
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		if (drawings == null) {
			return 0;
		}
		return drawings.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the drawing's hashCode widened to long, so ids stay stable only while that
		// hash stays the same for a drawing.
		if(drawings != null)
			return drawings.get(position).hashCode();
		else
			return super.getItemId(position);
	}

	/**
	 * Example: after positions 0 to 5 are bound, lastPosition is 5. Rebinding 3 while scrolling up
	 * plays nothing, and binding 6 plays the animation and sets lastPosition to 6.
	 */
	private void setAnimation(View viewToAnimate, int position)
	{
		// If the bound view wasn't previously displayed on screen, it's animated
		if (position > lastPosition)
		{
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.float_up_slow);
			viewToAnimate.startAnimation(animation);
			lastPosition = position;
		}
	}
}
