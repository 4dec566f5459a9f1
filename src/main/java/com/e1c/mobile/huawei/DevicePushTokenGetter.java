/*
 * Supplies the device push token. getPushToken asks the instance ID service for a token for the
 * app id read from the AGConnect options. It appends ";" and the app id, then caches the combined
 * string in the "notifications" preferences. When the fetch throws or returns nothing, the cached
 * value is returned instead. hasPushToken only reads that cache.
 */
package com.e1c.mobile.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;

public class DevicePushTokenGetter {
	@Keep
	public static boolean checkServices(Activity activity) {
		HuaweiApiAvailability api = HuaweiApiAvailability.getInstance();
		int result = api.isHuaweiMobileServicesAvailable(activity);
		return (result == ConnectionResult.SUCCESS);
	}

	@Keep
	public DevicePushTokenGetter() {
	}

	@Keep
	public static String getPushToken(Context context) {
		String token = null;
		// With a null context nothing is fetched or read, and null is returned.
		if (context != null) {
			try {
				String appid = new AGConnectOptionsBuilder().build(context).getString("client/app_id");
				HmsInstanceId instanceId = HmsInstanceId.getInstance(context);
				token = instanceId.getToken(appid, "HCM");
				// For example, token "abc" with app id "123" becomes "abc;123", and that combined
				// form is what gets cached.
				if (token != null && !token.isEmpty())
					token = token + ";" + appid;
			} catch (Exception err) {
				err.printStackTrace();
			}
			// A null or empty token, whether from an exception or from the service, falls back to
			// the last cached value, which may itself be null.
			if (token == null || token.isEmpty()) {
				token = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("hmsdevicepushtoken", null);
			} else {
				SharedPreferences.Editor editor = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
				editor.putString("hmsdevicepushtoken", token);
				// commit writes synchronously, so the cache is on disk before the token is
				// returned.
				editor.commit();
			}
		}
		return token;
	}

	@Keep
	public static boolean hasPushToken(Context context) {
		String token = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("hmsdevicepushtoken", null);
		return (token != null && !token.isEmpty());
	}
}
