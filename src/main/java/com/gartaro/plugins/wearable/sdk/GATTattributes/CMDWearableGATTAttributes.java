/*
 * Holds the UUID strings for the wearable's GATT services and their characteristics as public
 * constants, grouped by the service each belongs to: device information, the CMD service, the user
 * service and the BST service. The characteristic helper classes copy these constants into their
 * own SERVICE_UUID and CHARACTERISTIC_UUID fields, so changing a value here changes which
 * characteristic those helpers bind to. The one method turns the CMD service string into a UUID
 * array for filtering devices by service.
 */
package com.gartaro.plugins.wearable.sdk.GATTattributes;

import java.util.UUID;

/**
 * Constant list of GATT service and characteristic UUIDs for the wearable device.
 */
public class CMDWearableGATTAttributes {

	/*
	 * Device information service UUIDs.
	 */
	public static final String DEVICE_INFO = "0000180A-0000-1000-8000-00805F9B34FB";
	public static final String CHAR_HARDWARE_REVISION = "00002A27-0000-1000-8000-00805F9B34FB";
	public static final String CHAR_SOFTWARE_REVISION = "00002A28-0000-1000-8000-00805F9B34FB";
	public static final String CHAR_MANUFACTURER_NAME = "00002A29-0000-1000-8000-00805F9B34FB";
	public static final String CHAR_MODEL_NUMBER= "00002A24-0000-1000-8000-00805F9B34FB";

	/**
	 * CMDSERVICE is the service named both by the filter method below and by the CMD
	 * characteristic helpers, such as commands, device config, device status and diagnostics.
	 */
	public static final String CMDSERVICE = "D8900100-CDB5-4F32-A5CC-FCCA4A109486";
	/* Number of characteristics to discover */
	public static final int NUM_CHARACTERISTICS = 19;

	/** CMD service characteristic UUIDs */
	public static final String CHAR_SERIALNUMBER = "D8900101-CDB5-4F32-A5CC-FCCA4A109486";
	public static final String CHAR_DEVICECONFIG = "D8900102-CDB5-4F32-A5CC-FCCA4A109486";
	public static final String CHAR_DEVICESTATUS = "D8900103-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_ERRORSTATUS = "D8900104-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_COMMANDS = "D8900105-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_RSSI = "D8900106-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_MACHINENAME = "D8900107-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_MEASURETRANSFERCOMMANDRESPONSE = "D8900108-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_DIAGNOSTICSCOUNTERSA = "D8900109-CDB5-4F32-A5CC-FCCA4A109486";
    public static final String CHAR_DIAGNOSTICSCOUNTERSB = "D890010A-CDB5-4F32-A5CC-FCCA4A109486";

	/** USER SERVICE UUIDs */
	public static final String USERCONFIG = "D8910100-CDB5-4F32-A5CC-FCCA4A109486";
	public static final String CHAR_USERNAME = "D8910101-CDB5-4F32-A5CC-FCCA4A109486";

	/** BST SERVICE UUIDs */
	public static final String BST_SERVICE = "0E4EB570-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_COMMAND = "0E4EB571-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_RESPONSE = "0E4EB572-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_RECEIVE = "0E4EB573-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_SEND = "0E4EB574-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_SEND_STATUS = "0E4EB575-F786-11E6-BC64-92361F002671";
	public static final String CHAR_BST_RANDOM  = "0E4EB576-F786-11E6-BC64-92361F002671";

	/**
	 * Builds a one-element array holding only the parsed CMDSERVICE UUID. A new array is made on
	 * each call, so a caller may change its copy without affecting later callers.
	 */
	public static UUID[] getCMDWearableUUIDFilters()
	{
		UUID [] cmdwearableUUID = new UUID[1];

		// UUID.fromString parses the hyphenated string form and accepts hex digits in either case.
		// A malformed constant would throw IllegalArgumentException at this call.
		cmdwearableUUID[0] = UUID.fromString(CMDSERVICE);

		return cmdwearableUUID;
	}

}
