package com.prironex.vcds_mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the interface's own web page
public class VCDSmobile extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		// Links open in this view, not in a browser
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl("http://" + SetUpProfile_HNAPConnected.HN_ADDRESS);
	}
}
