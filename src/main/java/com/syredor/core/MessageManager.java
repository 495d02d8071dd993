/*
 * Keeps a persisted JSON cache of message headers and turns it into one tagged status-bar
 * notification, a launcher badge count and Pebble alerts. The cache holds a map of headers by
 * message id, a recent list of ids in arrival order, an added list of ids not yet alerted, and an
 * unread count; all four are written together to a file in the cache directory and reloaded by the
 * constructor. The mutators addMessage, removeMessage, clearMessages and setUnreadCount change
 * this state, set the doUpdate flag and save. updateNotifications does work only while that flag
 * is set: it rebuilds the notification from the newest recent id and alerts for added ids. It then
 * empties added, so later rebuilds for the same messages are silent.
 */
package com.syredor.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager
{
	private static final String TAG = "SyreDorMessageManager";
	/**
	 * The file lives in the context's cache directory; the constructor reads it and save()
	 * rewrites it whole.
	 */
	private static final String CACHE_FILENAME = "messageCache.json";
	
	// this tag makes sure there will never be more than one unread notification, ever
	private static final String NOTIFICATION_TAG = "unread";
	
    /**
     * Badge count sent by updateTouchWizCount; persisted with the cache and changed only by
     * setUnreadCount or by loading.
     */
    private int unreadCount = 0;
	/**
	 * Maps message id to its header JSON; whether an id is in here decides if addMessage or
	 * removeMessage act at all.
	 */
	private JSONObject headerCache;
	/**
	 * Ids in insertion order: the last entry is the newest and is the one shown, and the length
	 * becomes the notification number.
	 */
	private JSONArray recent;
	/**
	 * Ids added since the last posted notification; non-empty means sound, vibrate and LED may
	 * fire and Pebble alerts are sent, and it is emptied after each post.
	 */
	private JSONArray added;
	private Context context;
	/**
	 * Dirty flag set by every mutator and by the avatar callback; updateNotifications returns at
	 * once while it is false.
	 */
	private boolean doUpdate = false;
    /**
     * Launcher activity of this package, found in the constructor; while it is null no badge
     * broadcast is sent.
     */
    private String launcherClassName;
	private String lastPebbleMessageId;
	
	public MessageManager(Context _context)
	{
		context = _context;
		
		// Queries every MAIN/LAUNCHER activity and keeps one that belongs to this package; if
		// several match, the last one in the result list wins.
		launcherClassName = null;
        {
			PackageManager pm = context.getPackageManager();
	
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo resolveInfo : resolveInfos)
			{
				String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
				
				if (pkgName.equalsIgnoreCase(context.getPackageName()))
					launcherClassName = resolveInfo.activityInfo.name;
			}
        }
		
		try
		{
			// A missing file on first run or unparsable JSON ends in the catch below, which starts
			// with empty collections.
			String raw = FileUtils.readFileToString(new File(_context.getCacheDir() + "/" + CACHE_FILENAME));
			JSONObject cache = new JSONObject(raw);
			// A cache missing any of the four keys is thrown away whole rather than partly loaded.
			if (cache.has("headers") && cache.has("recent") && cache.has("added") && cache.has("unreadCount"))
			{
				headerCache = cache.getJSONObject("headers");
				recent = cache.getJSONArray("recent");
				added = cache.getJSONArray("added");
				unreadCount = cache.getInt("unreadCount");
			}
			else
				newCache();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "couldn't load message cache: " + Log.getStackTraceString(ex));
			newCache();
		}
	}
	
	/**
	 * Replaces all three collections with empty ones; unreadCount is not touched and keeps its
	 * current value.
	 */
	private void newCache()
	{
		headerCache = new JSONObject();
		recent = new JSONArray();
		added = new JSONArray();
	}
	
	/**
	 * Writes all four values as one JSON object over the old file; failures are only logged, so
	 * memory can hold changes the file lacks.
	 */
	private void save()
	{
		try
		{
			JSONObject cache = new JSONObject();
			
			cache.put("headers", headerCache);
			cache.put("recent", recent);
			cache.put("added", added);
			cache.put("unreadCount", unreadCount);
			
			FileUtils.writeStringToFile(new File(context.getCacheDir() + "/" + CACHE_FILENAME), cache.toString());
		}
		catch (Exception ex)
		{
			Log.e(TAG, "couldn't save message cache: " + Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Ignores an id already in headerCache, so a message is never queued twice. A new id goes to
	 * the end of both recent and added, which makes it the shown message and marks it for alerting
	 * on the next updateNotifications.
	 */
	public void addMessage(String id, JSONObject headers)
	{
		try
		{
			if (headerCache.has(id))
				Log.i(TAG, id + " already in cache, doing nothing");
			else
			{
				headerCache.putOpt(id, headers);
				recent.put(id);
				added.put(id);
	
				doUpdate = true;
	
				save();
				Log.i(TAG, "added " + id + " to cache");
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "couldn't add message to cache: " + Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Returns a new array without any entry equal to string, leaving the input untouched; for
	 * example [a, b, a] minus a gives [b].
	 */
	private JSONArray arrayRemove(JSONArray array, String string)
	{
		JSONArray newArray = new JSONArray();

		for (int i = 0; i < array.length(); i++)
		{
			String val = array.optString(i);
			if (val != null)
				if (!val.equals(string))
					newArray.put(val);
		}

		return newArray;
	}
	
	/**
	 * Acts only when the id is in headerCache and drops it from all three collections, so the
	 * notification falls back to the previous newest id. The success line is logged even when the
	 * id was absent.
	 */
	public void removeMessage(String id)
	{
		try
		{
			if (headerCache.has(id))
			{
				headerCache.remove(id);
				recent = arrayRemove(recent, id);
				added = arrayRemove(added, id);

				doUpdate = true;

				save();
			}
			
			Log.i(TAG, "removed " + id + " from cache");
		}
		catch (Exception ex)
		{
			Log.e(TAG, "couldn't remove message from cache: " + Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * With recent now empty, the next updateNotifications cancels the notification; unreadCount is
	 * kept.
	 */
	public void clearMessages()
	{
		newCache();

		doUpdate = true;

		save();
		Log.i(TAG, "cleared cache");
	}
	
	/**
	 * Although only the badge count changes, the dirty flag makes updateNotifications rebuild the
	 * notification too, silently unless added is non-empty.
	 */
	public void setUnreadCount(int _unreadCount)
	{
		unreadCount = _unreadCount;
		
		doUpdate = true;
		save();
	}
	
	/**
	 * Takes the first entry of the array under key and prefers its name, then its email. A missing
	 * key, an empty array or a non-object entry throws JSONException, which yields an empty
	 * string; for example from=[{name:null, email:x}] gives x.
	 */
	private String getNameOrAddress(JSONObject headers, String key)
	{
		String from = "";
		
		try
		{
			JSONArray fromArray = headers.getJSONArray(key);
			JSONObject fromObj = fromArray.getJSONObject(0);
			
			if (!fromObj.isNull("name"))
				from = fromObj.getString("name");
			else
				if (!fromObj.isNull("email"))
					from = fromObj.getString("email");
				else
					from = "";
		}
		catch (JSONException ex)
		{
		}
		
		return from;
	}
	
	/**
	 * Same lookup as getNameOrAddress, but it returns only the email of the first entry; the
	 * avatar lookup uses it.
	 */
	private String getAddress(JSONObject headers, String key)
	{
		String from = "";
		
		try
		{
			JSONArray fromArray = headers.getJSONArray(key);
			JSONObject fromObj = fromArray.getJSONObject(0);
			
			if (!fromObj.isNull("email"))
				from = fromObj.getString("email");
			else
				from = "";
		}
		catch (JSONException ex)
		{
		}
		
		return from;
	}
	
	private String getSubject(JSONObject headers)
	{
		return headers.optString("subject", "");
	}
	
	private String getPreview(JSONObject headers)
	{
		return headers.optString("preview", "");
	}
	
	/**
	 * Builds "sender subject" and styles only the sender, spanning 0 to from.length(), so an empty
	 * sender gets a zero-length span.
	 */
	private CharSequence getSummary(JSONObject headers)
	{
		String from = getNameOrAddress(headers, "from");
		String subject = getSubject(headers);
		
		SpannableStringBuilder summary = new SpannableStringBuilder();
		summary.append(from);
		summary.append(" ");
		summary.append(subject);

		summary.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_StatusBar_EventContent_Emphasized), 0, from.length(), 0);
		
		return summary;
	}
	
	private CharSequence getBigText(JSONObject headers)
	{
		// Subject and preview go on separate lines; this text is used as the expanded BigTextStyle
		// body.
		String subject = getSubject(headers);
		String preview = getPreview(headers);
		
		SpannableStringBuilder bigText = new SpannableStringBuilder();
		bigText.append(subject);
		bigText.append("\n");
		bigText.append(preview);

		// set subject in bold
		bigText.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_StatusBar_EventContent_Emphasized), 0, subject.length(), 0);
		
		return bigText;
	}
	
	/**
	 * Returns null when the headers lack conversationId, and the caller then opens the inbox
	 * instead; for example conversationId c1 and id m2 give the path /Inbox/c1-m2.
	 */
	private Intent createOpenMessageIntent(String messageId, JSONObject headers)
	{
		Intent intent = null;
		
		String conversationId = headers.optString("conversationId", "");
		if (conversationId.length() != 0)
		{
			String messagePath = "/Inbox/" + conversationId + "-" + messageId;
			intent = new Intent(context, MainActivity.class);
			intent.setAction("com.syredor.core.mainActivity.openMessage");
			intent.putExtra("messagePath", messagePath);
		}
		
		return intent;
	}
	
	/**
	 * This builder and the pin and archive builders below each target NotificationService with the
	 * message id; only the action string tells the service what to do.
	 */
	private Intent createDeleteMessageIntent(String messageId)
	{
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.deleteMessage");
		intent.putExtra("messageId", messageId);
		
		return intent;
	}
	
	private Intent createPinMessageIntent(String messageId)
	{
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.pinMessage");
		intent.putExtra("messageId", messageId);
		
		return intent;
	}

	private Intent createArchiveMessageIntent(String messageId)
	{
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.archiveMessage");
		intent.putExtra("messageId", messageId);
		
		return intent;
	}
	
	/**
	 * Works out the reply mode, the recipient label and the subject before the service is called.
	 * With reply-all on, which is the default, a listPost header makes it a list reply. Otherwise
	 * it is replyAll, and the label counts a replyTo plus every to recipient after the first. For
	 * example, sender Ann with a replyTo and three to entries gives "Ann and 3 others".
	 */
	private Intent createReplyMessageIntent(String messageId)
	{
		JSONObject headers = headerCache.optJSONObject(messageId);
		
		SharedPreferences notifPrefs = context.getSharedPreferences("notificationService", Context.MODE_PRIVATE);
		boolean defaultReplyAll = notifPrefs.getBoolean("defaultReplyAll", true);
		
		String replyMode;
		String replyNames;
		if (defaultReplyAll)
		{
			replyNames = getNameOrAddress(headers, "listPost");
			if (replyNames.length() != 0)
				replyMode = "replyList";
			else
			{
				replyMode = "replyAll";
				
				int others = 0;
				replyNames = getNameOrAddress(headers, "from");
				String replyTo = getNameOrAddress(headers, "replyTo");
				if (replyTo.length() > 0)
					others++;
				
				try
				{
					JSONArray toArray = headers.getJSONArray("to");
					others += toArray.length() - 1;
				}
				catch (JSONException ex)
				{
				}
				
				if (others != 0)
					replyNames += " and " + others + " other" + (others == 1 ? "" : "s") ;
			}
		}
		else
		{
			replyMode = "reply";
			replyNames = getNameOrAddress(headers, "from");
		}
		
		// Strips any run of leading reply prefixes, case-insensitively and with an optional [n]
		// counter and space, then adds a single "Re: "; for example "RE: Aw[2]: Hi" becomes "Re:
		// Hi".
		String replySubject = "Re: " + getSubject(headers).replaceAll("(?i)^((RE|SV|VS|AW|RIF|RES|ODP)(\\[(\\d+)\\])?: ?)+", "");
		
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.replyMessage");
		intent.putExtra("messageId", messageId);
		intent.putExtra("replyMode", replyMode);
		intent.putExtra("replyNames", replyNames);
		intent.putExtra("replySubject", replySubject);
		
		return intent;
	}
	
	private Intent createOpenInboxIntent()
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("com.syredor.core.mainActivity.openInbox");
		
		return intent;
	}
	
	private Intent createClearNotificationsIntent()
	{
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("com.syredor.core.notificationService.clearNotifications");
		
		return intent;
	}
	
	/**
	 * Finds action in the values resource array and uses the same index in the names and icons
	 * arrays for the label and icon. A value not in the array, or one that is not delete, pin,
	 * archive or reply, returns null. The TypedArray is recycled on each exit path.
	 */
	private NotificationCompat.Action createNotificationAction(String action, String messageId, boolean wearable)
	{
		NotificationCompat.Action notificationAction = null;
		
		Resources r = context.getResources();
		String[] notifActionNames = r.getStringArray(R.array.notification_action_names);
		String[] notifActionValues = r.getStringArray(R.array.notification_action_values);
		TypedArray notifActionIcons = r.obtainTypedArray(R.array.notification_action_icons);
		
		int index;
		for (index = 0; index < notifActionValues.length; index++)
			if (action.equals(notifActionValues[index]))
				break;
		
		if (index == notifActionValues.length)
			Log.i(TAG, "unknown notification action: " + action);
		else
		{
			Intent intent;
			
			if (action.equals("delete"))
				intent = createDeleteMessageIntent(messageId);
			else
				if (action.equals("pin"))
					intent = createPinMessageIntent(messageId);
				else
					if (action.equals("archive"))
						intent = createArchiveMessageIntent(messageId);
					else
						if (action.equals("reply"))
							intent = createReplyMessageIntent(messageId);
						else
						{
							// Recycled here because this early return skips the recycle at the
							// end.
							notifActionIcons.recycle();
							return null;
						}
		
			// Every action uses request code 0, so intents with the same action share one
			// PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the latest message
			// id.
			NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder
			(
				notifActionIcons.getResourceId(index, -1),
				notifActionNames[index],
				PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
			);
			
			// Only the wearable copy of reply gets voice input, labelled with the computed reply
			// subject; results come back under the key voice_quick_reply.
			if (wearable && action.equals("reply"))
			{
				RemoteInput remoteInput = new RemoteInput.Builder("voice_quick_reply").setLabel(intent.getStringExtra("replySubject")).build();
				builder.addRemoteInput(remoteInput);
			}
			
			notificationAction = builder.build();
		}
		
		notifActionIcons.recycle();
		return notificationAction;
	}
	
	/**
	 * Returns at once unless a mutator set doUpdate. It updates the badge even while the app is
	 * active, but then skips notifications. An empty recent list cancels the notification.
	 * Otherwise it builds one for the newest message, alerts only when added is non-empty and
	 * outside quiet hours, sends Pebble alerts for added ids, then empties added and saves.
	 */
	public void updateNotifications()
	{
		if (doUpdate)
		{
			// Cleared before the work, so a re-entry from the avatar callback, which sets it
			// again, still triggers a rebuild.
			doUpdate = false;
			
			updateTouchWizCount(unreadCount);
			
	        SharedPreferences notifPrefs = context.getSharedPreferences("notificationService", Context.MODE_PRIVATE);
	        
	        boolean appActive = notifPrefs.getBoolean("appActive", false);
	        // The flag is already cleared here, so changes made while the app is active are shown
	        // only after another change marks the cache dirty.
	        if (appActive)
	        {
				Log.i(TAG, "app active, not updating notifications");
	        }
	        else
	        {
				Log.i(TAG, "updating notifications, " + headerCache.length() + " items in cache");
				Log.i(TAG, "cache header dump: " + headerCache.toString());
				Log.i(TAG, "cache recent dump: " + recent.toString());
				Log.i(TAG, "cache added dump: " + added.toString());
				
				NotificationManagerCompat nm = NotificationManagerCompat.from(context);
	        		
				if (recent.length() == 0)
				{
					Log.i(TAG, "removing notification");
					// Cancels the one tagged notification; added is not emptied in this branch.
					nm.cancel(NOTIFICATION_TAG, 1);
				}
				else
				{
					SharedPreferences settings;
					settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			
					// With notifications off nothing is posted, but the Pebble alerts below still
					// run and added is still emptied.
					if (!settings.getBoolean("notification_enabled", true))
						Log.i(TAG, "notifications are disabled");
					else
					{
					    // if "new" messages in cache, notify and sound/vibrate/led.  otherwise, simply update notification
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					    builder.setSmallIcon(R.drawable.ic_notify);
					    
						String displayName = notifPrefs.getString("displayName", "");
						if (displayName.length() > 0)
							builder.setSubText(displayName);
					    
					    if (added.length() > 0)
					    {
							// Sound, vibrate and LED are set only when ids arrived since the last
							// post; otherwise the existing notification is refreshed without them.
							boolean inQuietHours = false;

							if (settings.getBoolean("notification_hours_enabled", false))
							{
								/* true = the start..end range is quiet, false = outside of it is quiet */
								boolean inQuietHoursResult = true;

								// Start and end are milliseconds after local midnight. If end is
								// before start the range wraps past midnight, so the bounds are
								// swapped and the result is inverted. For example, quiet 22:00 to
								// 07:00 becomes loud from 07:00 to 22:00 and quiet outside that.
								long start = settings.getLong("notification_hours_start", 0);
								long end = settings.getLong("notification_hours_end", 0);
								Log.i(TAG, "quiet hours: configured: start " + start + " end " + end);

								if (end < start)
								{
									long temp = start; start = end; end = temp;
									inQuietHoursResult = !inQuietHoursResult;
									Log.i(TAG, "quiet hours: end before start, swapped");
								}

								// local time of day in milliseconds, using the current offset (daylight saving included)
								long nowMillis = System.currentTimeMillis();
								long now = (nowMillis + TimeZone.getDefault().getOffset(nowMillis)) % 86400000L;

								Log.i(TAG, "quiet hours: now " + now + " start " + start + " end " + end + " output " + inQuietHoursResult);

								// The range is half-open, so now equal to end counts as outside.
								// When start equals end the range is empty and it is never quiet
								// hours.
								if (now >= start && now < end)
									inQuietHours = inQuietHoursResult;
								else
									inQuietHours = !inQuietHoursResult;

								Log.i(TAG, "in quiet hours? " + inQuietHours);
							}

							if (!inQuietHours)
							{
								String notificationSound = settings.getString("notification_sound", "");
								if (notificationSound.length() > 0)
								{
									builder.setSound(Uri.parse(notificationSound));
									Log.i(TAG, "enabled notification sound, " + notificationSound);
								}
		
								if (settings.getBoolean("notification_vibrate", false))
								{
									// setDefaults replaces all defaults with vibrate alone.
									builder.setDefaults(Notification.DEFAULT_VIBRATE);
									Log.i(TAG, "enabled notification vibrate");
								}
		
								int notificationLEDColour = settings.getInt("notification_led_colour", Color.BLACK);
								if (settings.getBoolean("notification_led_enabled", false))
								{
									// The LED blinks one second on and one second off in the
									// stored colour, which defaults to black.
									builder.setLights(notificationLEDColour, 1000, 1000);
									Log.i(TAG, "enabled notification led");
								}
							}
					    }
			    
					    // Swiping the notification away sends clearNotifications to the service.
					    builder.setDeleteIntent(PendingIntent.getService(context, 0, createClearNotificationsIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
			    
					    // Private mode hides sender and subject: a generic title that opens the
					    // inbox, with no actions, big text or avatar.
					    if (settings.getBoolean("notification_private", false))
					    {
					        builder.setContentTitle("New mail");
						    Intent intent = createOpenInboxIntent();
					        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					        builder.setAutoCancel(true);
					        Log.i(TAG, "private notification");
					    }
					    else
				        {
				            // last one is newest and what we want to display
				            String messageId = recent.optString(recent.length() - 1);
				            JSONObject headers = headerCache.optJSONObject(messageId);
				            String from = getNameOrAddress(headers, "from");
							String subject = getSubject(headers);
							String preview = getPreview(headers);
				            builder.setContentTitle(from);
				            builder.setContentText(subject);
				            builder.setCategory(NotificationCompat.CATEGORY_EMAIL);

				            // The count shows only for two or more messages; three recent ids show
				            // 3.
				            if (recent.length() > 1)
				            	builder.setNumber(recent.length());

					        if (settings.getBoolean("notification_priority", false))
								builder.setPriority(NotificationCompat.PRIORITY_HIGH);

							builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(getBigText(headers)));

							// Created only when the Wear setting is on; it collects the Wear
							// copies of the actions and the background image.
							NotificationCompat.WearableExtender wearableExtender = null;

					        if (settings.getBoolean("android_wear_enabled", false))
					        {
								wearableExtender = new NotificationCompat.WearableExtender();
					        }

				            if (notifPrefs.getBoolean("showAvatar", true))
							{
					            Log.i(TAG, "avatars are enabled");
								String fromAddress = getAddress(headers, "from");
								if (fromAddress.length() > 0)
								{
									// When an avatar arrives later, the callback marks the cache
									// dirty and rebuilds the whole notification from the cache.
									class MyAvatarCallback implements AvatarManager.Callback
									{
										@Override
										public void avatarAvailable(String emailAddress, Bitmap avatar)
										{
											Log.i(TAG, "avatar available: " + emailAddress);

											doUpdate = true;
											updateNotifications();
										}
									}

									AvatarManager avatarManager = new AvatarManager(context);
									Bitmap avatar = avatarManager.getAvatarFor(fromAddress, new MyAvatarCallback());

									if (avatar != null)
									{
										builder.setLargeIcon(avatar);
									}

				        		    if (wearableExtender != null)
				        		    {
										// A second lookup, with 400 as its extra argument,
										// supplies the Wear background and registers its own
										// callback.
										avatar = new AvatarManager(context).getAvatarFor(fromAddress, new MyAvatarCallback(), 400);
										if (avatar != null)
											wearableExtender.setBackground(avatar);
				        		    }
								}
							}
							else
		                        Log.i(TAG, "avatars are disabled");

				            Intent intent = createOpenMessageIntent(messageId, headers);

				            if (intent == null)		/* if fail, open inbox */
		                        intent = createOpenInboxIntent();

					        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
					        builder.setAutoCancel(true);

			            	NotificationCompat.Action action;
			            	
							// Up to three actions come from settings; a null result is skipped, so
							// fewer buttons can appear.
							String action1 = settings.getString("notification_action_1", "");
							action = createNotificationAction(action1, messageId, false);
							if (action != null)
								builder.addAction(action);

							String action2 = settings.getString("notification_action_2", "");
							action = createNotificationAction(action2, messageId, false);
							if (action != null)
								builder.addAction(action);

							String action3 = settings.getString("notification_action_3", "");
							action = createNotificationAction(action3, messageId, false);
							if (action != null)
								builder.addAction(action);
							
							if (wearableExtender != null)
							{
								// Wear gets separate copies built with wearable true, so that only
								// there the reply action carries voice input.
								action = createNotificationAction(action1, messageId, true);
								if (action != null)
									wearableExtender.addAction(action);

								action = createNotificationAction(action2, messageId, true);
								if (action != null)
									wearableExtender.addAction(action);

								action = createNotificationAction(action3, messageId, true);
								if (action != null)
									wearableExtender.addAction(action);

								builder.extend(wearableExtender);
							}
				            
				            Log.i(TAG, "single notification, from=" + from + " subject=" + subject + " preview=" + preview);
				        }

					    nm.notify(NOTIFICATION_TAG, 1, builder.build());
					}

					// Each added id is broadcast as a Pebble alert unless it equals the last id
					// sent, which is stored in notifPrefs. Only an immediate repeat is suppressed:
					// with added [a, b] and a stored, a is skipped and b is sent.
					if (settings.getBoolean("pebble_enabled", false))
					{
						if (added.length() > 0)
						{
							for (int i = 0; i < added.length(); i++)
							{
								String messageId = added.optString(i);
	
								String lastPebbleMessageId = notifPrefs.getString("lastPebbleMessageId", "");
								
								if (!lastPebbleMessageId.equals(messageId))
								{
									JSONObject headers = headerCache.optJSONObject(messageId);
									
									JSONArray pebbleData = new JSONArray();
									
									try
									{
						                JSONObject subData = new JSONObject();
						                subData.put("title", getNameOrAddress(headers, "from"));
						                subData.put("body", getSubject(headers));
						                pebbleData.put(subData);
									}
									catch (JSONException ex)
									{
										/* unlikely */
									}
									
								    Intent pebbleIntent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
								    pebbleIntent.putExtra("messageType", "PEBBLE_ALERT");
								    pebbleIntent.putExtra("sender", context.getText(R.string.app_name).toString());
								    pebbleIntent.putExtra("notificationData", pebbleData.toString());
								    context.sendBroadcast(pebbleIntent);

									// Stored after each send, so the next id in this loop and
									// later passes compare against it.
									notifPrefs.edit().putString("lastPebbleMessageId", messageId).commit();
									Log.i(TAG, "sent " + messageId + " to pebble");
								}
							}
						}
						
					}

					// Emptying added makes later rebuilds for the same messages silent and stops
					// Pebble resends; save persists this.
					added = new JSONArray();

					save();
				}
	        }
		}
	}
	
    /**
     * Broadcasts the badge count with this package and its launcher activity, on every dirty
     * update whether or not the app is active; nothing is sent without a launcher activity.
     */
    void updateTouchWizCount(int count)
    {
        if(launcherClassName!=null)
        {
            Log.i(TAG, "setting touchwiz badge count to " + count);

            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        }
    }
}
