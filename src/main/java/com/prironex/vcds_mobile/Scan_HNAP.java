package com.prironex.vcds_mobile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists nearby networks whose SSID looks like HN<digit>-<6 digits>, marks the one currently joined
 * and connects to a selected one as an open network.
 */
public class Scan_HNAP extends AppCompatActivity {
	
	// GUI
	TextView uitv_headerText;
	ListView uilv_scanhnap_mainList;
	RelativeLayout uirl_selectedhnap_connected;
	Button uibt_selectedhnap_connect;
	TextView uitv_selectedhnap_mustmanualconnect;
	List<ScanResult> wifiList;
	String SelectedHNAP = null;
	
	// HNAP Connection
	public static String App_OriConnectSSID;
	/**
	 * Static, so these flags outlive this activity instance and are shared with other code.
	 */
	public static boolean App_UserPermissionPermDenied_Loc = false;	// For Location, registered to SCAN_HNAP only
	/**
	 * Reset to null at the start of every scan parse, so it can be null as well as "".
	 */
	public static String App_ConnectedHNAP = "";		// Currently connected HNAP SSID
	/**
	 * Worked out again at each scan result: the mobile-data rule of onCreate, or a current HNAP that
	 * is neither connected nor connecting.
	 */
	public static boolean App_RequireManualHNAPConnect = false;		// HNAP must be connected manually by the user
	public static boolean App_MobileDataEnabled = false;
	
	// Master Class for working with Wifi
	WifiManager mainWifi;
	ConnectivityManager connManager;
	NetworkInfo mWifi;
	WifiReceiver_HNAP receiverWifi;
	WifiInfo currentWifi;
	
