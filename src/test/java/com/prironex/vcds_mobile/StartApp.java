package com.prironex.vcds_mobile;

import android.net.NetworkInfo;

import org.junit.Test;

// The README's start command, not one of the tests: Main opens the scan screen on a phone with
// Wi-Fi on and the location permission granted, one scan is delivered, and what the scan screen
// shows is printed
public class StartApp extends AppTestBase {
	@Test
	public void start() {
		join("HN1-123456", NetworkInfo.State.CONNECTED);
		Scan_HNAP scan = startApp();
		scanFinds("HN1-123456", "HN2-654321", "Home", "HN12-123456");
		System.out.println("Title:  " + scan.getTitle());
		System.out.println("Header: " + text(scan, R.id.tv_headertext));
		for (String row : rows(scan, R.id.cli_hnap))
			System.out.println("Row:    " + row);
	}
}
