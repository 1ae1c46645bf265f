package com.prironex.vcds_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

// Permission and phone state checks. Several are called from worker threads, so whatever they show
// goes through runOnUiThread.
public class C_Permission {

	// [Function]: 0 when the permission is granted; else requests it with request code 1, unless
	// the user chose "never ask again" (PermDenied). The caller shows msg itself.
	public static int CheckSDK23Permission(Activity thisActivity, String permission, String msg, boolean PermDenied) {
		int result = ContextCompat.checkSelfPermission(thisActivity, permission);
		if (result != PackageManager.PERMISSION_GRANTED && !PermDenied)
			ActivityCompat.requestPermissions(thisActivity, new String[] { permission }, 1);
		return result;
	}

	// [Function]: true when a location provider is on (scan results need it from SDK 23)
	public static boolean CheckSDK23_LocService(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	// [Function]: true when system settings may be written; else shows msg and opens the
	// write-settings screen
	public static boolean CheckSDK23_WriteSetting(final Activity thisActivity, final String msg) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(thisActivity))
			return true;
		thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
				thisActivity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + thisActivity.getPackageName())));
			}
		});
		return false;
	}

	public static boolean CelluarData_IsEnabled(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.Global.getInt(cr, "mobile_data", 0) == 1;
		return Settings.Secure.getInt(cr, "mobile_data", 0) == 1;
	}

	public static boolean IsAirplaneModeOn(Context context) {
		ContentResolver cr = context.getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		return Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static void thisActivity_UIThread_makeToast(final Activity thisActivity, final String msg) {
		thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thisActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// [Function]: msg with OK and Cancel; both buttons call listener, as callers wait on it
	public static void showMessageOKCancel(final Activity thisActivity, final String msg, final DialogInterface.OnClickListener listener) {
		thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(thisActivity)
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(R.string.str_OK, listener)
						.setNegativeButton(R.string.str_Cancel, listener)
						.create()
						.show();
			}
		});
	}
}
