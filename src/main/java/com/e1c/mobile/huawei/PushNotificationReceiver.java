/*
 * Receives HMS push messages and token updates. onMessageReceived parses the payload into a string
 * map and resolves text and title, preferring localized string resources. It picks a channel kind
 * from the data field and applies per-kind sound and vibration preferences. It then hands the
 * message to native code and, when the app is not active or the native call fails, posts a system
 * notification through Utils. onNewToken stores the token joined with the app id in the
 * "notifications" preferences, the file Utils and the per-kind switches also use.
 */
package com.e1c.mobile.huawei;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationReceiver extends HmsMessageService
{

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);

		if(message != null)
		{
			// The payload is parsed as a flat JSON object of strings; empty or absent data gives a
			// null map, and the message is dropped.
			Map<String, String> map = new Gson().fromJson(message.getData(), new TypeToken<HashMap<String, String>>(){}.getType());

			if (map != null && !map.keySet().isEmpty())
			{
				String notificationText = map.get("text");
				// A "localText" key names a string resource; when that resource exists its text
				// overrides "text", otherwise "text" stays.
				String localNotificationText = Utils.getStringResource(this, map.get("localText") );
				if(localNotificationText != null)
					notificationText = localNotificationText;

				// Nothing is shown when neither key yields non-empty text.
				if(notificationText != null && !notificationText.isEmpty())
				{
					String notificationBody = map.get("base");
					if (notificationBody == null)
						notificationBody = "";

					String notificationTitle = map.get("title");
					String localNotificationTitle = Utils.getStringResource(this, map.get("localTitle"));
					if(localNotificationTitle != null)
						notificationTitle = localNotificationTitle;

					// Without a title, the application label is used.
					if(notificationTitle == null)
						notificationTitle = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();

					String data = map.get("data");
					if (data == null)
						data = "";

					String soundname = map.get("sound");
					String value = map.get("badge");
					int badge = 0;
					if (value != null)
					{
						// A non-numeric badge leaves 0, which showNotification treats as no badge
						// number.
						try { badge = Integer.parseInt(value); } catch(NumberFormatException e) {}
					}

					int id = Utils.nextNotificationId();

					Utils.ChannelKind channelKind = Utils.ChannelKind.Default;

					// The kind is chosen by a key name starting at index 2 of data plus a minimum
					// length; e.g. a 60-character data with "conversationId" at index 2 selects
					// EcsMessages, while a shorter string stays Default.
					if (data.length() > 54 && data.startsWith("conversationId", 2)) {
						channelKind = Utils.ChannelKind.EcsMessages;
					} else if (data.length() > 52 && data.startsWith("conferenceId", 2)) {
						channelKind = Utils.ChannelKind.EcsCalls;
					}

					boolean use_vibro = true;
					// Ecs kinds read their sound and vibration switches, defaulting to on;
					// use_vibro and a null soundname only take effect in the pre-Oreo branch of
					// showNotification, since Ecs channel ids and sounds do not depend on
					// soundname.
					if (channelKind == Utils.ChannelKind.EcsCalls) {
						SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);

						if (!prefs.getBoolean("ecsvideosound", true)) {
							soundname = null;
						}

						use_vibro = prefs.getBoolean("ecsvideovibro", true);
					} else if (channelKind == Utils.ChannelKind.EcsMessages) {
						SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);

						if (!prefs.getBoolean("ecsntfsound", true)) {
							soundname = null;
						}

						use_vibro = prefs.getBoolean("ecsntfvibro", true);
					}

					Class appClass = null;
					try {
						// When the class cannot be loaded, appClass stays null and isAppActive
						// reports the app inactive.
						appClass = Class.forName("com.e1c.mobile.App");
					}
					catch (Throwable throwable) {}

					boolean should_show = !Utils.isAppActive(appClass);
					boolean errored = false;

					// Native code learns whether the notification will be shown; any Throwable,
					// including an UnsatisfiedLinkError if the native method is not linked, forces
					// the system notification and marks it errored so the intent carries the full
					// payload.
					try {
						Utils.NativeProcessNotification(notificationBody, notificationText, notificationTitle, data, false, should_show);
					} catch (Throwable e) {
						should_show = true;
						errored = true;
					}

					if(should_show)
					{
						Intent intent = new Intent(this, appClass);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						if (errored || channelKind == Utils.ChannelKind.EcsMessages || channelKind == Utils.ChannelKind.EcsCalls)
						{
							intent.putExtra("text", notificationText);
							intent.putExtra("title", notificationTitle);
							intent.putExtra("base", notificationBody);
							intent.putExtra("data", data);
							intent.putExtra("local", false);
							intent.putExtra("runid", id);
						}

						// The notification id doubles as the request code, so each notification
						// gets its own PendingIntent; FLAG_IMMUTABLE exists from API 23, so older
						// devices pass 0.
						int flags = 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;

						Utils.showNotification(this, notificationText, notificationTitle, soundname, badge, notificationBody, PendingIntent.getActivity(this, id, intent, flags), null, id, channelKind, data, use_vibro);
					}
				}
			}
		}
		else
		{
			Log.e("MyPushKitMsgService", "Received message entity is null!");
		}
	}

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);

		if(token != null && !token.isEmpty())
		{
			// The token is stored as "token;appId", e.g. "abc" becomes "abc;" followed by the
			// client/app_id value from the AGConnect configuration.
			String appId = new AGConnectOptionsBuilder().build(this).getString("client/app_id");
			token = token.concat(";").concat(appId);

			SharedPreferences sharedPref = this.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putString("hmsdevicepushtoken", token);
			// commit writes synchronously, so the token is persisted when this method returns.
			ed.commit();
		}
	}
}
