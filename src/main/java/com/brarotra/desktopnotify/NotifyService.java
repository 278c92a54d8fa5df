/*
 * Hosts one NotifyController and one MessageThread, both created on the first start command. Each
 * start passes the "main" extra to the controller as the activity name and the "info" extra as a
 * notification JSON. The thread wakes every WaitTime ms, runs due local notifications, then
 * fetches the controller's server URL and hands any "notis" array to showServerNotification.
 * onDestroy tears both down.
 */
package com.brarotra.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyService extends Service {
	public static final String MainClass = "main";
	public static final String Info = "info";
	public static final String StartTime = "startTime";
	public static final String ServerNotificationRespInfo = "notis";

	private class MessageThread extends Thread {
		private boolean isRunning = true;
		private static final int TimeOut = 30;

		/**
		 * The thread sleeps before its first check, so nothing is checked until 30 s after start;
		 * the interrupt from onDestroy ends it through the catch.
		 */
		@Override
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(WaitTime);
				}
				catch (InterruptedException e) {
					return;
				}

				// Reads the field once because onDestroy can null it from the main thread.
				NotifyController controller = notifyController;
				if (controller != null) {
					controller.checkLocalNotification();
					syncServer();
				}
			}
		}

		/**
		 * Plain GET with 30 s connect and read timeouts; only an HTTP 200 body is parsed. An empty
		 * URL, as before any "url" entry arrives, fails in the URL constructor, and any failure is
		 * printed and skipped until the next cycle.
		 */
		private synchronized void syncServer() {
			HttpURLConnection con = null;
			try {
				URL url = new URL(notifyController.GetServerNotifyUrl());
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(TimeOut * 1000);
				con.setReadTimeout(TimeOut * 1000);
				con.setDoInput(true);
				con.setDoOutput(false);
				con.setRequestMethod("GET");

				int code = con.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					String response = inputStream2String(con.getInputStream());
					JSONObject jsonObject = new JSONObject(response);
					if (notifyController != null) {
						JSONArray notifyInfo = jsonObject.optJSONArray(ServerNotificationRespInfo);
						if (notifyInfo != null) {
							notifyController.showServerNotification(notifyInfo);
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}
	}

	/**
	 * Joins lines with no separator, which is enough for JSON text, using the platform default
	 * charset.
	 */
	public String inputStream2String(InputStream is) throws IOException {
		//将输入流转化成字符串
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}
		return buffer.toString();
	}

	private MessageThread msgThread;
	private NotifyController notifyController;
	private int WaitTime = 30 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (notifyController != null) {
			notifyController.finish();
			notifyController = null;
			// Clearing the flag stops the loop, and the interrupt wakes the sleep so the thread
			// returns at once instead of after up to 30 s.
			msgThread.isRunning = false;
			msgThread.interrupt();
			msgThread = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (notifyController == null) {
			notifyController = new NotifyController(this);
			msgThread = new MessageThread();
			msgThread.start();
		}

		if (intent.hasExtra(MainClass)) {
			String mainClass = intent.getStringExtra(MainClass);
			notifyController.setMainActivityName(mainClass);
		}

		if (intent.hasExtra(Info)) {
			String msgInfo = intent.getStringExtra(Info);
			notifyController.addNewNotification(msgInfo);
		}
		// START_REDELIVER_INTENT has the system redeliver the last intent if the process is
		// killed, so its schedule and activity name come back.
		return START_REDELIVER_INTENT;
	}

}
