/*
 * Drives the scan screen through the shared base. Each test shapes the phone's Wi-Fi, joined
 * network, permissions, location, settings or hotspot, starts the app from Main and feeds scan
 * results by broadcast. It then checks the header text, the list rows, which blocks are visible,
 * toasts, started activities and the networks held by the Wi-Fi shadow. Expected texts are read
 * from the app's string resources, and the static flags of Scan_HNAP are read directly, since
 * resetApp clears them before each test.
 */
package com.prironex.vcds_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ScanHNAPTest extends AppTestBase {
	/**
	 * Only HN1-123456 and HN2-654321 fit the listed form; HN12-123456 has two digits, HN1-1234567
	 * seven, and Home none.
	 */
	static final String[] NEARBY = { "HN1-123456", "HN12-123456", "Home", "HN2-654321", "HN1-1234567" };

	// The launcher opens the scan screen: toolbar as action bar, scan started
	@Test
	public void startOpensScanScreenAndScans() {
		Scan_HNAP scan = startApp();
		scan.getSupportActionBar().setTitle("shown");
		// Reading back through the toolbar the title set on the action bar shows the toolbar was
		// installed as the action bar.
		assertEquals("shown", ((android.support.v7.widget.Toolbar) scan.findViewById(R.id.toolbar)).getTitle());
		assertEquals(scan.getString(R.string.str_startingscan), text(scan, R.id.tv_headertext));
		// The scan starts by itself at start-up, before any results are fed.
		assertTrue(CountingWifiManager.scans > 0);
	}

	// Only HN<digit>-<6 digits> is listed; the joined one is marked and clicked by the code
	@Test
	public void scanListsInterfacesAndMarksTheJoinedOne() {
		join("HN1-123456", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		// The joined interface's row is its SSID followed by the connected mark.
		String connected = "HN1-123456" + scan.getString(R.string.str_connected_mark);
		assertEquals(Arrays.asList(connected, "HN2-654321"), rows(scan, R.id.cli_hnap));
		// Two rows, so the header reports two interfaces.
		assertEquals(scan.getString(R.string.str_foundxhnap, 2), text(scan, R.id.tv_headertext));
		assertEquals("HN1-123456", Scan_HNAP.App_ConnectedHNAP);
		// The connected row, clicked by the code, shows its block
		assertTrue(shown(scan, R.id.blockrl_hnapconnected));
		assertFalse(shown(scan, R.id.bt_connectselectedhnap));

		// A scan that finds no interface gives the empty header.
		scanFinds("Home");
		assertEquals(scan.getString(R.string.str_emptyhnap), text(scan, R.id.tv_headertext));
	}

	// The mark follows the joined network's state
	@Test
	public void markFollowsNetworkState() {
		join("HN1-123456", NetworkInfo.State.CONNECTING);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		// While the interface is still being joined its row carries the connecting mark.
		assertEquals("HN1-123456" + scan.getString(R.string.str_connecting_mark), rows(scan, R.id.cli_hnap).get(0));
		int scans = CountingWifiManager.scans;
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// A network state change starts a new scan, seen as the counter rising.
		assertTrue(CountingWifiManager.scans > scans);
		assertFalse(shown(scan, R.id.bt_connectselectedhnap));

		join("HN1-123456", NetworkInfo.State.DISCONNECTED);
		scanFinds(NEARBY);
		// Once dropped from the interface, the row is marked for a manual join and the manual flag
		// and hint follow.
		assertEquals("HN1-123456" + scan.getString(R.string.str_mustmanualconnect_mark), rows(scan, R.id.cli_hnap).get(0));
		assertTrue(Scan_HNAP.App_RequireManualHNAPConnect);
		assertTrue(shown(scan, R.id.tv_mustmanuallyconnecthnap));
		// off the interface again, its rows can be joined
		join("Home", NetworkInfo.State.CONNECTED);
		scanFinds(NEARBY);
		// Row 0 is now plain HN1-123456, and clicking it shows Connect.
		clickRow(scan, R.id.cli_hnap, 0);
		assertTrue(shown(scan, R.id.bt_connectselectedhnap));
	}

	// A plain row shows Connect, which adds the HNAP as an open network and disables the
	// network joined first
	@Test
	public void connectAddsOpenNetworkAndDisablesTheFirst() {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		// Home is a saved, enabled config before start, so it is the network joined first.
		wifi.enableNetwork(homeId, false);
		join("Home", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		// Row 1 is HN2-654321, not joined, so its row gets Connect and no connected block.
		clickRow(scan, R.id.cli_hnap, 1);
		assertTrue(shown(scan, R.id.bt_connectselectedhnap));
		assertFalse(shown(scan, R.id.blockrl_hnapconnected));

		scan.findViewById(R.id.bt_connectselectedhnap).performClick();
		assertEquals(scan.getString(R.string.str_connectiontox, "HN2-654321"), text(scan, R.id.tv_headertext));
		// The last enabled network is a pair whose first value is the network id that the Connect
		// click enabled.
		int netId = shadowOf(wifi).getLastEnabledNetwork().first;
		WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(netId);
		assertEquals("\"HN2-654321\"", added.SSID);
		// KeyMgmt.NONE marks the added config as open, with no key.
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
		// Of the two saved configs, only the new one stays enabled.
		assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
	}

	// A known config of the HNAP is enabled, not added again; no row selected, nothing happens
	@Test
	public void connectUsesKnownConfigAndNeedsASelection() {
		join("Home", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		View connect = scan.findViewById(R.id.bt_connectselectedhnap);
		// The handler is called directly with no row clicked; the header stays on the found count
		// and no network is enabled.
		scan.SelectedHNAP_Connect(connect);
		assertEquals(scan.getString(R.string.str_foundxhnap, 2), text(scan, R.id.tv_headertext));
		// Null means no network was enabled at all.
		assertEquals(null, shadowOf(wifi).getLastEnabledNetwork());

		WifiConfiguration known = new WifiConfiguration();
		known.SSID = "\"HN2-654321\"";
		int knownId = wifi.addNetwork(known);
		clickRow(scan, R.id.cli_hnap, 1);
		connect.performClick();
		// With a saved config of the same quoted SSID, its id is the one enabled.
		assertEquals(knownId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		// Still one config, so no second one was added for the same SSID.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	// The refresh menu scans again
	@Test
	public void refreshScansAgain() {
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		int scans = CountingWifiManager.scans;
		shadowOf(scan).clickMenuItem(R.id.action_refresh);
		// One menu click adds exactly one scan.
		assertEquals(scans + 1, CountingWifiManager.scans);
		assertEquals(scan.getString(R.string.str_startingscan), text(scan, R.id.tv_headertext));
		// The list is empty again until new results arrive.
		assertTrue(rows(scan, R.id.cli_hnap).isEmpty());
	}

	// Without the location permission the header asks, and it is requested with code 1;
	// granted, it toasts and scans again
	@Test
	public void missingLocationPermissionIsRequested() {
		// Revokes the grant made in resetApp.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		assertEquals(scan.getString(R.string.str_needlocpermissionforscanresults), text(scan, R.id.tv_headertext));
		// The request uses code 1, as CheckSDK23Permission sends it.
		assertEquals(1, shadowOf(scan).getLastRequestedPermission().requestCode);

		int scans = CountingWifiManager.scans;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION };
		// The grant result toasts the permission name and triggers one more scan.
		scan.onRequestPermissionsResult(1, location, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(scan.getString(R.string.str_permissiongranted, location[0]), ShadowToast.getTextOfLatestToast());
		assertEquals(scans + 1, CountingWifiManager.scans);
	}

	// A denial toasts; "never ask again" sets the flag, stops the requests and adds the
	// settings hint
	@Test
	public void deniedLocationPermission() {
		String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION };
		int[] denied = { PackageManager.PERMISSION_DENIED };
		shadowOf(app).denyPermissions(location);
		Scan_HNAP scan = startApp();
		// Rationale true means the user can still be asked, so a denial leaves the flag false.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
		scan.onRequestPermissionsResult(1, location, denied);
		assertEquals(scan.getString(R.string.str_permissiondenied, location[0]), ShadowToast.getTextOfLatestToast());
		assertFalse(Scan_HNAP.App_UserPermissionPermDenied_Loc);

		// Rationale false after a denial is taken as never ask again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], false);
		scan.onRequestPermissionsResult(1, location, denied);
		assertTrue(Scan_HNAP.App_UserPermissionPermDenied_Loc);
		scanFinds(NEARBY);
		// With the flag set, no permission request is made even though the permission is still
		// missing.
		assertEquals(null, shadowOf(scan).getLastRequestedPermission());
		assertTrue(text(scan, R.id.tv_headertext).endsWith(scan.getString(R.string.str_permissiondenied_changeinsetting)));
	}

	// With location off the scan results are not read
	@Test
	public void locationOffIsReported() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both providers off makes CheckSDK23_LocService false, so the results are not read.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		assertEquals(scan.getString(R.string.str_needlocserviceforscanresults), text(scan, R.id.tv_headertext));
		assertTrue(rows(scan, R.id.cli_hnap).isEmpty());
	}

	// Wi-Fi off is reported and turned on
	@Test
	public void wifiOffIsTurnedOn() {
		wifi.setWifiEnabled(false);
		Scan_HNAP scan = startApp();
		// The state broadcast makes the screen notice Wi-Fi is off and switch it on.
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertEquals(scan.getString(R.string.str_wifidisabled), text(scan, R.id.tv_headertext));
		assertEquals(scan.getString(R.string.str_enablewifi), ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.isWifiEnabled());
	}

	// With the hotspot on, Wi-Fi stays off: without write permission the settings screen
	// opens; with it, the phone can't switch the hotspot off (no setWifiApEnabled) and says so
	@Test
	public void hotspotOnKeepsWifiOff() {
		wifi.setWifiEnabled(false);
		// The counting shadow reports the hotspot as on.
		CountingWifiManager.apEnabled = true;
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Denies the write-settings app op for this app, so writing system settings is not
		// allowed.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Scan_HNAP scan = startApp();
		// Called directly to read the result code it returns.
		assertEquals(C_WifiManager_Functions.WifiCheckRes_HotSpotOn_NeedPermission, C_WifiManager_Functions.mainWifi_Enabling(scan, wifi));
		// The toast and the settings screen are posted through runOnUiThread, so the looper runs
		// before the started activity is read.
		idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
		assertFalse(wifi.isWifiEnabled());

		// Now allowed, so the next check goes past the permission step.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertEquals(scan.getString(R.string.str_wifidisabled), text(scan, R.id.tv_headertext));
		assertEquals(scan.getString(R.string.str_mustmanualturnoffhotspot), ShadowToast.getTextOfLatestToast());
		// Wi-Fi stays off in both cases while the hotspot is on.
		assertFalse(wifi.isWifiEnabled());
	}

	// With mobile data on joining is manual; in airplane mode it is not
	@Test
	public void mobileDataMakesJoiningManual() {
		// Written to Settings.Global, where C_Permission reads both keys on SDK 17 and up.
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		startApp();
		// Airplane mode overrides mobile data, so joining stays automatic.
		assertFalse(Scan_HNAP.App_RequireManualHNAPConnect);

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// A fresh start reads the settings again, now with airplane mode off.
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		clickRow(scan, R.id.cli_hnap, 0);
		// With the manual flag set, a plain row shows the manual hint instead of Connect.
		assertFalse(shown(scan, R.id.bt_connectselectedhnap));
		assertTrue(shown(scan, R.id.tv_mustmanuallyconnecthnap));
	}

	// The connected block opens the profile set-up, and VCDSmobile in a cleared task
	@Test
	public void connectedBlockLeadsOn() {
		join("HN1-123456", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		RelativeLayout block = (RelativeLayout) scan.findViewById(R.id.blockrl_hnapconnected);
		// Child 0 of the block opens the profile set-up, child 1 opens VCDSmobile.
		block.getChildAt(0).performClick();
		assertEquals(SetUpProfile_HNAPConnected.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		block.getChildAt(1).performClick();
		Intent vcds = shadowOf(scan).getNextStartedActivity();
		assertEquals(VCDSmobile.class.getName(), vcds.getComponent().getClassName());
		// The flags must equal exactly these two; any extra flag fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, vcds.getFlags());
	}
}
