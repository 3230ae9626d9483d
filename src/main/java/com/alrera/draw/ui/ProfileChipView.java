/*
 * A Material chip that shows a user's name, fetched over HTTP on a background thread, and a
 * picture loaded through Tools.roundedPicaso. The name can be cut to its first character.
 * setProfileID trims the ID at its first hyphen, starts the name fetch and posts the image load to
 * the UI thread. doneLoadingPicture repeats that when a finished image URL no longer matches the
 * current ID. The inner Chatter adds the chip to a ChipGroup and tags the chip with itself. It
 * then animates trailing dots after the name until 3 seconds pass without renewChatter, and then
 * removes the chip. The context is cast to Activity on several paths, so it must be one.
 */
package com.alrera.draw.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.alrera.draw.R;
import com.alrera.draw.SimplePerson;
import com.alrera.draw.Tools;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ProfileChipView extends Chip
{
	/**
	 * Holds the ID after trimming at the first hyphen, which is the form used to build image URLs.
	 */
	public String userID;
	/**
	 * Written by the fetch thread and read on the UI thread, so it stays null until the first
	 * fetch finishes.
	 */
	public String profileName;
	Context context;
	/**
	 * Keeps the Target passed to storeTarget referenced by this view for as long as the view
	 * lives.
	 */
	Target target;
	/**
	 * When true, only the first code point of the fetched name is shown.
	 */
	private boolean onlyShowFirstLetter;

	public String getUserID()
	{
		return userID;
	}

	public String getProfileName()
	{
		return profileName;
	}

	public ProfileChipView(Context context)
	{
		super(context);
		this.context = context;
	}

	public ProfileChipView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public ProfileChipView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public void setOnlyShowFirstLetter(boolean only)
	{
		this.onlyShowFirstLetter = only;
	}

	/**
	 * For example, "abc-123" becomes "abc" and "abc" stays as is. The name fetch runs in the
	 * background, and the picture load is queued on the activity's UI thread.
	 */
	public void setProfileID(final String userID, final Activity activity)
	{
		if (userID.contains("-"))
		{
			this.userID = userID.substring(0, userID.indexOf("-"));
		}
		else
		{
			this.userID = userID;
		}

		setTextFromUID(this.userID, activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Tools.roundedPicaso(R.drawable.ic_social_person, ProfileChipView.this, SimplePerson.getImageURL(ProfileChipView.this.userID),getContext());
			}
		});

	}

	/**
	 * A mismatch means the ID changed while the load was running, so the current ID is reloaded.
	 */
	public void doneLoadingPicture(String imageUrl)
	{
		if (!imageUrl.equals(SimplePerson.getImageURL(this.userID)))
		{
			this.setProfileID(this.userID, (Activity) context);
			Log.d("llk", "img url not matching");
		}
	}

	public String getImageURL()
	{
		return SimplePerson.getImageURL(this.userID);
	}

	/**
	 * The Chatter constructor adds this chip to the group straight away, and start begins the dot
	 * animation and the removal countdown.
	 */
	public void setChatterProfileID(String userID, ChipGroup chattersGroup)
	{
		new Chatter(userID, chattersGroup).start();
	}

	public void storeTarget(Target target)
	{
		this.target = target;
	}

	/**
	 * Restarts the 3-second window so the chip stays shown. It relies on the tag set by the
	 * Chatter constructor.
	 */
	public void renewChatter()
	{
		((Chatter) this.getTag()).timeStartedShowing = System.currentTimeMillis();
	}

	/**
	 * The name is the first whitespace-delimited token of the response, and an empty response
	 * gives "".
	 */
	public void setTextFromUID(final String userID, final Activity activity)
	{
		new Thread(new Runnable() {
			public void run()
			{
				URL url = null;
				try
				{
					// The ID is URL-encoded so characters such as spaces or ampersands cannot
					// break the query string.
					url = new URL("http://app-server.example/GetName?user=" + URLEncoder.encode(userID, "UTF-8"));
				}
				catch (MalformedURLException | UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				try
				{
					Scanner s = new Scanner(url.openStream());
					profileName = s.hasNext() ? s.next() : "";
					s.close();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// codePointAt with toChars keeps a surrogate pair whole, so a leading
							// emoji shows as its two chars instead of half of one.
							if (onlyShowFirstLetter && profileName!=null && profileName.length()>0){
								setText(new String(Character.toChars(profileName.codePointAt(0))));
							}
							else
							{
								setText(profileName);
							}
						}
					});


				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public class Chatter
	{
		/**
		 * Set at construction and reset by start and renewChatter; the loop in start measures its
		 * 3000 ms from this.
		 */
		public long timeStartedShowing = System.currentTimeMillis();

		/**
		 * Steps "   ", ".  ", ".. ", "..." and back, so the text after the name is always three
		 * characters wide.
		 */
		String chatFooter = "   ";

		ChipGroup chattersGroup;

		public Chatter(String userID, final ChipGroup chattersGroup)
		{
			setProfileID(userID, (Activity) context);
			this.chattersGroup = chattersGroup;
			// Storing the Chatter as the chip's tag lets renewChatter reach it from the chip.
			setTag(Chatter.this);
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					chattersGroup.addView(ProfileChipView.this);
				}
			});
		}

		public void start()
		{
			timeStartedShowing = System.currentTimeMillis();

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The do-while ticks at least once before checking the time. If renewChatter
					// runs at 2.5 s, the loop goes on until 5.5 s.
					do
					{

						try
						{
							Thread.sleep(200);
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									switch (chatFooter)
									{
										case "   ":
											chatFooter = ".  ";
											break;
										case ".  ":
											chatFooter = ".. ";
											break;
										case ".. ":
											chatFooter = "...";
											break;
										case "...":
											chatFooter = "   ";
											break;

									}

									// Until the name fetch finishes, only the dots are shown.
									setText((profileName != null ? profileName : "") + chatFooter);


								}
							});
						}
						catch (InterruptedException interruptedException)
						{
							interruptedException.printStackTrace();
						}

					}
					while (System.currentTimeMillis() - timeStartedShowing < 3000);
					((Activity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							chattersGroup.removeView(ProfileChipView.this);
						}
					});

				}
			}).start();

		}
	}


}
