/*
 * Holds protocol id numbers as one shared table: each final int field copies the id of one
 * DnaSchema group or attribute, so callers read ids through ProtocolIds.instance by field name.
 * The values are fixed when the class is initialized and never change afterwards.
 */
package com.obronex.cumulus.mapping;

public class ProtocolIds
{
	/**
	 * The only instance; with the constructor private, every caller reads these same fields.
	 */
	public final static ProtocolIds instance = new ProtocolIds();

	/**
	 * Group ids from DnaSchema.ConfigGroup; the field names call them domains.
	 */
	public final int cloudioDeviceGlobalDomain = DnaSchema.ConfigGroup.CLOUDIO_DEVICEGLOBAL.id;
	public final int wifiDomain = DnaSchema.ConfigGroup.WIFI.id;
	public final int testAndProductionDomain = DnaSchema.ConfigGroup.TESTANDPRODUCTION.id;
	public final int mdgDomain = DnaSchema.ConfigGroup.MDG.id;
	public final int systemDomain = DnaSchema.ConfigGroup.SYSTEM.id;
	public final int globalDomain = DnaSchema.ConfigGroup.DEVICEGLOBAL.id;

	/**
	 * Attribute ids from DnaSchema.Attribute, one field per attribute, each an int so callers need
	 * not touch the enum.
	 */
	public final int globalBrandId = DnaSchema.Attribute.GLOBAL_BRANDID.id;
	public final int globalRevision = DnaSchema.Attribute.GLOBAL_REVISION.id;
	public final int globalSoftwareBuildRevision = DnaSchema.Attribute.GLOBAL_SOFTWAREBUILDREVISION.id;
	public final int mdgAddPairing = DnaSchema.Attribute.MDG_ADD_PAIRING.id;
	public final int systemTime = DnaSchema.Attribute.SYSTEM_TIME.id;
	public final int wifiConnectSsid = DnaSchema.Attribute.WIFI_CONNECT_SSID.id;
	public final int wifiConnect = DnaSchema.Attribute.WIFI_CONNECT.id;
	public final int wifiConnectKey = DnaSchema.Attribute.WIFI_CONNECT_KEY.id;
	public final int wifiRole = DnaSchema.Attribute.WIFI_ROLE.id;
	public final int wifiSecurity = DnaSchema.Attribute.WIFI_SECURITY.id;
	public final int systemSetupDone = DnaSchema.Attribute.SYSTEM_SETUP_DONE.id;
	public final int testAndProductionRestartSimplelink = DnaSchema.Attribute.TESTANDPRODUCTION_RESTARTSIMPLELINK.id;
	/**
	 * Ten pairing description slots, numbered 0 to 9, each with its own attribute id; the id slots
	 * with the same numbers follow.
	 */
	public final int mdgPairing0Description = DnaSchema.Attribute.MDG_PAIRING_0_DESCRIPTION.id;
	public final int mdgPairing1Description = DnaSchema.Attribute.MDG_PAIRING_1_DESCRIPTION.id;
	public final int mdgPairing2Description = DnaSchema.Attribute.MDG_PAIRING_2_DESCRIPTION.id;
	public final int mdgPairing3Description = DnaSchema.Attribute.MDG_PAIRING_3_DESCRIPTION.id;
	public final int mdgPairing4Description = DnaSchema.Attribute.MDG_PAIRING_4_DESCRIPTION.id;
	public final int mdgPairing5Description = DnaSchema.Attribute.MDG_PAIRING_5_DESCRIPTION.id;
	public final int mdgPairing6Description = DnaSchema.Attribute.MDG_PAIRING_6_DESCRIPTION.id;
	public final int mdgPairing7Description = DnaSchema.Attribute.MDG_PAIRING_7_DESCRIPTION.id;
	public final int mdgPairing8Description = DnaSchema.Attribute.MDG_PAIRING_8_DESCRIPTION.id;
	public final int mdgPairing9Description = DnaSchema.Attribute.MDG_PAIRING_9_DESCRIPTION.id;
	/**
	 * Pairing id slots 0 to 9, matching the description slots above by number.
	 */
	public final int mdgPairing0Id = DnaSchema.Attribute.MDG_PAIRING_0_ID.id;
	public final int mdgPairing1Id = DnaSchema.Attribute.MDG_PAIRING_1_ID.id;
	public final int mdgPairing2Id = DnaSchema.Attribute.MDG_PAIRING_2_ID.id;
	public final int mdgPairing3Id = DnaSchema.Attribute.MDG_PAIRING_3_ID.id;
	public final int mdgPairing4Id = DnaSchema.Attribute.MDG_PAIRING_4_ID.id;
	public final int mdgPairing5Id = DnaSchema.Attribute.MDG_PAIRING_5_ID.id;
	public final int mdgPairing6Id = DnaSchema.Attribute.MDG_PAIRING_6_ID.id;
	public final int mdgPairing7Id = DnaSchema.Attribute.MDG_PAIRING_7_ID.id;
	public final int mdgPairing8Id = DnaSchema.Attribute.MDG_PAIRING_8_ID.id;
	public final int mdgPairing9Id = DnaSchema.Attribute.MDG_PAIRING_9_ID.id;
	/**
	 * Pairing attributes not tied to a numbered slot.
	 */
	public final int mdgPairingCount = DnaSchema.Attribute.MDG_PAIRING_COUNT.id;
	public final int mdgPairingDescription = DnaSchema.Attribute.MDG_PAIRING_DESCRIPTION.id;
	public final int mdgRevokeSpecificPairing = DnaSchema.Attribute.MDG_REVOKE_SPECIFIC_PAIRING.id;
	public final int mdgPendingPairing = DnaSchema.Attribute.MDG_PENDING_PAIRING.id;
	public final int systemMdgConnectProgress = DnaSchema.Attribute.SYSTEM_MDG_CONNECT_PROGRESS.id;
	/**
	 * Ten scan SSID slots, 0 to 9; slot n lines up with the strength field of the same number
	 * below.
	 */
	public final int wifiScanSsid0 = DnaSchema.Attribute.WIFI_SCAN_SSID_0.id;
	public final int wifiScanSsid1 = DnaSchema.Attribute.WIFI_SCAN_SSID_1.id;
	public final int wifiScanSsid2 = DnaSchema.Attribute.WIFI_SCAN_SSID_2.id;
	public final int wifiScanSsid3 = DnaSchema.Attribute.WIFI_SCAN_SSID_3.id;
	public final int wifiScanSsid4 = DnaSchema.Attribute.WIFI_SCAN_SSID_4.id;
	public final int wifiScanSsid5 = DnaSchema.Attribute.WIFI_SCAN_SSID_5.id;
	public final int wifiScanSsid6 = DnaSchema.Attribute.WIFI_SCAN_SSID_6.id;
	public final int wifiScanSsid7 = DnaSchema.Attribute.WIFI_SCAN_SSID_7.id;
	public final int wifiScanSsid8 = DnaSchema.Attribute.WIFI_SCAN_SSID_8.id;
	public final int wifiScanSsid9 = DnaSchema.Attribute.WIFI_SCAN_SSID_9.id;
	/**
	 * Scan strength slots, matching the SSID slots by number.
	 */
	public final int wifiScanStrength0 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_0.id;
	public final int wifiScanStrength1 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_1.id;
	public final int wifiScanStrength2 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_2.id;
	public final int wifiScanStrength3 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_3.id;
	public final int wifiScanStrength4 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_4.id;
	public final int wifiScanStrength5 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_5.id;
	public final int wifiScanStrength6 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_6.id;
	public final int wifiScanStrength7 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_7.id;
	public final int wifiScanStrength8 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_8.id;
	public final int wifiScanStrength9 = DnaSchema.Attribute.WIFI_SCAN_STRENGTH_9.id;

	/**
	 * Private so no other instance can be made.
	 */
	private ProtocolIds()
	{
	}
}