	/**
	 * Set when the current HNAP is CONNECTING; cleared on every scan result, so at most one extra
	 * scan follows each state change.
	 */
	Boolean mainWifi_ReScanWhenStateChange = false;		// Rescan the list on the next STATE_CHANGE
	// End Master Class for working with Wifi
	// End HNAP Connection
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_hnap);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// GUI
		uitv_headerText = (TextView) findViewById(R.id.tv_headertext);
		uilv_scanhnap_mainList = (ListView) findViewById(R.id.cli_hnap);
		uibt_selectedhnap_connect = (Button) findViewById(R.id.bt_connectselectedhnap);
		uirl_selectedhnap_connected = (RelativeLayout) findViewById(R.id.blockrl_hnapconnected);
		uitv_selectedhnap_mustmanualconnect =(TextView) findViewById(R.id.tv_mustmanuallyconnecthnap);
		// End GUI
		
		App_MobileDataEnabled = (C_Permission.CelluarData_IsEnabled(this) && !C_Permission.IsAirplaneModeOn(this));
		// On API 23 and above, with mobile data on, joining the HNAP is left to the user.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if ((App_MobileDataEnabled))
				App_RequireManualHNAPConnect = true;
		}
		
		// HNAP Connection
		// Initializing WIFI
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		receiverWifi = new WifiReceiver_HNAP();
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// End Initializing WIFI
		
		ScanHNAP_Refresh_HNAPList();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// ListView MainList - show the matching buttons for the selected HNAP
		uilv_scanhnap_mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				// Assign SelectedHNAP the name of HNAP to Connect
				SelectedHNAP= (String)uilv_scanhnap_mainList.getItemAtPosition(position);
				// A connected row shows the connected block even when manual connect is required,
				// so this test must come before the manual-connect branch.
				if (SelectedHNAP.contains(getResources().getString(R.string.str_connected_mark)))	// Important to check this first
				{
					// The selected HNAP is already connected
					uibt_selectedhnap_connect.setVisibility(View.GONE);
					uirl_selectedhnap_connected.setVisibility(View.VISIBLE);
					uitv_selectedhnap_mustmanualconnect.setVisibility(View.GONE);
				}
				else if(App_RequireManualHNAPConnect)
				{
					// HNAP must be connected manually: hide the connect button and show the hint
					if (SelectedHNAP.contains(getResources().getString(R.string.str_mustmanualconnect_mark)))
						uibt_selectedhnap_connect.setVisibility(View.GONE);
					else
						uibt_selectedhnap_connect.setVisibility(View.GONE);
					uirl_selectedhnap_connected.setVisibility(View.GONE);
					uitv_selectedhnap_mustmanualconnect.setVisibility(View.VISIBLE);
				}
				else if (SelectedHNAP.contains(getResources().getString(R.string.str_connecting_mark)))
				{
					// The selected HNAP is still connecting
					uibt_selectedhnap_connect.setVisibility(View.GONE);
					uirl_selectedhnap_connected.setVisibility(View.GONE);
					uitv_selectedhnap_mustmanualconnect.setVisibility(View.GONE);
				}
				else
				{
					uibt_selectedhnap_connect.setVisibility(View.VISIBLE);
					uirl_selectedhnap_connected.setVisibility(View.GONE);
					uitv_selectedhnap_mustmanualconnect.setVisibility(View.GONE);
				}
			}
		});
	}
	
	// MENU OPTIONS
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean returnVal = true;
		switch (item.getItemId()) {
			case R.id.action_refresh:
				ScanHNAP_Refresh_HNAPList();
				break;
			default:
				returnVal= super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume.
		unregisterReceiver(receiverWifi);
	}
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ScanHNAP_Refresh_HNAPList();
	}
	
	// Permission Checker callback
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only request code 1 is handled; on a grant the scan is restarted so the results can
			// be read.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0 || permissions.length == 0)
					return;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED){ 
					Toast.makeText(this, String.format(getResources().getString(R.string.str_permissiongranted), permissions[0]), Toast.LENGTH_SHORT).show();
					ScanHNAP_Refresh_HNAPList();
				}
				else
				{
	                // False after a denial means the user chose "Never ask again"; the flag then
	                // adds the settings hint to the header on later scans.
	                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
	                    // User chose Never ask again; only a warning can be shown
	                	App_UserPermissionPermDenied_Loc = true;
	                    Toast.makeText(this, String.format(getResources().getString(R.string.str_permissiondenied_neveraskagain), permissions[0]), Toast.LENGTH_SHORT).show();
	                }
					else
					{
		                Toast.makeText(this, String.format(getResources().getString(R.string.str_permissiondenied), permissions[0]), Toast.LENGTH_SHORT).show();
					}
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	// END Permission Checker callback
	
	public void ConnectedHNAP_NextSetUpProfile(View v) {	// After HNAP connect
		Intent setupprofile = new Intent(this, SetUpProfile_HNAPConnected.class);
		setupprofile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setupprofile);
	}
	
	public void Launch_VCDSMobileStart(View v) {
		Intent vcdsmobile_start = new Intent(this, VCDSmobile.class);
		// Clears the task, so Back does not return to this screen.
		vcdsmobile_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(vcdsmobile_start);
	}
	
	// [Function]: Execute when press CONNECT
	public void SelectedHNAP_Connect(View v) {
		// SelectedHNAP is null until a row is clicked; an already connected row needs no action.
		if (SelectedHNAP == null || SelectedHNAP.contains(getResources().getString(R.string.str_connected_mark)))
		{
			//NOTHING TO CONNECT			
		}
		else
		{
			// GUI
			// Change the text and refresh List
			ScanHNAP_Formats_BeforeRefreshWifiList();
			uitv_headerText.setText(String.format(getResources().getString(R.string.str_connectiontox), SelectedHNAP));
			// End GUI

			int netId = -1;
			// Check if the SSID is already in the known list, just get the NetworkID
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				List<WifiConfiguration> configuredWifiList = mainWifi.getConfiguredNetworks();
				for( WifiConfiguration wifiConfig : configuredWifiList )
				{
					// Known HNAP
					if (wifiConfig.SSID.replace("\"", "").equals(SelectedHNAP))
					{
						// If several configurations match, the last one wins.
						netId = wifiConfig.networkId;
					}
					// Originally connected network
					else if (wifiConfig.SSID.replace("\"", "").equals(App_OriConnectSSID))
					{
						// Disable it so that it does not take over from the HNAP
						mainWifi.disableNetwork(wifiConfig.networkId);
						// Disabling the originally joined network keeps the system from switching
						// back to it.
						Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.str_disablingx_forhnap), App_OriConnectSSID), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Not known yet: add it as an open network
			if (netId == -1)
			{
				WifiConfiguration wc = new WifiConfiguration();
				// Text SSIDs must be wrapped in double quotes in a WifiConfiguration.
				wc.SSID = "\"".concat(SelectedHNAP).concat("\"");
				// No key management: open network, no password.
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wc.status = WifiConfiguration.Status.ENABLED;
				netId = mainWifi.addNetwork(wc);
			}
			if (netId != -1)
			{
				// Disconnect first, then enable with disableOthers=true so only the HNAP is a
				// candidate, then reconnect to it.
				mainWifi.disconnect();
				mainWifi.enableNetwork(netId, true);
				mainWifi.reconnect();

				Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.str_connectiontox), SelectedHNAP), Toast.LENGTH_SHORT).show();
			}
		}
	} // End Execute when press CONNECT
	
	// ScanHNAP function
	// [Function]: ScanHNAP_Refresh_HNAPList
	public void ScanHNAP_Refresh_HNAPList() {
		// The list is filled later, when SCAN_RESULTS_AVAILABLE_ACTION arrives in
		// WifiReceiver_HNAP.
		ScanHNAP_Formats_BeforeRefreshWifiList();
		mainWifi.startScan();
		uitv_headerText.setText(getResources().getString(R.string.str_startingscan));
	} //End ScanHNAP function ScanHNAP_Refresh_HNAPList
	
	// [Function]: ScanHNAP_Formats_BeforeRefreshWifiList
	public void ScanHNAP_Formats_BeforeRefreshWifiList() {
		uibt_selectedhnap_connect.setVisibility(View.GONE);
		uirl_selectedhnap_connected.setVisibility(View.GONE);	
		// Emptying the list prevents clicks on stale rows while the scan runs.
		uilv_scanhnap_mainList.setAdapter(null);
		uitv_selectedhnap_mustmanualconnect.setVisibility(View.GONE);
	} //End ScanHNAP function ScanHNAP_Formats_BeforeRefreshWifiList
	
	class WifiReceiver_HNAP extends BroadcastReceiver {
		/**
		 * If Wifi is off, try to enable it; otherwise rescan only when a CONNECTING HNAP was seen.
		 */
		private void OnReceive_WORefreshWifiList(){
			// For any case, check WIFI again
			if (!mainWifi.isWifiEnabled())
			{
				ScanHNAP_Formats_BeforeRefreshWifiList();
				uitv_headerText.setText(getResources().getString(R.string.str_wifidisabled));
				C_WifiManager_Functions.mainWifi_Enabling(Scan_HNAP.this, mainWifi);
			}
			else
			{
				if (mainWifi_ReScanWhenStateChange)
				{
					mainWifi.startScan();
				}
			}
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			// for STATE CHANGE also
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				OnReceive_WORefreshWifiList();
			}
			else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				// Cleared before parsing; set again below if the current HNAP is still connecting.
				mainWifi_ReScanWhenStateChange= false;
				// Back to the mobile-data rule of onCreate; set again below if the current HNAP is
				// neither connected nor connecting.
				App_RequireManualHNAPConnect = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App_MobileDataEnabled);
				ScanHNAP_Formats_BeforeRefreshWifiList();
				OnReceive_WORefreshWifiList();

				if (mainWifi.isWifiEnabled()){
					// Nonzero means the location permission is missing, and the scan results are
					// not read.
					if (0 != C_Permission.CheckSDK23Permission(Scan_HNAP.this, Manifest.permission.ACCESS_COARSE_LOCATION, getResources().getString(R.string.str_needlocpermissionforscanresults), App_UserPermissionPermDenied_Loc))
					{
						if (!App_UserPermissionPermDenied_Loc)
							uitv_headerText.setText(getResources().getString(R.string.str_needlocpermissionforscanresults));
						else
							uitv_headerText.setText(getResources().getString(R.string.str_needlocpermissionforscanresults) + "\n\n" + String.format(getResources().getString(R.string.str_permissiondenied_neveraskagain), Manifest.permission.ACCESS_COARSE_LOCATION) + "\n" + getResources().getString(R.string.str_permissiondenied_changeinsetting));
					}
					else if (!C_Permission.CheckSDK23_LocService(Scan_HNAP.this))
					{
						uitv_headerText.setText(getResources().getString(R.string.str_needlocserviceforscanresults));
					}
					else
					{
						// Scan results are parsed here, since they need the location permission

						wifiList = mainWifi.getScanResults();
						currentWifi = mainWifi.getConnectionInfo();
						String currentWifi_SSID = null;
						// On API 23 and above mWifi is only updated when the active network is
						// Wifi; otherwise it keeps its previous value or null.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
							if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
							{
								mWifi = activeNetwork;
							}
						}
						else
						{
							mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						}
						if (currentWifi != null)
						{
							// getSSID returns the name in quotes; they are stripped to match scan
							// SSIDs.
							currentWifi_SSID = currentWifi.getSSID().replace("\"", "");
						}
						App_ConnectedHNAP = null;	// Set it to null first then add it later
						// Remembers only the first SSID seen, so a later HNAP connect can disable
						// that network.
						if (App_OriConnectSSID == null && currentWifi != null)
							App_OriConnectSSID = currentWifi_SSID;

						// Keep the (1-based) position of the current HNAP, to select it afterwards
						int currentWifi_i = 0;
						List<String> filtered_HNAP  = new ArrayList<String>();
						for (int i = 0; i < wifiList.size(); i++)
						{
							// matches() checks the whole SSID: "HN1-123456" matches, "HN12-123456"
							// and "HN1-1234567" do not. Duplicate SSIDs from several access points
							// each get their own row.
							if (wifiList.get(i).SSID.matches("HN\\d-\\d{6}"))	
							{
								// If there is a current SSID and this HNAP is it
								if (null != currentWifi_SSID)
								{
									// The compare ignores case, while the rows are built from the
									// scan SSID as given.
									if (currentWifi_SSID.equalsIgnoreCase(wifiList.get(i).SSID))
									{
										if (mWifi != null)
										{
											if (mWifi.getState() == NetworkInfo.State.CONNECTED)
											{
												filtered_HNAP.add(wifiList.get(i).SSID + getResources().getString(R.string.str_connected_mark));
												App_ConnectedHNAP = currentWifi_SSID;
											}
											else if (mWifi.getState() == NetworkInfo.State.CONNECTING)
											{
												// Rescan when the state changes again
												filtered_HNAP.add(wifiList.get(i).SSID + getResources().getString(R.string.str_connecting_mark));
												mainWifi_ReScanWhenStateChange = true;
											}
											else
											{
												filtered_HNAP.add(wifiList.get(i).SSID + getResources().getString(R.string.str_mustmanualconnect_mark));
												App_RequireManualHNAPConnect = true;
											}
										}
										else
										{
											filtered_HNAP.add(wifiList.get(i).SSID + getResources().getString(R.string.str_mustmanualconnect_mark));
											App_RequireManualHNAPConnect = true;
										}
										// 1-based, so 0 means the current network is not in the
										// list. Example: current HNAP is the third row, value 3,
										// row 2 is clicked.
										currentWifi_i = filtered_HNAP.size();
									}
									else
										filtered_HNAP.add(wifiList.get(i).SSID);
								}
								else
									filtered_HNAP.add(wifiList.get(i).SSID);
							}
						}
						// Also reached when every scan result was filtered out.
						if (filtered_HNAP.size() == 0)
							uitv_headerText.setText(getResources().getString(R.string.str_emptyhnap));
						else
						{				
							uitv_headerText.setText(String.format(getResources().getString(R.string.str_foundxhnap), filtered_HNAP.size()));
							uilv_scanhnap_mainList.setAdapter(new ArrayAdapter<String>(getApplicationContext(),R.layout.custom_listview_textview, filtered_HNAP));
							if(App_RequireManualHNAPConnect)
							{
								uitv_selectedhnap_mustmanualconnect.setVisibility(View.VISIBLE);
							}
						}		
						// The synthetic click runs onItemClick, which shows the connected,
						// connecting or manual-connect controls for the current HNAP.
						if (currentWifi_i >0)
							uilv_scanhnap_mainList.performItemClick(uilv_scanhnap_mainList.getAdapter().getView(currentWifi_i-1, null, null), currentWifi_i-1, uilv_scanhnap_mainList.getAdapter().getItemId(currentWifi_i-1));	// Item started from 1...
					}
				}
			}
		}// end on Receive
		
	} // Wifi receiver CLASS
	
}
