/*
 * Base for the Robolectric tests of the app. Before each test it resets the static flags on
 * Scan_HNAP and the counters of the Wi-Fi shadow, then grants coarse location. Its helpers fake
 * the joined network and scan results, deliver broadcasts, run the main looper, start the app
 * through Main, and read or click views by id. The helpers that broadcast also idle the main
 * looper, so receivers have already run when a test asserts.
 */
package com.prironex.vcds_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

// The phone as the app meets it: Wi-Fi, the joined network, scans and broadcasts
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.CountingWifiManager.class)
public abstract class AppTestBase {
	// Counts scans, and turns the hotspot on, which ShadowWifiManager can't
	@Implements(WifiManager.class)
	public static class CountingWifiManager extends ShadowWifiManager {
		/**
		 * Static, so tests can set and read these without the shadow instance; resetApp returns
		 * both to zero and false before each test.
		 */
		static int scans;
		static boolean apEnabled;

		@Implementation
		protected boolean startScan() {
			scans++;
			// Still runs the shadow's own scan, so only the count is added to its behaviour.
			return super.startScan();
		}

		@Implementation
		protected boolean isWifiApEnabled() {
			// False unless a test sets apEnabled, which makes the hotspot look on.
			return apEnabled;
		}
	}

	Application app;
	WifiManager wifi;
	ActivityController<Scan_HNAP> scanScreen;

	@Before
	public void resetApp() {
		// Scan_HNAP keeps these in static fields, which outlive one test's activity, so each is
		// set back to its start value here.
		Scan_HNAP.App_OriConnectSSID = null;
		Scan_HNAP.App_UserPermissionPermDenied_Loc = false;
		Scan_HNAP.App_ConnectedHNAP = "";
		Scan_HNAP.App_RequireManualHNAPConnect = false;
		Scan_HNAP.App_MobileDataEnabled = false;
		CountingWifiManager.scans = 0;
		CountingWifiManager.apEnabled = false;
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Granted by default, so scans yield results; tests that need the permission missing deny
		// it again.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// The phone has joined ssid, in state
	void join(String ssid, NetworkInfo.State state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The detailed state is taken by name from the plain one, e.g. CONNECTED gives
		// DetailedState.CONNECTED; the network is Wi-Fi type, subtype 0, available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	// A scan ends with these networks, each "SSID" or "SSID|capabilities"
	void scanFinds(String... networks) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String network : networks) {
			// Appending "|[ESS]" supplies a default: "Home" splits to Home and [ESS], while
			// "Cafe|[WPA2-PSK-CCMP][ESS]" keeps its own capabilities as parts[1] and the extra
			// part is ignored.
			String[] parts = (network + "|[ESS]").split("\\|");
			// Every result gets the same BSSID, a level of -50 and frequency 2412.
			results.add(ShadowScanResult.newInstance(parts[0], "00:11:22:33:44:55", parts[1], -50, 2412));
		}
		shadowOf(wifi).setScanResults(results);
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Receivers run on the main looper, so it is idled before returning.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Started as the launcher starts it: Main opens the scan screen
	Scan_HNAP startApp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Built from the exact intent Main started, so the screen sees whatever Main put on it.
		scanScreen = Robolectric.buildActivity(Scan_HNAP.class, shadowOf(main).getNextStartedActivity()).setup();
		return scanScreen.get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static List<String> rows(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yields an empty list rather than an exception.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	static void clickRow(Activity activity, int id, int position) {
		ListView list = (ListView) activity.findViewById(id);
		// A fresh row view is passed so the list's item click listener fires as a tap would; the
		// position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
