/*
 * Shared notification helpers for the push receiver. On Android O and later, showNotification
 * first migrates channels once per configuration version. It then resolves a channel through
 * getChannelId and the "notifications" preferences, which map each base channel id to the id
 * actually registered. getOrCreateChannel creates or recreates channels using getSoundUri and
 * buildChannel, while on older versions sound, lights and vibration are set as notification
 * defaults instead. isAppActive inspects the app class by reflection, and nextNotificationId
 * supplies ids for notifications and channel versions.
 */
package com.e1c.mobile.huawei;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

public class Utils
{
	/**
	 * Implemented in native code; calling it throws UnsatisfiedLinkError if no loaded library
	 * provides it.
	 */
	public static native void NativeProcessNotification(String body, String text, String title, String data, boolean local, boolean is_in_background);

	/**
	 * Seeds a fresh Random with the current time, scales nextFloat, in [0,1), to the int range and
	 * adds 1: the float product of the largest nextFloat and Integer.MAX_VALUE is 2147483520, so
	 * results lie between 1 and 2147483521 and are always positive.
	 */
	public static int nextNotificationId()
	{
		Random rand = new Random(System.currentTimeMillis());
		return (int) (rand.nextFloat() * Integer.MAX_VALUE) + 1;
	}

	public enum ChannelKind
	{
		Default,
		EcsMessages,
		EcsCalls,
	}

	/**
	 * Returns the channel for the kind and sound, creating it if absent and recreating it under a
	 * new versioned id when its name, vibration pattern or, for Default only, sound and audio
	 * attributes differ from the configuration; Ecs kinds always use their bundled sounds, so
	 * their sound is not compared.
	 */
	@SuppressLint("InlinedApi")
	public static NotificationChannel getOrCreateChannel(Context context, NotificationManager notificationManager, ChannelKind channelKind, String soundName)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		String channelId = Utils.getChannelId(channelKind, soundName);
		// Maps the base id to the versioned id stored at the last recreation; without a mapping
		// the base id itself is used.
		channelId = sharedPref.getString(channelId, channelId);
		NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

		String channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
		Uri channelSoundUri = null;
		AudioAttributes channelAudioAttr = null;
		long[] channelVibroPattern = null;

		if (channel != null)
		{
			channelName = channel.getName().toString();
			channelSoundUri = channel.getSound();
			channelAudioAttr = channel.getAudioAttributes();
			channelVibroPattern = channel.getVibrationPattern();
		}

		String configName = channelName;
		Uri configSoundUri = null;
		AudioAttributes configAudioAttr = null;
		// Starting from the existing pattern lets Default and EcsMessages channels keep whatever
		// vibration they already have; only EcsCalls forces a pattern.
		long[] configVibroPattern = channelVibroPattern;

		configSoundUri = getSoundUri(context, channelKind, soundName);

		if(configSoundUri != null)
		{
			configAudioAttr = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
		}

		if(channelKind == ChannelKind.EcsMessages)
		{
			configName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
		}
		else if(channelKind == ChannelKind.EcsCalls)
		{
			configName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
			// In Android's pattern format the first value is a delay, after which values alternate
			// between on and off durations in milliseconds.
			configVibroPattern = new long[] { 500,1000,500,1000,500,1000,500,1000,500,1000 };
		}
		if (channel != null)
		{
			boolean update = !Objects.equals(channelName, configName);

			if(channelKind != ChannelKind.EcsMessages && channelKind != ChannelKind.EcsCalls)
			{
				update |= !Objects.equals(channelSoundUri, configSoundUri);
				update |= !Objects.equals(channelAudioAttr, configAudioAttr);
			}
			update |= !Arrays.equals(channelVibroPattern, configVibroPattern);

			if(update)
			{
				// Channel settings cannot be changed after creation, so recreate it under a new id
				notificationManager.deleteNotificationChannel(channelId);
				{
					String channelIdBase = Utils.getChannelId(channelKind, soundName);
					// E.g. a Default channel with sound "default" becomes
					// "1c_mobile_channel_default_v_" plus a random number, and the preference
					// keyed by the base id points to it so later lookups find the new channel.
					channelId = channelIdBase + "_v_" + Utils.nextNotificationId();

					SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
					sharedPrefEditor.putString(channelIdBase, channelId);
					sharedPrefEditor.apply();
				}

				channel = buildChannel(channelId, configName, configSoundUri, configAudioAttr, configVibroPattern);
				notificationManager.createNotificationChannel(channel);

				return channel;
			}
		}
		else
		{
			channel = buildChannel(channelId, configName, configSoundUri, configAudioAttr, configVibroPattern);
			notificationManager.createNotificationChannel(channel);

			return channel;
		}

