package com.prironex.vcds_mobile;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

// Master class for WifiManager
public class C_WifiManager_Functions {
	public static int WifiCheckRes_WifiEnabled = 1;
	public static int WifiCheckRes_HotSpotOn_NeedPermission = 21;
	public static int WifiCheckRes_HotSpotOn_NeedManualOff =31;
	
	// For handling any Disabled WifiManager
	// [Function]: Enabling WifiManager
	public static int mainWifi_Enabling (Activity thisActivity, WifiManager mainWifi)
	{
		//Local
		int CheckWifiResult = WifiCheckRes_WifiEnabled;
		C_WifiApControl apControl;
		//
		Boolean HSWasOn = false;
		// Does nothing when Wifi is already on and returns WifiCheckRes_WifiEnabled. When a
		// hotspot is on, Wifi is only requested 5 s after turning it off, so the return value does
		// not mean Wifi is already on.
		if (!mainWifi.isWifiEnabled())
		{
			apControl = C_WifiApControl.getApControl(mainWifi);
			// getApControl may return null; the hotspot check is then skipped and Wifi is enabled
			// directly.
			if(apControl != null)
				if (apControl.isWifiApEnabled())
				{
					HSWasOn = true;
					// Hotspot is ON: if settings can be written -> turn it off
					if (C_Permission.CheckSDK23_WriteSetting(thisActivity, thisActivity.getResources().getString(R.string.str_needwritepermission_turnoffhs)))
					{
						// Turn off the hotspot, then enable Wifi after a delay
						if (apControl.setWifiApEnabled(apControl.getWifiApConfiguration(), false))
						{
							Toast.makeText(thisActivity.getApplicationContext(), thisActivity.getResources().getString(R.string.str_disablehotspot), Toast.LENGTH_SHORT).show();
							Toast.makeText(thisActivity.getApplicationContext(), thisActivity.getResources().getString(R.string.str_enablewifi), Toast.LENGTH_SHORT).show();
							new Handler().postDelayed(
									new Runnable() {
										public void run() {
											mainWifi.setWifiEnabled(true);
										}
									}, 5000);
						}
						else	//System limitation: MUST manually turn OFF hotspot
						{
							CheckWifiResult = WifiCheckRes_HotSpotOn_NeedManualOff;
							Toast.makeText(thisActivity.getApplicationContext(), thisActivity.getResources().getString(R.string.str_mustmanualturnoffhotspot), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// The hotspot stays on and Wifi is not enabled.
						CheckWifiResult = WifiCheckRes_HotSpotOn_NeedPermission;
					}
				}
			// Skipped whenever a hotspot was found on, even when permission was missing or
			// switching it off failed; Wifi then stays off.
			if (!HSWasOn)
			{
				// Directly ENABLE Wifi
				Toast.makeText(thisActivity.getApplicationContext(), thisActivity.getResources().getString(R.string.str_enablewifi), Toast.LENGTH_LONG).show();
				mainWifi.setWifiEnabled(true);
			}
		}
		return CheckWifiResult;
		// End [Function]: Enabling WifiManager
	}
	// End For handling any Disabled WifiManager
	
	// For Permission (Mapping from APP)
	public static boolean UserPermissionPermDenied_Write = false;
	// End Permission
}
