/*
 * Plain holder of package-visible network settings, addresses, key and version fields; it has no
 * methods.
 */
package com.prironex.vcds_mobile;

public class CS_OverviewInfo {
	String ssid;
	byte wep_index;
	byte encrypt_type;
	byte ip_mode;
	byte[] ip_address;
	byte[] nm_address;
	byte[] gw_address;
	byte hostname[];
	byte mode;
	byte profile_num;
	boolean passphrase;
	byte[] key;
	/**
	 * Sort key read by CS_PriorityComparator.
	 */
	byte priority;
	int cb_version;
	int fw_version;
}
