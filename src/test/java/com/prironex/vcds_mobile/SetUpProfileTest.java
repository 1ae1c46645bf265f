package com.prironex.vcds_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubs.HNInterfaceStub;

public class SetUpProfileTest extends AppTestBase {
	static final String[] NEARBY = { "HN1-123456", "HN2-654321", "Home", "", "Home", "Cafe|[WPA2-PSK-CCMP][ESS]", "Shop|[WEP][ESS]" };
	static final int YES = DialogInterface.BUTTON_POSITIVE;
	HNInterfaceStub hn;

	@After
	public void stopInterface() {
		if (hn != null)
			hn.close();
	}

	// As a user gets there: on Home first, then joined to the interface, then Next on the scan screen
	SetUpProfile_HNAPConnected openSetUp() {
		join("Home", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds(NEARBY);
		join("HN1-123456", NetworkInfo.State.CONNECTED);
		scanFinds(NEARBY);
		((RelativeLayout) scan.findViewById(R.id.blockrl_hnapconnected)).getChildAt(0).performClick();
		Intent setUp = shadowOf(scan).getNextStartedActivity();
		scanScreen.pause();
		SetUpProfile_HNAPConnected setup = Robolectric.buildActivity(SetUpProfile_HNAPConnected.class, setUp).setup().get();
		scanScreen.stop();
		return setup;
	}

	// Opens the set-up screen with the stand-in interface answering and the networks listed
	SetUpProfile_HNAPConnected withInterface() throws Exception {
		hn = new HNInterfaceStub(SetUpProfile_HNAPConnected.HN_ADDRESS).start();
		return openSetUp();
	}

	// Mobile data on, and the phone's hotspot configured for WPA2
	void mobileDataWithHotspot() {
		Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = "MyPhone";
		ap.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
		wifi.setWifiApConfiguration(ap);
	}

	// Picks a network and its key, then saves, answering the dialogs in turn
	static void save(SetUpProfile_HNAPConnected setup, int row, String key, int... answers) throws Exception {
		clickRow(setup, R.id.cli_wifi, row);
		((EditText) setup.findViewById(R.id.selected_wifipw)).setText(key);
		runWorker(setup, ((ViewGroup) setup.findViewById(R.id.selected_wifi_block)).getChildAt(3), answers);
	}

	// Presses button, whose worker thread waits on dialogs: answers each with the next of answers,
	// until the worker ends
	static void runWorker(SetUpProfile_HNAPConnected setup, View button, int... answers) throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		Thread worker = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				worker = thread;
		int next = 0;
		long end = System.currentTimeMillis() + 60000;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != answered && latest != setup.dialog && latest.isShowing() && next < answers.length) {
				latest.getButton(answers[next++]).performClick();
				answered = latest;
			}
			worker.join(50);
		}
		idle();
		assertFalse("worker still waits", worker.isAlive());
		assertEquals("dialogs answered", answers.length, next);
	}

	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// Titled after the joined interface, it scans; its set-up block while joined to it, else
	// the reconnect block
	@Test
	public void openShowsSetUpWhileJoined() {
		SetUpProfile_HNAPConnected setup = openSetUp();
		assertEquals("HN1-123456", setup.getTitle());
		// the scan started on open has listed the networks
		assertEquals(setup.getString(R.string.str_foundxwifi, 3), text(setup, R.id.tv_headertext));
		assertTrue(shown(setup, R.id.setupprofile_hnapconnected_block));
		assertFalse(shown(setup, R.id.reconnect_hnap_block));

		join("Home", NetworkInfo.State.CONNECTED);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertTrue(shown(setup, R.id.reconnect_hnap_block));
		assertFalse(shown(setup, R.id.setupprofile_hnapconnected_block));
		assertEquals(setup.getString(R.string.str_reconnecttohnap, "HN1-123456"), text(setup, R.id.reconnect_hnap_text));
	}

	// Other networks only, vanished ones dropped, the selected one clicked again
	@Test
	public void listHoldsOtherNetworks() {
		SetUpProfile_HNAPConnected setup = openSetUp();
		assertEquals(Arrays.asList("Home", "Cafe", "Shop"), rows(setup, R.id.cli_wifi));
		assertEquals(setup.getString(R.string.str_foundxwifi, 3), text(setup, R.id.tv_headertext));
		// at first the network joined before the interface is selected
		assertEquals("Home", text(setup, R.id.selected_wifi_ssid));

		clickRow(setup, R.id.cli_wifi, 1);
		Spinner security = (Spinner) setup.findViewById(R.id.selected_wifisec);
		security.setSelection(0);
		scanFinds("HN1-123456", "Home", "Cafe|[WPA2-PSK-CCMP][ESS]", "Bar");
		assertEquals(Arrays.asList("Home", "Cafe", "Bar"), rows(setup, R.id.cli_wifi));
		assertEquals(2, security.getSelectedItemPosition());

		scanFinds("Home");
		assertEquals(Arrays.asList("Home"), rows(setup, R.id.cli_wifi));
		assertFalse(shown(setup, R.id.selected_wifi_block));
	}

	// The security follows the scan, or the hotspot's configuration for the phone's own
	// hotspot, listed with mobile data on
	@Test
	public void selectSetsSecurity() {
		mobileDataWithHotspot();
		SetUpProfile_HNAPConnected setup = openSetUp();
		String hotspot = "MyPhone" + setup.getString(R.string.str_hsssid_mark);
		assertEquals(Arrays.asList("Home", "Cafe", "Shop", hotspot), rows(setup, R.id.cli_wifi));
		int[] security = { 0, 2, 1, 2 };
		for (int row = 3; row >= 0; row--) {
			clickRow(setup, R.id.cli_wifi, row);
			assertEquals(rows(setup, R.id.cli_wifi).get(row), text(setup, R.id.selected_wifi_ssid));
			assertEquals(security[row], ((Spinner) setup.findViewById(R.id.selected_wifisec)).getSelectedItemPosition());
		}
		WifiConfiguration wpa = wifi.getWifiApConfiguration();
		wpa.allowedKeyManagement.clear();
		wpa.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifi.setWifiApConfiguration(wpa);
		scanFinds(NEARBY);
		clickRow(setup, R.id.cli_wifi, 3);
		assertEquals(2, ((Spinner) setup.findViewById(R.id.selected_wifisec)).getSelectedItemPosition());
	}

	// An open network, the one joined before: written to slot 2 and selected; the phone goes
	// back to its known config; Back then opens Main in a cleared task
	@Test
	public void saveOpenNetworkThenBackOpensMain() throws Exception {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = wifi.addNetwork(home);
		SetUpProfile_HNAPConnected setup = withInterface();
		save(setup, 0, "", YES);
		assertEquals("Home", hn.ssid(2));
		assertEquals(0, hn.slots[1][46]);
		assertEquals(2, hn.currentSlot);
		assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertTrue(ShadowToast.showedToast(setup.getString(R.string.str_writingtoprofilex, 2, "Home")));

		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertTrue(shown(setup, R.id.wifiprofileadded_hnif_block));
		assertEquals(setup.getString(R.string.str_usevcdsmobile_forsetupssid, "Home", "Home"), text(setup, R.id.tv_headertext));
		setup.onBackPressed();
		Intent main = shadowOf(setup).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
	}

	// A WPA network gets its key in the slot and a new config with that key
	@Test
	public void saveWpaNetwork() throws Exception {
		SetUpProfile_HNAPConnected setup = withInterface();
		save(setup, 1, "secretpass", YES);
		assertEquals("Cafe", hn.ssid(2));
		assertEquals(2, hn.slots[1][46]);
		assertEquals("secretpass", new String(hn.slots[1], 62, 10));
		WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"Cafe\"", added.SSID);
		assertEquals("\"secretpass\"", added.preSharedKey);
	}

	// A WEP key of 10 hex digits is packed into 5 bytes
	@Test
	public void saveWepHexKey() throws Exception {
		SetUpProfile_HNAPConnected setup = withInterface();
		save(setup, 2, "0123456789", YES);
		assertEquals("Shop", hn.ssid(2));
		assertEquals(1, hn.slots[1][46]);
		assertArrayEquals(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0 }, Arrays.copyOfRange(hn.slots[1], 47, 53));
		assertEquals(5, hn.slots[1][61]);
		WifiConfiguration added = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("0123456789", added.wepKeys[0]);
	}

	// A missing key, a WEP key of a wrong length or not hex and a WPA key over 63 are refused,
	// and nothing is written
	@Test
	public void badKeysAreRefused() throws Exception {
		SetUpProfile_HNAPConnected setup = withInterface();
		save(setup, 1, "", YES);
		assertEquals(setup.getString(R.string.str_HexNetConfigMain_mustenterkey), latestDialogMessage());
		save(setup, 2, "1234567", YES);
		assertEquals(setup.getString(R.string.str_HexNetConfigMain_errkeylength), latestDialogMessage());
		char[] tooLong = new char[64];
		Arrays.fill(tooLong, 'k');
		save(setup, 1, new String(tooLong), YES);
		assertEquals(setup.getString(R.string.str_HexNetConfigMain_errkeylength), latestDialogMessage());
		save(setup, 2, "zzzzzzzzzz", YES);
		assertEquals(setup.getString(R.string.str_HexNetConfigMain_writefail), ShadowToast.getTextOfLatestToast());
		assertEquals("", hn.ssid(2));
		assertEquals(0, hn.currentSlot);
		assertFalse(setup.HN_IFProfileAdded);
	}

	// Slot 1 is kept; a saved SSID may be overwritten in its own slot without the warning;
	// else the slot of lowest (signed) priority, after the warning
	@Test
	public void slotChoice() throws Exception {
		SetUpProfile_HNAPConnected setup = withInterface();
		System.arraycopy("Cafe".getBytes(), 0, hn.slots[2], 0, 4);
		hn.priorities[0] = -100;
		hn.priorities[4] = (byte) 200;
		save(setup, 1, "secretpass", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, hn.currentSlot);
		assertEquals(2, hn.slots[2][46]);

		save(setup, 2, "12345", YES);
		assertEquals("Shop", hn.ssid(5));
		assertEquals(5, hn.currentSlot);
		assertEquals("", hn.ssid(1));
	}

	// With no interface answering nothing is written, and OK closes the progress dialog
	@Test
	public void noInterfaceWritesNothing() throws Exception {
		SetUpProfile_HNAPConnected setup = openSetUp();
		save(setup, 0, "", YES);
		assertEquals(setup.getString(R.string.str_hnprofile_checkfail) + "\n\n" + setup.getString(R.string.str_hnprofile_checkfail_andoird23LTEpb), latestDialogMessage());
		assertFalse(setup.dialog.isShowing());
		assertFalse(setup.HN_IFProfileAdded);
	}

	// Reads the 8 slots, a toast each
	@Test
	public void readProfiles() throws Exception {
		SetUpProfile_HNAPConnected setup = withInterface();
		System.arraycopy("Cafe".getBytes(), 0, hn.slots[2], 0, 4);
		runWorker(setup, setup.findViewById(R.id.bt_getprofile), DialogInterface.BUTTON_NEGATIVE);
		// an empty slot reads as 32 zero characters
		for (int slot = 1; slot <= 8; slot++)
			assertTrue(ShadowToast.showedToast(setup.getString(R.string.str_readingprofilex, slot, slot == 3 ? "Cafe" : new String(new byte[32]))));
		assertEquals(0, hn.currentSlot);
	}

	// The refresh menu scans again
	@Test
	public void refreshScansAgain() {
		SetUpProfile_HNAPConnected setup = openSetUp();
		int scans = CountingWifiManager.scans;
		shadowOf(setup).clickMenuItem(R.id.action_refresh);
		assertEquals(scans + 1, CountingWifiManager.scans);
		assertEquals(setup.getString(R.string.str_startingscan), text(setup, R.id.tv_headertext));
	}

	// Before a write Back and GoBack close the screen; Start opens VCDSmobile in a cleared
	// task
	@Test
	public void backClosesAndStartOpensVcdsMobile() {
		SetUpProfile_HNAPConnected setup = openSetUp();
		setup.GoBack(null);
		assertTrue(setup.isFinishing());
		((RelativeLayout) setup.findViewById(R.id.wifiprofileadded_hnif_block)).getChildAt(0).performClick();
		Intent vcds = shadowOf(setup).getNextStartedActivity();
		assertEquals(VCDSmobile.class.getName(), vcds.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, vcds.getFlags());
	}

	// The phone's hotspot is written; with Wi-Fi then off the hotspot texts show
	@Test
	public void saveHotspotThenWifiOff() throws Exception {
		mobileDataWithHotspot();
		SetUpProfile_HNAPConnected setup = withInterface();
		save(setup, 3, "secretpass", YES);
		assertEquals("MyPhone", hn.ssid(2));
		assertFalse(wifi.isWifiEnabled());

		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		String selected = rows(setup, R.id.cli_wifi).get(3);
		assertEquals(setup.getString(R.string.str_usevcdsmobile_forsetuphotspot_noton, selected, selected), text(setup, R.id.tv_headertext));
		assertTrue(shown(setup, R.id.wifiprofileadded_hnif_block));
		setup.HN_IFProfileAdded_HSStarted = true;
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertEquals(setup.getString(R.string.str_usevcdsmobile_forsetuphotspot_turnedon, selected, selected), text(setup, R.id.tv_headertext));
	}

	// Wi-Fi off before a write: go back
	@Test
	public void wifiOffBeforeWrite() {
		SetUpProfile_HNAPConnected setup = openSetUp();
		wifi.setWifiEnabled(false);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertEquals(setup.getString(R.string.str_wifidisabled) + setup.getString(R.string.str_goback), text(setup, R.id.tv_headertext));
		assertFalse(shown(setup, R.id.setupprofile_hnapconnected_block));
	}

	// VCDSmobile shows the interface's page
	@Test
	public void vcdsMobileOpensInterfacePage() {
		VCDSmobile vcds = Robolectric.buildActivity(VCDSmobile.class).setup().get();
		WebView web = (WebView) shadowOf(vcds).getContentView();
		assertEquals("http://127.0.0.1", shadowOf(web).getLastLoadedUrl());
	}

	// The frame: 0x04, its length, the payload, and a checksum that brings the XOR of all to 0
	@Test
	public void frameAndChecksum() {
		byte[] frame = new SetUpProfile_HNAPConnected().build_codeblock_channel_packet(new byte[] { 1, 0, 0, 0x13, 0, 1, 1, 3 });
		assertEquals(11, frame.length);
		assertEquals(0x04, frame[0]);
		assertEquals(11, frame[1]);
		byte xor = 0;
		for (byte b : frame)
			xor ^= b;
		assertEquals(0, xor);
	}
}
