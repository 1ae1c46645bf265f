/*
 * Forwards the launch to the scan screen and finishes itself, so Back from the scan screen does
 * not return here.
 */
package com.prironex.vcds_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Launcher: opens the scan screen
public class Main extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Scan_HNAP.class));
		finish();
	}
}
