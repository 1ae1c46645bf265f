/*
 * Runs the screen shown while the phone is joined to the interface's own Wi-Fi network, the one
 * whose SSID is the activity title. A broadcast receiver turns Wi-Fi scan results into a list of
 * nearby networks, plus the phone's hotspot when mobile data is on. The user picks an entry, sets
 * its security and key, and saves. A worker thread then reads the interface's eight profiles over
 * UDP, picks a slot (blocking on dialogs through CountDownLatch), writes the network into that
 * slot and makes it current. Finally it moves the phone to that network or starts the hotspot, and
 * the field overview carries each profile between the UDP helpers.
 */
package com.prironex.vcds_mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The UI thread only builds views and dialogs; the interface commands run on worker threads, which
 * block on the UI thread's dialogs until the user answers.
 */
public class SetUpProfile_HNAPConnected extends AppCompatActivity {
	//UI
	TextView ui_headerText;
	ListView ui_scanwifi_mainList;
	
	RelativeLayout ui_setupwifi_hnap_block;

	
	RelativeLayout ui_selected_wifiblock;
	TextView ui_selected_wifissid;
	Spinner ui_selected_wifisec;
	EditText ui_selected_wifipw;

	RelativeLayout ui_reconnect_hnap_block;
	TextView ui_reconnect_hnap_text;
	RelativeLayout ui_wifiprofileadded_hnif_block;

	
	
	//Network and Wifi Info
	WifiManager mainWifi;
	/**
	 * Registered in onCreate and onResume and unregistered in onPause, so list and block updates
	 * only arrive while the screen is in the foreground.
	 */
	WifiReceiver_NonHNAP receiverWifi;
	List<ScanResult> wifiList;
	/**
	 * Parallel to filtered_HNAP: index i in both lists is the same network, and the hotspot entry
	 * alone sits past the end of this list.
	 */
	List<ScanResult> wifiList_Filtered = new ArrayList<ScanResult>();
	/**
	 * Backs the list adapter, so its order is the on-screen order; wifiList_Filtered_SelectedI
	 * indexes into it.
	 */
	List<String> filtered_HNAP = new ArrayList<String>();

	//Scan Results
	WifiInfo currentWifi;
	String wifiList_SelectedSSID;
	/**
	 * Stays -1 until an entry is clicked, which keeps HN_SetUpSelectedWifi_2 from doing anything
	 * with no selection.
	 */
	int wifiList_Filtered_SelectedI = -1;
	/**
	 * Refreshed from the hotspot control on each scan while mobile data is on; the click handler
	 * reads its key management to preset the security spinner.
	 */
	WifiConfiguration WifiAPConfiguration = null;
	
	//Hotspot 
	Boolean HN_IFProfileAdded = false;
	/**
	 * Set when the saved profile is the hotspot entry, so the receiver shows the hotspot message
	 * once Wi-Fi goes off.
	 */
	Boolean HN_IFProfileAdded_IsHS = false;
	/**
	 * Result of setWifiApEnabled; picks which of the two hotspot messages the receiver shows.
	 */
	Boolean HN_IFProfileAdded_HSStarted = false;
	//Dialog
	ProgressDialog dialog;
	
	//InterFace
	int CMD_GET_WIFI_PROFILE = 0x013;
	int CMD_SET_WIFI_PROFILE = 0x014;
	int MAX_PACKET_SIZE = 2000;
	/**
	 * Shared work record: get_profile_info overwrites it with each profile read, and
	 * HN_SetUpSelectedWifi_2 rebuilds it before set_wifi_profile reads it, so the rebuild must
	 * come after get_available_profile.
	 */
	CS_OverviewInfo overview;
    int CMD_GET_CURRENT_WIFI_PROFILE = 0x015;
    int CMD_SET_CURRENT_WIFI_PROFILE = 0x016;
    int CMD_CHANGE_PROFILE_PRIORITY = 0x022;
	// The interface's address: the system property hn.address, else the interface's own
	static final String HN_ADDRESS = System.getProperty("hn.address", "192.168.0.1");

	/**
	 * Created lazily by s_send, reused for receives in get_profile_info, and closed in onDestroy;
	 * s_send reopens it if closed.
	 */
	DatagramSocket s=null;
	/**
	 * Filled by get_available_profile with one entry per profile read, then reordered so index 0
	 * stays profile 1.
	 */
	ArrayList<CS_OverviewInfo> infos = new ArrayList<CS_OverviewInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title set below is later compared with the connected SSID to tell whether the phone
		// is still on the interface.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connected_hnap_setupif);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		// The receiver's SSID checks compare the connected network against getTitle(), so this
		// title must be the interface's SSID.
		setTitle(Scan_HNAP.App_ConnectedHNAP.toString());
		//Init Msg
		wifiList_SelectedSSID = Scan_HNAP.App_OriConnectSSID;
		
		//UI
		ui_setupwifi_hnap_block = (RelativeLayout) findViewById(R.id.setupprofile_hnapconnected_block);
		ui_headerText = (TextView) findViewById(R.id.tv_headertext);
		ui_scanwifi_mainList = (ListView) findViewById(R.id.cli_wifi);
		//STEP2
		ui_selected_wifiblock = (RelativeLayout) findViewById(R.id.selected_wifi_block);
		ui_selected_wifissid = (TextView) findViewById(R.id.selected_wifi_ssid);
		ui_selected_wifisec = (Spinner) findViewById(R.id.selected_wifisec);
		ui_selected_wifipw = (EditText) findViewById(R.id.selected_wifipw);
		//Step 3
		ui_reconnect_hnap_block = (RelativeLayout) findViewById(R.id.reconnect_hnap_block);
		ui_reconnect_hnap_text = (TextView) findViewById(R.id.reconnect_hnap_text);
		// The selection starts as the network the phone used before joining the interface, so the
		// first scan that lists it auto-selects it through performItemClick.
		ui_reconnect_hnap_text.setText(String.format(getResources().getString(R.string.str_reconnecttohnap),Scan_HNAP.App_ConnectedHNAP.toString()));
		ui_wifiprofileadded_hnif_block = (RelativeLayout) findViewById(R.id.wifiprofileadded_hnif_block);
		
