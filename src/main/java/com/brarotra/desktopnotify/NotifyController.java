/*
 * Schedules local notifications parsed from JSON strings and posts them, and server-sent ones,
 * through the system NotificationManager. addNewNotification either records a server URL or stores
 * an entry in notifyMap keyed by message id. checkLocalNotification is polled from the service's
 * background thread: it posts entries whose time has passed, moves daily ones forward a day and
 * drops one-shot ones. Methods touching the map are synchronized, since start commands and the
 * polling thread both reach it. setMainActivityName has to run before anything is posted, because
 * every tap intent targets that class.
 */
package com.brarotra.desktopnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotifyController {
	/**
	 * One scheduled entry; its fields are public because the controller updates notifyTime in
	 * place for daily repeats.
	 */
	private static class NotifyData {
		public int msgId;
		public boolean dailyNotify;
		public String message;
		public long notifyTime;
		public String url;

		/**
		 * Missing keys fall back: "id" to 1000, "day" to false, "con" and "url" to null, "tm" to
		 * 0. Null is returned only when the text is not a JSON object.
		 */
		public static NotifyData fromJSON(String json) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				NotifyData ret = new NotifyData();
				ret.msgId = jsonObj.optInt("id", 1000);
				ret.dailyNotify = jsonObj.optBoolean("day", false);
				ret.message = jsonObj.optString("con", null);
				// "tm" is a delay in seconds from now, e.g. 60 gives now plus 60000 ms; the 1000L
				// keeps the product in long arithmetic.
				ret.notifyTime = System.currentTimeMillis() + (1000L * jsonObj.optInt("tm", 0));
				ret.url = jsonObj.optString("url", null);
				return ret;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	private static final int MilliSecondsOneDay = 86400000;

	private NotificationManager notificationManager;
	private Bitmap largeIcon;
	/**
	 * Keyed by msgId, so an entry with an id already present replaces the older one.
	 */
	private Map<Integer, NotifyData> notifyMap;
	private String mainActivityClass;
	/**
	 * Starts empty and is replaced by any message carrying "url"; the service's polling thread
	 * reads it for each server fetch.
	 */
	private String serverNotifyUrl;
	private NotifyService service;

	public NotifyController(NotifyService context) {
		notifyMap = new HashMap<>();
		serverNotifyUrl = "";
		service = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * getIdentifier yields 0 when this package has no drawable of that name.
	 */
	private int getDrawableResource(String name) {
		return service.getResources().getIdentifier(name, "drawable", service.getPackageName());
	}

	private Intent getIntent() {
		ComponentName activity = new ComponentName(service.getPackageName(), mainActivityClass);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(activity);
		return intent;
	}

	private int getStringResource(String name) {
		return service.getResources().getIdentifier(name, "string", service.getPackageName());
	}

	/**
	 * Posting with an id already shown replaces that notification. Bodies that are null or at most
	 * two characters long, e.g. "ok", are dropped. A null title falls back to the app_name string,
	 * and a null isSilent counts as not silent.
	 */
	private void showNotification(String title, String body, int id, Boolean isSilent) {
		if (notificationManager == null || body == null || body.length() <= 2)
			return;
		
		if (title == null)
			title = service.getString(getStringResource("app_name")); 

		int smallIcon = getDrawableResource("wao_notify_s");
		Intent intent = getIntent();
		PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, 0);
		
		// Decoded once and cached until finish(); if decoding fails the field stays null, the
		// notification goes out without a large icon, and decoding is tried again next time.
		if (largeIcon == null) {
			try {
				int largeIconResource = getDrawableResource("app_icon");
				largeIcon = BitmapFactory.decodeResource(service.getResources(), largeIconResource);
			}
			catch (Exception e) {
			}
		}

		Notification.Builder builder = new Notification.Builder(service);

		boolean silent = isSilent == null ? false : isSilent.booleanValue();
		// Silent notifications skip the default sound and lights but are otherwise identical.
		if (!silent) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);//默认声音、默认灯光
		}

		builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		builder
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(body)
				.setSmallIcon(smallIcon)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis());
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		Notification notification = builder.build();
		notificationManager.notify(id, notification);
	}

	public String GetServerNotifyUrl() {
		return serverNotifyUrl;
	}

	public synchronized void addNewNotification(String msgInfo) {
		NotifyData notifyData = NotifyData.fromJSON(msgInfo);
		if (notifyData == null) {
			return;
		}

		// An entry carrying a URL only changes where the server is polled and is never scheduled.
		if (notifyData.url != null) {
			serverNotifyUrl = notifyData.url;
		}
		else {
			// notifyTime came from the clock during parsing, so an entry with "tm" 0 passes this
			// test only if no millisecond has elapsed since. Otherwise a daily entry moves a day
			// ahead and a one-shot entry is discarded.
			if (notifyData.notifyTime < System.currentTimeMillis()) {
				if (notifyData.dailyNotify)
					notifyData.notifyTime += MilliSecondsOneDay;
				else
					return;
			}

			notifyMap.put(notifyData.msgId, notifyData);
		}
	}

	/**
	 * Due entries are posted with the app-name title and sound. A daily entry moves only one day
	 * per call, so one three days behind fires on three successive checks.
	 */
	public synchronized void checkLocalNotification() {
		if (notifyMap.size() <= 0)
			return;

		long currentTime = System.currentTimeMillis();
		LinkedList<Integer> invalids = null;
		for (Integer key : notifyMap.keySet()) {
			NotifyData d = notifyMap.get(key);
			if (d == null)
				continue;

			if (d.notifyTime < currentTime) {
				showNotification(null, d.message, key, false);
				if (d.dailyNotify)
					d.notifyTime += MilliSecondsOneDay;
				else {
					// One-shot keys are gathered and removed after the loop, because removing from
					// the map while iterating its keySet would throw
					// ConcurrentModificationException.
					if (invalids == null)
						invalids = new LinkedList<>();
					invalids.add(key);
				}
			}
		}

		if (invalids != null) {
			for (Integer key : invalids) {
				notifyMap.remove(key);
			}
		}
	}

	/**
	 * Clears the cached icon, cancels every notification this app has posted and drops all
	 * schedules; serverNotifyUrl and mainActivityClass are kept.
	 */
	public synchronized void finish() {
		largeIcon = null;
		if (notificationManager != null)
			notificationManager.cancelAll();
		notifyMap.clear();
	}

	public void setMainActivityName(String activityName) {
		mainActivityClass = activityName;
	}

	/**
	 * Each element needs an int "id" and a boolean "ise"; if either is missing or mistyped, getInt
	 * or getBoolean throws and the element is skipped. Missing "c" or "t" become empty strings, so
	 * the app-name fallback never applies here and an empty body is dropped.
	 */
	public void showServerNotification(JSONArray notifyArray) {
		if (notifyArray == null)
			return;
		
		for (int i = 0; i < notifyArray.length(); i++) {
			JSONObject info = notifyArray.optJSONObject(i);
			if (info == null)
				continue;

			try {
				int id = info.getInt("id");
				String msg = info.optString("c");
				String title = info.optString("t");
				boolean isSilent = info.getBoolean("ise");
				showNotification(title, msg, id, isSilent);
			}
			catch (Exception ignored) {
			}
		}
	}
}
