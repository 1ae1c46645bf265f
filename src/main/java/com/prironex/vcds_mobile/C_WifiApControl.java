package com.prironex.vcds_mobile;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

// The phone's hotspot, through WifiManager's hidden methods found by reflection
public class C_WifiApControl {
	private final WifiManager mainWifi;
	private final Method isWifiApEnabled;
	private final Method getWifiApConfiguration;
	private final Method setWifiApEnabled;	// null where the phone has none (Android 8 on)

	private C_WifiApControl(WifiManager mainWifi) {
		this.mainWifi = mainWifi;
		isWifiApEnabled = findMethod("isWifiApEnabled");
		getWifiApConfiguration = findMethod("getWifiApConfiguration");
		setWifiApEnabled = findMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
	}

	// [Function]: null when the phone lacks isWifiApEnabled or getWifiApConfiguration
	public static C_WifiApControl getApControl(WifiManager mainWifi) {
		C_WifiApControl apControl = new C_WifiApControl(mainWifi);
		if (apControl.isWifiApEnabled == null || apControl.getWifiApConfiguration == null)
			return null;
		return apControl;
	}

	public boolean isWifiApEnabled() {
		return Boolean.TRUE.equals(invoke(isWifiApEnabled));
	}

	public WifiConfiguration getWifiApConfiguration() {
		return (WifiConfiguration) invoke(getWifiApConfiguration);
	}

	// false where the phone has no such method or refuses the call
	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		return Boolean.TRUE.equals(invoke(setWifiApEnabled, config, enabled));
	}

	private static Method findMethod(String name, Class<?>... parameterTypes) {
		try {
			return WifiManager.class.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private Object invoke(Method method, Object... args) {
		if (method == null)
			return null;
		try {
			return method.invoke(mainWifi, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