		return channel;
	}

	@SuppressLint("InlinedApi")
	public static NotificationChannel buildChannel(String channelId, String channelName, Uri soundUri, AudioAttributes audioAttr, long[] vibroPattern)
	{
		// Channels are always created with high importance and vibration enabled.
		NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

		// A sound without attributes gets notification-usage attributes; a null sound leaves the
		// channel silent.
		if(soundUri != null && audioAttr == null)
		{
			audioAttr = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
		}

		channel.setSound(soundUri, audioAttr);

		if(vibroPattern != null)
			channel.setVibrationPattern(vibroPattern);

		channel.enableVibration(true);

		return channel;
	}

	/**
	 * Resolves a string resource by name in the app package; returns null for a null context or
	 * name, or when getIdentifier gives 0 because no such resource exists.
	 */
	public static String getStringResource(Context context, String name)
	{
		if(context == null || name == null)
			return null;

		int n = context.getResources().getIdentifier(name, "string",  context.getPackageName());
		if (n == 0)
			return null;
		return context.getString(n);
	}

	/**
	 * Ecs kinds always use bundled sounds from the app's soundasset content provider, whatever
	 * soundName is; for Default, null means no sound, "default" the system notification sound, and
	 * any other name a file under sounds/.
	 */
	public static Uri getSoundUri(Context context, ChannelKind channelKind, String soundName)
	{
		if(channelKind == ChannelKind.EcsMessages)
			return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + "newMessage.wav.mp3");

		if(channelKind == ChannelKind.EcsCalls)
			return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + "ringin.wav.mp3");

		if(soundName == null)
			return null;

		if(soundName.compareTo("default") == 0)
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		return Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + soundName);
	}

	/**
	 * Builds the base id from the lower-cased kind name: EcsCalls gives
	 * "1c_mobile_channel_ecscalls"; Default gives "1c_mobile_channel_silent" for a null sound,
	 * "1c_mobile_channel_default" for "default" and "1c_mobile_channel_default_bell.mp3" for
	 * "bell.mp3".
	 */
	public static String getChannelId(ChannelKind channelKind, String soundName)
	{
		String channelId = "1c_mobile_channel_" + channelKind.toString().toLowerCase();
		if(channelKind == ChannelKind.EcsMessages || channelKind == ChannelKind.EcsCalls)
			return channelId;

		if(soundName == null)
			return "1c_mobile_channel_silent";

		if(soundName.compareTo("default") == 0)
			return channelId;

		return channelId + "_" + soundName;
	}

	static public void showNotification(Context context, String text, String title, String soundName, int badge, String content, PendingIntent contentIntent, PendingIntent deleteIntent, int notificationId, ChannelKind channelKind, String data, boolean use_vibro)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assert notificationManager != null;

		Notification.Builder notificationBuilder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			// While the stored version is below 18, each kind's channel is checked and recreated
			// as needed with the "default" sound, then 18 is stored so this runs once until the
			// constant is raised.
			float version = sharedPref.getFloat("notificationchannelversion", 0f);
			float configversion = 18f;

			if (version < configversion)
			{
				ChannelKind[] values = ChannelKind.values();

				for(int i = 0; i < values.length; i++)
				{
					Utils.getOrCreateChannel(context, notificationManager, values[i], "default");
				}

				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putFloat("notificationchannelversion", configversion);
				editor.commit();
			}

			String channelId = Utils.getChannelId(channelKind, soundName);
			// Resolves the registered id the same way getOrCreateChannel does, so an existing
			// channel is reused without comparing its settings; only a missing one goes through
			// getOrCreateChannel.
			channelId = sharedPref.getString(channelId, channelId);

			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

			if (channel == null)
			{
				channel = getOrCreateChannel(context, notificationManager, channelKind, soundName);
			}

			notificationBuilder = new Notification.Builder(context, channel.getId());
		}
		else
		{
			notificationBuilder = new Notification.Builder(context);

			// Pre-Oreo notifications take defaults as bit flags: lights always, sound when
			// "default" is requested, vibration when use_vibro is set.
			int vibro_level = Notification.DEFAULT_LIGHTS;

			if(soundName != null && !soundName.isEmpty())
			{
				if (soundName.compareTo("default") == 0)
				{
					// The default sound joins the lights and optional vibration set below.
					vibro_level |= Notification.DEFAULT_SOUND;
				} else
				{
					notificationBuilder.setSound(getSoundUri(context, channelKind, soundName));
				}

				// Set only when a sound is requested.
				notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
			}

			if(use_vibro)
				vibro_level |= Notification.DEFAULT_VIBRATE;

			notificationBuilder.setDefaults(vibro_level);
		}

		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

		// Icons are looked up by name; a missing large icon is omitted, and the small icon falls
		// back from "pushsmallicon" to "icon".
		int iconId = context.getResources().getIdentifier("pushlargeicon", "drawable",  context.getPackageName());
		if (iconId != 0) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
		}

		iconId = context.getResources().getIdentifier("pushsmallicon", "drawable",  context.getPackageName());
		if (iconId != 0) {
			notificationBuilder.setSmallIcon(iconId);
		} else {
			iconId = context.getResources().getIdentifier("icon", "drawable",  context.getPackageName());
			if (iconId != 0) {
				notificationBuilder.setSmallIcon(iconId);
			}
		}

		if( title != null)
		{
			bigTextStyle.setBigContentTitle(title);
			notificationBuilder.setContentTitle(title);
		}
		bigTextStyle.bigText(text);
		notificationBuilder.setContentText(text);

		if (contentIntent != null) {
			notificationBuilder.setContentIntent(contentIntent);
		}
		if (deleteIntent != null) {
			notificationBuilder.setDeleteIntent(deleteIntent);
		}
		if (badge > 0) {
			notificationBuilder.setNumber(badge);
		}

		notificationBuilder.setStyle(bigTextStyle);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setTicker(text);
		notificationBuilder.setShowWhen(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// data is put in the extras only when non-empty and base only when non-null.
			Bundle extras = new Bundle();

			if( data != null && !data.isEmpty())
				extras.putString("data", data);

			if( content != null)
				extras.putString("base", content);

			notificationBuilder.setExtras(extras);

			// Cancel the oldest notifications so that at most 48 stay active
			try {
				StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

				// Cancels the first length-48 entries before posting: with 50 active, indices 0
				// and 1 are cancelled; with 48 or fewer, none; failures are ignored so posting
				// still happens.
				for (int i = 0; i < activeNotifications.length - 48; ++i) {
					notificationManager.cancel(activeNotifications[i].getTag(), activeNotifications[i].getId());
				}
			}
			catch (Exception e) {
			}
		}

		notificationManager.notify(notificationId, notificationBuilder.build());

		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock with a 5000 ms timeout keeps the CPU awake briefly after posting
			// and then releases itself; any failure is ignored.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
			wl.acquire(5000);
		} catch (Exception ignored) {}
	}

	/**
	 * Reads the static field sActivity by reflection and calls isActive on it; returns true only
	 * when the field is non-null and the call yields true, and false for a null class or any
	 * reflection failure, after printing the stack trace.
	 */
	public static boolean isAppActive(Class<?> appClass)
	{
		if(appClass == null)
			return false;

		Boolean isActive = false;
		Object activity = null;

		try
		{
			Field privateField = appClass.getDeclaredField("sActivity");
			privateField.setAccessible(true);

			activity = privateField.get(null);
			if(activity == null)
				return false;

			Method privateMethod = appClass.getDeclaredMethod("isActive");
			privateMethod.setAccessible(true);

			isActive = (Boolean) privateMethod.invoke(activity);
			if(isActive == null)
				return false;

			if (isActive)
			{
				return true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