		//Wifi ,refresh wifi list
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
        receiverWifi = new WifiReceiver_NonHNAP();
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));//for network on off
        // Only starts a scan; the list itself is built when SCAN_RESULTS_AVAILABLE_ACTION reaches
        // receiverWifi.
        WifiManager_RefreshNonHNList();
        
		//MenuBar
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		
		// Fills the step-2 block for the clicked entry; the receiver also triggers it through
		// performItemClick to restore a selection after the list is rebuilt.
		ui_scanwifi_mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				view.setSelected(true);
				// The adapter holds the strings of filtered_HNAP, so the item is the SSID as
				// listed, hotspot mark included.
				wifiList_SelectedSSID =(String) ui_scanwifi_mainList.getItemAtPosition(position);
				wifiList_Filtered_SelectedI = position;
				ui_selected_wifiblock.setVisibility(View.VISIBLE);
				
				ui_selected_wifissid.setText(wifiList_SelectedSSID);
				
				// The hotspot entry's position equals wifiList_Filtered.size(), so it has no
				// ScanResult and skips this preset.
				if (position < wifiList_Filtered.size()){
					ScanResult SelectedWifi = wifiList_Filtered.get(position);
					// wifi cap 
					if (SelectedWifi.capabilities.contains("[WEP]")){
						// Spinner positions 0, 1 and 2 are the enc_type values 0 (none), 1 (WEP)
						// and 2 (WPA) that HN_SetUpSelectedWifi_2 reads back; for example,
						// capabilities "[WPA2-PSK-CCMP]" contain "[WPA" and select 2.
						ui_selected_wifisec.setSelection(1);
					}else if (SelectedWifi.capabilities.contains("[WPA")){
						ui_selected_wifisec.setSelection(2);
					}else {
						ui_selected_wifisec.setSelection(0);
					}
				}
				
				//==========Case: HotSpot All Ver==========
				if (wifiList_SelectedSSID.contains(getResources().getString(R.string.str_hsssid_mark))){
					//set AP Sec from the hotspot configuration
					if(WifiAPConfiguration != null){
						// allowedKeyManagement is a BitSet, so toString gives the set bit indexes
						// in braces and the check looks for those indexes in that text.
						if(WifiAPConfiguration.allowedKeyManagement.toString().contains("4")){ //WPA2
							ui_selected_wifisec.setSelection(2);
						}else if(WifiAPConfiguration.allowedKeyManagement.toString().contains("1")){ //WPA
							ui_selected_wifisec.setSelection(2);
						}
					}
					//returns true if the write-settings permission is granted
					if (C_Permission.CheckSDK23_WriteSetting(SetUpProfile_HNAPConnected.this, getResources().getString(R.string.str_needwritepermission_turnonhs))){
					}
				}
			}
		});
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
            	this.WifiManager_RefreshNonHNList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Scan and network events stop here; onResume registers the receiver again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiverWifi);
	}
	
	/**
	 * Closes the UDP socket that s_send opened, if any send happened.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (s != null)
			s.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));//for network on off
	}
	
    //Button handlers
    public void ConnectedHNAP_SaveProfile(View view) {
    	// Runs from the save button; the work goes to a worker thread because it blocks on dialogs
    	// and network replies.
    	HN_SetUpSelectedWifi();
	}
	
    /**
     * Once a profile is written, back goes to Main with the task cleared instead of returning to
     * the earlier setup screens.
     */
    @Override
    public void onBackPressed() {
    	if(HN_IFProfileAdded){
    		//-- step 3 , set connection to Main screen
			Intent myIntent = new Intent(this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
    	}
    	else{
        	this.finish();
    	}
    }
    
	/**
	 * Button twin of onBackPressed with the same two outcomes.
	 */
	public void GoBack(View view) {
		if(HN_IFProfileAdded){
    		//-- step3, go back to main
			Intent myIntent = new Intent(this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
    	}
    	else{
        	this.finish();
    	}
	}

	/**
	 * Starts VCDSmobile as the only activity in a fresh task.
	 */
	public void Launch_VCDSMobileStart(View view){
		Intent myIntent = new Intent(this, VCDSmobile.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}
	/**
	 * Reads and sorts the profiles without an SSID, so the duplicate check is skipped but the slot
	 * dialogs can still appear; it runs off the UI thread because those dialogs block until
	 * answered.
	 */
	public void HN_GetProfile(View view) {
		new Thread(new Runnable() {
			public void run() {
				get_available_profile("");
			}
		}).start();
	}

	/**
	 * The progress dialog shown here is dismissed by HN_SetUpSelectedWifi_2 on every path.
	 */
	public void HN_SetUpSelectedWifi(){
		//========================================================
		dialog = ProgressDialog.show(SetUpProfile_HNAPConnected.this, "", getResources().getString(R.string.str_checkinghnprofile), true);
		
		// get_available_profile blocks on CountDownLatch until dialogs on the UI thread are
		// answered, so running it on the UI thread would hang the screen.
		new Thread(new Runnable() {
			public void run() {
				HN_SetUpSelectedWifi_2();
			}
		}).start();
	}
	
	public void HN_SetUpSelectedWifi_2() {
		// Uses >= rather than > so the hotspot entry, whose index equals wifiList_Filtered.size(),
		// also passes; with no selection the index is -1 and only the dismiss at the end runs.
		if (wifiList_Filtered_SelectedI >= 0 &&  wifiList_Filtered.size() >= wifiList_Filtered_SelectedI){
			// The shown text is used instead of the list string, so the hotspot mark is removed
			// below before the SSID goes to the interface.
			String SSID = ui_selected_wifissid.getText().toString();
			//if the hotspot entry is selected, strip the hotspot mark from the SSID
			if (SSID.contains(getResources().getString(R.string.str_hsssid_mark))){
				SSID = SSID.replace(getResources().getString(R.string.str_hsssid_mark), "");
				C_Permission.CheckSDK23_WriteSetting(SetUpProfile_HNAPConnected.this, getResources().getString(R.string.str_needwritepermission_turnonhs));
			}
			
			//get available profile ,  will return 0 if no available
			int profile = get_available_profile(SSID);
			// The progress dialog closes before the result toasts and the key checks show.
			if(dialog != null)dialog.dismiss();
			
			// Zero means no slot was chosen: the read failed or the user chose Cancel or No, and
			// nothing is written.
			if (profile > 0){
				//tell the user which profile is written
					C_Permission.thisActivity_UIThread_makeToast(SetUpProfile_HNAPConnected.this,String.format(getResources().getString(R.string.str_writingtoprofilex),profile,SSID));
				// Spinner position doubles as the interface's encrypt_type: 0 none, 1 WEP, 2 WPA.
				int enc_type = ui_selected_wifisec.getSelectedItemPosition();
				String password = ui_selected_wifipw.getText().toString();
		
				// Rebuilt here because get_available_profile left the last profile it read in this
				// field.
				overview = new CS_OverviewInfo();
				overview.ssid = SSID;
				
				//use local enc_type to new definition over the original definition
				overview.encrypt_type = (byte)enc_type;
	
				// Every written profile gets the hostname "hexnet", ip_mode 1, mode 0, WEP index 0
				// and all-zero IP, netmask and gateway fields.
				overview.hostname = "hexnet".getBytes();
				overview.ip_mode = 1;
				overview.mode = 0;
				overview.wep_index = 0;
				overview.ip_address = new byte[4];
				overview.nm_address = new byte[4];
				overview.gw_address = new byte[4];
		
				// With no security selected the key is not set here, and the checks below only
				// look at the key when enc_type is nonzero.
				if(enc_type != 0 && password!= null && password.length()>0){
					overview.key = password.getBytes();
					
					// A 5 or 13 character WEP key is treated as a passphrase; other lengths (10 or
					// 26) are hex digits that set_wifi_profile packs two per byte.
					if (enc_type == 1 && (overview.key.length == 5 || overview.key.length == 13))
						overview.passphrase = true;
					else
						overview.passphrase = false;
				}
		
				// A WEP or WPA choice with an empty key only shows this alert; the thread then
				// falls through to the end and no profile is written.
				if(enc_type != 0 && (overview.key == null || overview.key.length == 0)){
					SetUpProfile_HNAPConnected.this.runOnUiThread(new Runnable(){
				        public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SetUpProfile_HNAPConnected.this);
							builder.setMessage(getResources().getString(R.string.str_HexNetConfigMain_mustenterkey))
							       .setCancelable(false)
							       .setTitle(getResources().getString(R.string.str_HexNetConfigMain_error))
							       .setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
				        }
				    });
				}
		
				else if((enc_type == 1 && ((overview.key.length != 5) 
											&& (overview.key.length != 13) 
											&& (overview.key.length != 10) 
											&& (overview.key.length != 26))) 
						|| (enc_type == 2 && overview.key.length > 63)){
					
					// Reached for WEP keys that are not 5, 10, 13 or 26 characters long, or WPA
					// keys over 63 characters; for example, a 12-character WEP key stops here.
					SetUpProfile_HNAPConnected.this.runOnUiThread(new Runnable(){
				        public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SetUpProfile_HNAPConnected.this);
							builder.setMessage(getResources().getString(R.string.str_HexNetConfigMain_errkeylength))
							       .setCancelable(false)
							       .setTitle(getResources().getString(R.string.str_HexNetConfigMain_error))
							       .setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
				        }
				    });
				}
				else {
					//================================================
					this.runOnUiThread(new Runnable(){
					        public void run() {
					        	//A small popup
					        	Toast.makeText(SetUpProfile_HNAPConnected.this, String.format(getResources().getString(R.string.str_savingxtohnprofile),overview.ssid, profile), Toast.LENGTH_SHORT).show();
					        }
					});
					//write the profile to the interface; on failure nothing more is done
					if (set_wifi_profile(profile) == false){
						// Reported through the UI-thread toast helper because this code runs on
						// the worker thread.
						C_Permission.thisActivity_UIThread_makeToast(SetUpProfile_HNAPConnected.this, getResources().getString(R.string.str_HexNetConfigMain_writefail));
						return;
					}
					//================================================
					this.runOnUiThread(new Runnable(){
					        public void run() {
					        	//A small popup
					        	Toast.makeText(SetUpProfile_HNAPConnected.this, String.format(getResources().getString(R.string.str_changinghntoifprofile),profile, overview.ssid), Toast.LENGTH_SHORT).show();
					        }
					});
					// Sent twice in a row; no reply is awaited for either send.
					set_cur_profile(profile);
					set_cur_profile(profile);
					//================================================
					this.runOnUiThread(new Runnable(){
					        public void run() {
					        	Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.str_connectiontox),overview.ssid), Toast.LENGTH_SHORT).show();
					        }
					});
					
					// From here on the receiver shows the profile-added block instead of the setup
					// block, and back or GoBack returns to Main.
					HN_IFProfileAdded = true;
					
					//add Profile to wifimanager
					
					if(Scan_HNAP.App_OriConnectSSID.equals(SSID)){
						//Old Wifi
						List<WifiConfiguration> networks = mainWifi
					             .getConfiguredNetworks();
					    // Reconnects through the configuration the phone already has for its
					    // original network; names are compared with the surrounding quotes
					    // removed.
					    Iterator<WifiConfiguration> iterator = networks.iterator();
					    while (iterator.hasNext()) {
					    	WifiConfiguration wc = iterator.next();
					        if(wc.SSID.replace("\"","").equals(SSID)){
					        	mainWifi.disconnect();//enhance
					        	mainWifi.enableNetwork(wc.networkId,true);
					            mainWifi.reconnect();
					        }
					    }
					}else if (ui_selected_wifissid.getText().toString().contains(getResources().getString(R.string.str_hsssid_mark))){
						//Hotspot config
						HN_IFProfileAdded_IsHS = true;
						// The hotspot is started only if it is off and write-settings permission
						// is granted; Wi-Fi is turned off first.
						C_WifiApControl apControl = C_WifiApControl.getApControl(mainWifi);
						
						if (apControl != null && apControl.isWifiApEnabled() == false ){
							if (C_Permission.CheckSDK23_WriteSetting(SetUpProfile_HNAPConnected.this, getResources().getString(R.string.str_needwritepermission_turnonhs))){
								this.runOnUiThread(new Runnable(){
									public void run() {
										Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.str_enablehotspot),overview.ssid), Toast.LENGTH_SHORT).show();
									}
								});
								// Wi-Fi goes off first; the resulting network event makes the
								// receiver show the hotspot message.
								mainWifi.setWifiEnabled(false);
								HN_IFProfileAdded_HSStarted = apControl.setWifiApEnabled(apControl.getWifiApConfiguration(), true);
								
							}
							
						}
						
					}else{
						// Any other network gets a new configuration built from the key the user
						// entered, and the phone switches to it.
						WifiConfiguration wc = new WifiConfiguration();
						// WifiConfiguration expects a plain SSID in double quotes.
						wc.SSID =  "\"".concat(SSID).concat("\"");
				
						//enc_type -> Auth Algorithms / Protocols / Key Management / Pairwise Ciphers / other ..
						//enc_type == 0 || 1 || 2
						if(enc_type == 0)
				        	wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				        else if (enc_type  == 1){
				        	// As WifiConfiguration reads them, hex WEP keys go in unquoted and any
				        	// other key, a 5 or 13 character passphrase included, in quotes.
				        	if(overview.passphrase == false && password.matches("^[0-9A-Fa-f]+$")){
				        		// A hex-only WEP key that is not a 5 or 13 character passphrase is
				        		// stored unquoted; for example, "0A1B2C3D4E" goes in as typed.
				        		wc.wepKeys[0] = password;
				        	}else {
				        		// Passphrases, and keys with any non-hex character, are stored in
				        		// quotes.
				        		wc.wepKeys[0] = "\"" +password+"\"";
				        	}
				            wc.wepTxKeyIndex = 0;
				            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				        }else if (enc_type == 2){
				        	// a WPA passphrase (at most 63 characters) goes in quotes
				        	wc.preSharedKey = "\"" + password + "\"";
				        }
				        // These protocol, auth and cipher bits are set for every security type,
				        // open networks included.
				        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				        wc.status = WifiConfiguration.Status.ENABLED;
				        // addNetwork returns the id that enableNetwork needs, and enableNetwork
				        // with true leaves the other saved networks disabled.
				        int netId = mainWifi.addNetwork(wc);
				        mainWifi.disconnect();//enhance
				        mainWifi.enableNetwork(netId,true);
				        mainWifi.reconnect();
					}
				}//end outter if
			}//end profile
		}//end 
		// Also dismisses the dialog when the selection guard fails and the main block never ran.
		if(dialog != null)dialog.dismiss();
	}
	
	/**
	 * Hides the setup block until the next scan result lets the receiver decide which block to
	 * show.
	 */
	public void WifiManager_RefreshNonHNList() {
		mainWifi.startScan();
		ui_headerText.setText(getResources().getString(R.string.str_startingscan));
		ui_setupwifi_hnap_block.setVisibility(View.GONE);
	}
	
	//For Formats Before Refresh wifi List
	public void SetUpProfile_Formats_BeforeRefreshWifiList(){
		// Hides every step block and clears the list, leaving an empty screen until the receiver
		// rebuilds it.
		ui_reconnect_hnap_block.setVisibility(View.GONE);
		
		//UI 
		ui_setupwifi_hnap_block.setVisibility(View.GONE);
		ui_selected_wifiblock.setVisibility(View.GONE);
		ui_scanwifi_mainList.setAdapter(null);

	}
	
	// get available profile function
	// returns 0 if no profile is available
	public int get_available_profile(String SSID) {
		// The loop reads the interface's profiles 1 to 8, so infos normally ends with eight
		// entries and index 0 is profile 1.
		int i;

		// Cleared so repeated calls don't add a second set of entries.
		infos.clear();
		for(i=1; i<=8; i++){
			try {
				// Each read waits for the receive timeout set in s_send (2000 ms), so reading all
				// eight takes at least about 16 seconds.
				CS_OverviewInfo info = get_profile_info(i);
				infos.add(info);
				C_Permission.thisActivity_UIThread_makeToast(SetUpProfile_HNAPConnected.this, String.format(getResources().getString(R.string.str_readingprofilex),i,info.ssid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		//keep profile 1 in first , the rest sorting
		CS_OverviewInfo info = infos.remove(0);
		// Reversing the comparator's order puts the entry used as the target slot at the end;
		// profile 1 is set aside first so it never takes part in the sort or in the later
		// searches, which start at index 1.
		Collections.sort(infos, new CS_PriorityComparator());
		Collections.reverse(infos);
		infos.add(0, info);
		
		// lowest is the entry object inside infos; its profile_num is changed by the dialogs below
		// and becomes the return value.
		final CS_OverviewInfo lowest = infos.get(infos.size() - 1);
		// profile_num is only set when a profile reply arrives, so zero here means the interface
		// did not answer; the user is told and the method returns 0.
		if(lowest.profile_num == 0){
			// The worker thread waits on this latch until the user presses OK in the dialog built
			// on the UI thread.
			final CountDownLatch latch1 = new CountDownLatch(1);
			SetUpProfile_HNAPConnected.this.runOnUiThread(new Runnable(){
		        public void run() {
		        	String Msg = getResources().getString(R.string.str_hnprofile_checkfail);
		        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		        		Msg = Msg + "\n\n" + getResources().getString(R.string.str_hnprofile_checkfail_andoird23LTEpb);
		        	}
		        	C_Permission.showMessageOKCancel(SetUpProfile_HNAPConnected.this,Msg,
					        new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					            	latch1.countDown();
					            }
					        });
		        }});
			try {
				latch1.await();
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}

		}else{
			// Becomes true only when the user keeps the duplicate's slot, which skips both the
			// free-slot search and the replace warning.
			Boolean Conf_Overwrite = false;
				// only checking user input SSID dup issue, not automatic
				//=====================check if dup ssid===================
				if(SSID.length() > 0){
					// Only the first profile at index 1 or later whose SSID matches raises the
					// dialog; the loop breaks after it.
					for(i=1; i<=infos.size()-1; i++) {
						if(infos.get(i).ssid != null && infos.get(i).ssid.equals(SSID)){
							final CountDownLatch latch1 = new CountDownLatch(1);
							// The dialog text is the duplicate's profile number and the SSID, for
							// example "3 HomeNet".
							final String CheckSSID =infos.get(i).profile_num + " " + SSID;
							final byte OverWrite_profile = infos.get(i).profile_num;
							SetUpProfile_HNAPConnected.this.runOnUiThread(new Runnable(){
						        public void run() {
						        	//ask whether to overwrite the profile that already has this SSID
						        	AlertDialog.Builder builder = new AlertDialog.Builder(SetUpProfile_HNAPConnected.this);
									builder.setMessage(String.format(getResources().getString(R.string.str_HexNetConfigMain_warnDuplicateSSID),CheckSSID))
									       .setCancelable(false)
									       .setTitle(getResources().getString(R.string.str_HexNetConfigMain_warning))
									       .setPositiveButton(getResources().getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	   latch1.countDown();
									           }
									       })
									       .setNeutralButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	   // Cancel makes the method return 0, so nothing is
									        	   // written.
									        	   lowest.profile_num = 0;
									        	   latch1.countDown();
									           }
									       })
									       .setNegativeButton(getResources().getString(R.string.str_Overwrite), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	   // Overwrite retargets the write to the profile that
									        	   // already holds this SSID.
									        	   lowest.profile_num = OverWrite_profile;
									        	   latch1.countDown();
									           }
									       });
									AlertDialog alert = builder.create();
									alert.show();
						        }
						    });
							try {
								latch1.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// Also true after Yes when the duplicate is itself the last entry,
							// since lowest then already holds that number.
							if(lowest.profile_num == OverWrite_profile)
								Conf_Overwrite = true;//over write
							break;
						}
					}
				}
				//=====================end===================
				if(lowest.profile_num != 0 && Conf_Overwrite == false && (lowest.ssid.equals(getResources().getString(R.string.str_HexNetConfigMain_notconfigured)) == false)){
					//prefer a profile that is not configured yet
					for(i=infos.size()-1; i>0; i--){
						// Searches from the end down to index 1 and takes the first profile still
						// showing the not-configured text, copying its number and text into
						// lowest.
						if(infos.get(i).ssid.equals(getResources().getString(R.string.str_HexNetConfigMain_notconfigured))){
							lowest.profile_num = infos.get(i).profile_num;
							lowest.ssid = infos.get(i).ssid;
							break;
						}
					}  
				}
				
				//latch waits for the user's answer on the UI thread
			    if(lowest.profile_num != 0 && Conf_Overwrite == false && (lowest.ssid.equals(getResources().getString(R.string.str_HexNetConfigMain_notconfigured)) == false)){
				    // Reached only when every slot from index 1 up is configured and no duplicate
				    // is being overwritten; the user must agree to replace the network shown in
				    // lowest.
				    final CountDownLatch latch2 = new CountDownLatch(1);
					SetUpProfile_HNAPConnected.this.runOnUiThread(new Runnable(){
				        public void run() {
				        	AlertDialog.Builder builder = new AlertDialog.Builder(SetUpProfile_HNAPConnected.this);
							builder.setMessage(getResources().getString(R.string.str_HexNetConfigMain_addwarn) + lowest.ssid + getResources().getString(R.string.str_HexNetConfigMain_addwarn2))
							       .setCancelable(false)
							       .setTitle(getResources().getString(R.string.str_HexNetConfigMain_warning))
							       .setPositiveButton(getResources().getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   latch2.countDown();
							           }
							       })
							       .setNegativeButton(getResources().getString(R.string.str_No), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   // No makes the method return 0.
							        	   lowest.profile_num = 0;
							        	   latch2.countDown();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
			        }
				    });
					try {
						latch2.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		}
			// Masking with 0xFF turns the signed byte into 0 to 255, so zero alone means nothing
			// was chosen.
			return (lowest.profile_num & 0xFF);
	}

	/**
	 * Makes the given profile the current one on the interface with a single 8-byte command; any
	 * failure is only printed.
	 */
	public void set_cur_profile(int profile) {
		try {
			byte[] packet;
			// The same 8-byte layout as the read command in get_profile_info; only the command
			// code differs and the last byte holds the profile number.
			byte payload[] = new byte[8];
			payload[0] = 0x01;
			payload[1] = 0x00;
			payload[2] = (byte) (CMD_SET_CURRENT_WIFI_PROFILE >> 8);
			payload[3] = (byte) (CMD_SET_CURRENT_WIFI_PROFILE & 0xff);
			payload[4] = 0;
			payload[5] = 1;
			payload[6] = 0x01;
			payload[7] = (byte) (profile & 0xff);
			packet = build_codeblock_channel_packet(payload);
			
			s_send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	
	/**
	 * Sends the profile held in the field overview as a fixed 149-byte record, framed to 152
	 * bytes. Offsets: SSID 8-39, mode 40, ip_mode 41, IP/netmask/gateway 42/46/50, encrypt type
	 * 54, WEP key 55-67, WEP index 68, WEP length 69, WPA key 70-132, hostname 133-148. It must
	 * run after overview has been filled for this write. Returns false when the record can't be
	 * built (a WEP key that isn't hex) or sent.
	 */
	public boolean set_wifi_profile(int profile) {
		// Any exception while building the record, such as a non-hex digit in a WEP key, makes the
		// method return false.
		try {
			// Unset bytes stay zero, so SSID, key and hostname fields shorter than their slots are
			// padded with zero bytes.
			byte[] packet = new byte[149];
			packet[0] = 0x01;
			packet[1] = 0x00;
			packet[2] = (byte) (CMD_SET_WIFI_PROFILE >> 8);
			packet[3] = (byte) (CMD_SET_WIFI_PROFILE & 0xff);
			packet[4] = 0x00;
			packet[5] = (byte) 0x8E;
			packet[6] = (byte) 0x8E;
			// Byte 7 selects the target profile; only the low 8 bits of profile are sent.
			packet[7] = (byte) (profile & 0xff);
			byte[] ssid_b;
			int i;
			ssid_b = overview.ssid.getBytes();
			// The SSID is copied with the platform default charset and no length check of its own.
			System.arraycopy(ssid_b, 0, packet, 8, ssid_b.length);
			packet[40] = overview.mode;
            packet[41] = overview.ip_mode;
            System.arraycopy(overview.ip_address, 0, packet, 42, 4);
            System.arraycopy(overview.nm_address, 0, packet, 46, 4);
            System.arraycopy(overview.gw_address, 0, packet, 50, 4);
            packet[54] = overview.encrypt_type;
            // WPA keys and passphrases are sent as typed; only hex WEP keys are converted below.
            byte[] key = overview.key;
            // hex WEP keys are converted to raw bytes
            if ((overview.encrypt_type == 1) && (overview.passphrase == false)) {
               // Each pair of hex digits becomes one byte; for example, "0A1B2C3D4E" gives the
               // five bytes 0x0A, 0x1B, 0x2C, 0x3D and 0x4E.
               key = new byte[(overview.key.length / 2)];
                for (i = 0; i < (overview.key.length / 2); ++i) {
                    String str = "" + (char) overview.key[i * 2] + (char) overview.key[i * 2 + 1];
                    key[i] = (byte) (Integer.parseInt(str, 16));
                }
            }
            if (overview.encrypt_type == 1) {
                // Bytes 55 to 67 hold at most 13 key bytes, which the length checks in
                // HN_SetUpSelectedWifi_2 keep to.
                System.arraycopy(key, 0, packet, 55, key.length);
                packet[68] = overview.wep_index;
    			// A 5-byte key is written as length 5 and any other as 13; a 26-digit hex key, for
    			// example, becomes 13 bytes.
    			if(key.length == 5)
                    packet[69] = 5;
    			else
                    packet[69] = 13;
            }
            if (overview.encrypt_type == 2) {
                System.arraycopy(key, 0, packet, 70, key.length);
            }
            // Copies the hostname into bytes 133 to 148; the "hexnet" set by
            // HN_SetUpSelectedWifi_2 fills 6 of those 16 bytes.
            System.arraycopy(overview.hostname, 0, packet, 133, overview.hostname.length);
			// the dump stops before the key bytes
			for(i=0; i<55; i++)
				System.out.print(	String.format("%02X",	(int) (packet[i] & 0xFF)));
			System.out.print("\n");
			// s_send returns 0 when the socket can't be opened or the datagram can't be sent; no
			// reply from the interface is checked.
			if (s_send(build_codeblock_channel_packet(packet)) == 0)
				return false;
		} catch (Exception e1) {
			e1.printStackTrace();
			System.gc();
			return false;
		}
		try{
			Thread.sleep(50);
		}catch (Exception e){
		}
		
		System.gc();
		return true;
	}
	
    /**
     * Frames a record as marker 0x04, total length, the record, and an XOR checksum; an 8-byte
     * command becomes 11 bytes: 0x04, 11, the 8 bytes, then the checksum.
     */
    public byte[] build_codeblock_channel_packet(byte[] packet) {
       byte[] dest = new byte[packet.length + 3];
       dest[0] = 0x04;
       // The length is stored in one byte, so a 149-byte profile record gives 152, which is stored
       // as the byte 0x98.
       dest[1] = (byte) (packet.length + 3);
       System.arraycopy(packet, 0, dest, 2, packet.length);
       // The checksum slot is still zero while the loop runs, so the checksum is the XOR of every
       // byte before it.
       byte checksum = 0;
       for (int i = 0; i < dest.length; ++i) {
          checksum = (byte) (dest[i] ^ checksum);
       }
       dest[packet.length + 2] = checksum;
       return (dest);
    }

	/**
	 * Sends the read command for one profile and keeps reading replies until the receive times
	 * out, so the last matching reply read wins; the reply lands in the shared overview field,
	 * which is also returned.
	 */
	public CS_OverviewInfo get_profile_info(int profile){
        boolean receiving = true;
        byte[] tmp_buf = null;
        // A fresh record per call means a profile that gets no reply comes back with no
        // profile_num set, which get_available_profile reads as zero.
        overview = new CS_OverviewInfo();
        try {
			byte payload[] = new byte[8];
			payload[0] = 0x01;
			payload[1] = 0x00;
			payload[2] = (byte) (CMD_GET_WIFI_PROFILE >> 8);
			payload[3] = (byte) (CMD_GET_WIFI_PROFILE & 0xff);
			payload[4] = 0;
			payload[5] = 1;
			payload[6] = 0x01;
			payload[7] = (byte) profile;
			byte[] buf = build_codeblock_channel_packet(payload);

			// The socket that s_send opens or reuses is the one read below, so replies to its
			// local port are received here.
			s_send(buf);
			
			// Replies longer than 256 bytes are cut to fit the buffer, and only bytes up to index
			// 150 are read.
			tmp_buf = new byte[256];
	       	// The loop only ends through the timeout or another exception from receive, both of
	       	// which return the record read so far.
	       	while (receiving == true) {
                DatagramPacket p = new DatagramPacket(tmp_buf, tmp_buf.length); 
                try {
					s.receive(p);
	                int bytes_read = p.getLength();
	                int recv_command;
	                
	                // The command code is read from reply bytes 4 and 5; for example, 0x00 and
	                // 0x13 give 0x13, the read command, and replies with other codes are ignored.
	                recv_command = (tmp_buf[4] << 8) | (tmp_buf[5] & 0xff);
	                if (recv_command == CMD_GET_WIFI_PROFILE) { 
	                	// Replies of 12 bytes or fewer carry no profile and leave the record as it
	                	// is.
	                	if (bytes_read > 12){
	                		// The SSID comes from bytes 9 to 40 and is cut at its first zero byte,
	                		// so trailing padding is dropped.
	                		overview.ssid = new String(Arrays.copyOfRange(tmp_buf,9,41));
	                		int ind = overview.ssid.indexOf(0); 
	                		if(ind > 0) 
	                			overview.ssid = overview.ssid.substring(0, ind);
	             	        overview.mode = tmp_buf[41];
	             	        overview.ip_mode = tmp_buf[42];
	             	        overview.ip_address= Arrays.copyOfRange(tmp_buf,43,47);
	             	        overview.nm_address= Arrays.copyOfRange(tmp_buf,47,51);
	             	        overview.gw_address= Arrays.copyOfRange(tmp_buf,51,55);
	             	        overview.encrypt_type = tmp_buf[55];
	             	       
	             	        if (overview.encrypt_type == 1) {
	                            // The WEP key length is taken from byte 70, and the key from bytes
	                            // 56 onwards; a length of 5 gives bytes 56 to 60.
	                            int wep_len = tmp_buf[70];
	             	        	overview.key = Arrays.copyOfRange(tmp_buf,56,wep_len + 47 + 9);
	             	        }else{
	             	        	// For any other type the 63 bytes from 71 to 133 are kept, zero
	             	        	// padding included.
	             	        	overview.key = Arrays.copyOfRange(tmp_buf,71, 134);
	             	        }
	             	         
	             	        overview.wep_index = tmp_buf[69];
	             	        overview.hostname = Arrays.copyOfRange(tmp_buf,134,150);
	             	        overview.profile_num  = (byte)profile;
	             	        // Priority from byte 150 is what CS_PriorityComparator uses to order
	             	        // the profiles in get_available_profile.
	             	        overview.priority = tmp_buf[150];
	                	}
	                }
                }catch (SocketTimeoutException e) {
        			// The timeout set in s_send, 2000 ms, is the normal way out once replies stop.
        			receiving = false;
        			System.gc();
        			return overview;
        		}catch (Exception e) {
        			receiving = false;
        			System.gc();
        			return overview;
        		}
	       	}//while
       	} catch (Exception e1) {
			e1.printStackTrace();
		}
        System.gc();
        return overview;
	}
	

	/**
	 * Sends one datagram to HN_ADDRESS on UDP port 777 and returns the number of bytes sent, or 0
	 * on any failure; the socket stays open for later calls.
	 */
	public int s_send(byte[] buf){
		try {
			// The socket is created on first use and again after onDestroy or anything else closes
			// it.
			if (s == null){
				s = new DatagramSocket();//UDP
		    }else if(s != null){
		    	if (s.isClosed())
		    		s = new DatagramSocket();
		   	}
			// Set on every send; this is the timeout that ends the receive loop in
			// get_profile_info.
			s.setSoTimeout(2000);
			s.setReuseAddress(true);
		   	s.setBroadcast(true);
		   	
		   	try {
		   		// HN_ADDRESS is resolved on each send; a failure here is caught and gives 0.
		   		InetAddress address = InetAddress.getByName(HN_ADDRESS);
				DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 777);
				s.send(packet);
		   		return buf.length;
		   	} catch (Exception e3) {
				e3.printStackTrace();
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		// Reached only after an exception; set_wifi_profile treats 0 as failure, while the other
		// callers ignore the result.
		return 0;
	}

	/**
	 * Keeps the screen in step with Wi-Fi: every event picks which step block shows, and scan
	 * results also rebuild the network list until a profile is added.
	 */
	class WifiReceiver_NonHNAP extends BroadcastReceiver {
		
		/**
		 * Chooses among the blocks: Wi-Fi off shows either the profile-added block (hotspot case)
		 * or a disabled message, and Wi-Fi on shows the profile-added, setup or reconnect block
		 * depending on state and the connected SSID.
		 */
		private void OnReceiveFormats_WORefreshWifiList(){
			// Wi-Fi is off after HN_SetUpSelectedWifi_2 turns it off to start the hotspot, and
			// also when the user turns it off.
			if(mainWifi.isWifiEnabled() == false){
				//Wifi is off, e.g. because the hotspot was turned on
				if(HN_IFProfileAdded && HN_IFProfileAdded_IsHS){
						if(HN_IFProfileAdded_HSStarted)
				        	ui_headerText.setText(String.format(getResources().getString(R.string.str_usevcdsmobile_forsetuphotspot_turnedon), wifiList_SelectedSSID, wifiList_SelectedSSID));
				    	else
				    		ui_headerText.setText(String.format(getResources().getString(R.string.str_usevcdsmobile_forsetuphotspot_noton), wifiList_SelectedSSID, wifiList_SelectedSSID));
						ui_reconnect_hnap_block.setVisibility(View.GONE);
						ui_setupwifi_hnap_block.setVisibility(View.GONE);
						ui_wifiprofileadded_hnif_block.setVisibility(View.VISIBLE);
					}else{
						ui_headerText.setText(getResources().getString(R.string.str_wifidisabled) + getResources().getString(R.string.str_goback));
						ui_setupwifi_hnap_block.setVisibility(View.GONE);
						ui_wifiprofileadded_hnif_block.setVisibility(View.GONE);
						ui_reconnect_hnap_block.setVisibility(View.GONE);
				}
			}else{
				//确定用户是否连接到了热点了
					currentWifi = mainWifi.getConnectionInfo();
					//确定热点添加了后，直接显示VCDSMOBILE块就好
					if(HN_IFProfileAdded){
						// After a profile is added, the profile-added block is shown whenever some
						// network is reported as connected.
						if(currentWifi.getSSID() != null){
				        	ui_headerText.setText(String.format(getResources().getString(R.string.str_usevcdsmobile_forsetupssid), wifiList_SelectedSSID, wifiList_SelectedSSID));
							ui_reconnect_hnap_block.setVisibility(View.GONE);
							ui_setupwifi_hnap_block.setVisibility(View.GONE);
							ui_wifiprofileadded_hnif_block.setVisibility(View.VISIBLE);
						}
					//如果没有添加，正确连接到了热点，显示设置热点的Block
					//已经连接了IF
					//strip quotes from the connected SSID before comparing
					}else if (currentWifi.getSSID().replace("\"", "").equalsIgnoreCase(getTitle().toString())) {
						// Connected to the interface itself (SSID equals the title) with no
						// profile added yet, so the setup block is shown.
						ui_reconnect_hnap_block.setVisibility(View.GONE);
						ui_setupwifi_hnap_block.setVisibility(View.VISIBLE);
						ui_wifiprofileadded_hnif_block.setVisibility(View.GONE);
					}else{
						// Any other network means the phone left the interface; only the reconnect
						// block is shown.
						ui_headerText.setText(null);
						ui_reconnect_hnap_block.setVisibility(View.VISIBLE);
						ui_setupwifi_hnap_block.setVisibility(View.GONE);
						ui_wifiprofileadded_hnif_block.setVisibility(View.GONE);
					}
				}
		}
		
		/**
		 * Both actions first update the blocks; only scan results go on to rebuild the list.
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			System.out.println(intent.getAction());
			
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				OnReceiveFormats_WORefreshWifiList();
			}
			else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					OnReceiveFormats_WORefreshWifiList();
				// The list is frozen once a profile is added, so later scans do not change the
				// selection the result messages refer to.
				if(mainWifi.isWifiEnabled() && HN_IFProfileAdded == false){
					//Check Permission For SDK23 - android.permission.ACCESS_COARSE_LOCATION
					if (C_Permission.CheckSDK23Permission(SetUpProfile_HNAPConnected.this, Manifest.permission.ACCESS_COARSE_LOCATION, getResources().getString(R.string.str_needlocpermissionforscanresults), Scan_HNAP.App_UserPermissionPermDenied_Loc) != 0){
							if (Scan_HNAP.App_UserPermissionPermDenied_Loc == false)
								ui_headerText.setText(getResources().getString(R.string.str_needlocpermissionforscanresults));
							else{
								ui_headerText.setText(getResources().getString(R.string.str_needlocserviceforscanresults) + "\n\n" + String.format(getResources().getString(R.string.str_permissiondenied_neveraskagain),Manifest.permission.ACCESS_COARSE_LOCATION) + "\n" + getResources().getString(R.string.str_permissiondenied_changeinsetting));
							}
							return;
					}
			        // The list is rebuilt only while the phone is connected to the interface; on
			        // any other network this scan changes nothing.
			        currentWifi = mainWifi.getConnectionInfo();

					// Index of the remembered SSID in the rebuilt list, used to restore the
					// selection; -1 when it is no longer listed.
					Integer SelectedI = -1; 
					Boolean filtered_HNAP_updated = false;
					//strip quotes from the connected SSID before comparing
					if (currentWifi.getSSID().replace("\"", "").equalsIgnoreCase(getTitle().toString())) {
						//Scan and filter re-calculating, and refilter,
							wifiList = mainWifi.getScanResults();
							//skip HexNet interfaces, hidden and already listed SSIDs
							for (int i = 0; i < wifiList.size(); i++) {
								// Skips networks whose SSID matches HN, one digit, a dash and six
								// digits, hidden networks with an empty SSID, and names already
								// listed, so an SSID seen from several access points appears once.
								if (wifiList.get(i).SSID.matches("HN\\d-\\d{6}") || wifiList.get(i).SSID.length() == 0 || filtered_HNAP.contains(wifiList.get(i).SSID))
									continue;
								else{
									wifiList_Filtered.add(wifiList.get(i));
									// Inserting at the last filtered index rather than appending
									// keeps the hotspot entry at the end of filtered_HNAP.
									filtered_HNAP.add(wifiList_Filtered.size()-1,wifiList.get(i).SSID);
									filtered_HNAP_updated = true;
								}
							}
							//drop SSIDs that are no longer in the scan results; the hotspot entry, past
							//the end of wifiList_Filtered, stays
							for (int ii = 0; ii < wifiList_Filtered.size(); ii++) {
								int iii;
								// Linear search of the scan results for this entry's SSID; ending
								// with iii equal to the scan count means it is gone.
								for ( iii = 0; iii < wifiList.size() && filtered_HNAP.get(ii).equals(wifiList.get(iii).SSID) == false; iii++){
								}
								if (iii >= wifiList.size()){
									filtered_HNAP.remove(ii);
									wifiList_Filtered.remove(ii--);	// the next entry moved to ii
									filtered_HNAP_updated = true;
								}
							}
							// The hotspot entry is offered only while mobile data is on, and it is
							// added once and kept until the screen ends.
							if(Scan_HNAP.App_MobileDataEnabled){
								C_WifiApControl apControl = C_WifiApControl.getApControl(mainWifi);
								if (apControl != null){
									// Cached for the click handler, which presets the security
									// spinner from it when the hotspot entry is picked.
									WifiAPConfiguration = apControl.getWifiApConfiguration();
									// The entry text is the hotspot SSID followed by the hotspot
									// mark, which HN_SetUpSelectedWifi_2 strips again before
									// writing the profile.
									final String HSSSID =  WifiAPConfiguration.SSID + getResources().getString(R.string.str_hsssid_mark);
									if(filtered_HNAP.contains(HSSSID) == false){
										filtered_HNAP.add(HSSSID);
										filtered_HNAP_updated = true;
									}
								}
							}
							
							// Looked up by text, so a selected hotspot entry is found again as
							// long as its marked name is unchanged.
							SelectedI = filtered_HNAP.indexOf(wifiList_SelectedSSID);
							//update GUI
							if (filtered_HNAP.size() == 0){
								ui_headerText.setText(getResources().getString(R.string.str_emptywifilist));
							}
							else if (filtered_HNAP_updated){
								// A new adapter is set only when the list changed, so a scan with
								// no changes leaves the selection and scroll position alone.
								ui_scanwifi_mainList.setAdapter(new ArrayAdapter<String>(getApplicationContext(),R.layout.custom_listview_textview,filtered_HNAP));
								ui_headerText.setText(String.format(getResources().getString(R.string.str_foundxwifi),filtered_HNAP.size()));
								//reselect the previously selected SSID
								if(SelectedI != -1){
									// Clicking the remembered item again refills the step-2 block
									// and the security preset for the new position.
									ui_scanwifi_mainList.performItemClick(ui_scanwifi_mainList.getAdapter().getView(SelectedI,null,null),SelectedI,ui_scanwifi_mainList.getAdapter().getItemId(SelectedI));
								}
								else
									ui_selected_wifiblock.setVisibility(View.GONE);
								
							}else{
								//update list numbers
								ui_headerText.setText(String.format(getResources().getString(R.string.str_foundxwifi),filtered_HNAP.size()));
							}
					}
				}
			}
		}
	}
}
