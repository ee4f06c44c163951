/*
 * Wraps one scanned BLE wearable. It builds a helper for each GATT characteristic, hands them to a
 * BLEInterface, exposes typed reads and writes, and runs byte-sequence (BST) transfers in two
 * modes. A firmware upload starts in startFota, which installs a main-looper handler and starts
 * BST. handleBSTResponse reposts each BST response to that handler, which sends the whole payload
 * once BST connects and reports progress and the outcome to a CMDWearableDeviceListener. Each log
 * request installs a different handler and then runs on its own thread: it writes a one-letter
 * command to the measure-transfer characteristic, polls the reply for a Success carrying a length,
 * starts a BST receive and waits for the handler to store the frame in m_receivedFrame. Both modes
 * share bstHandler, where the last installer wins, and m_bst, which is set only during an upload
 * and blocks a second one; initialize must precede connect, and log work needs m_connected, which
 * connectionChanged sets.
 */
package com.gartaro.plugins.wearable.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.BSTResponse;
import com.brirerex.ble2.ByteSequenceTransfer;
import com.brirerex.ble2.ByteSequenceTransferListener;
import com.brirerex.ble2.SDWDevice;
import com.brirerex.ble2.Tracer;
import com.brirerex.utils.Logger;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTCommand;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTRandom;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTReceive;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTResponse;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTSend;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacBSTSendStatus;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacCommands;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacDeviceConfig;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacDeviceStatus;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacDiagnosticsCountersA;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacDiagnosticsCountersB;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacErrorStatus;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacHardwareRevision;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacMachineName;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacManufacturerName;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacMeasureTransferCommandResponse;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacModelNumber;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacRSSI;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacSerialNumber;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacSoftwareRevision;
import com.gartaro.plugins.wearable.sdk.characteristics.CharacUsername;
import com.gartaro.plugins.wearable.sdk.models.CCommands;
import com.gartaro.plugins.wearable.sdk.models.CDeviceConfig;
import com.gartaro.plugins.wearable.sdk.models.CDeviceStatus;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersA;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersB;
import com.gartaro.plugins.wearable.sdk.models.CErrorStatus;
import com.gartaro.plugins.wearable.sdk.models.CHardwareRevision;
import com.gartaro.plugins.wearable.sdk.models.CMachineName;
import com.gartaro.plugins.wearable.sdk.models.CManufacturerName;
import com.gartaro.plugins.wearable.sdk.models.CMeasureTransferCommandResponse;
import com.gartaro.plugins.wearable.sdk.models.CModelNumber;
import com.gartaro.plugins.wearable.sdk.models.CRSSI;
import com.gartaro.plugins.wearable.sdk.models.CSerialNumber;
import com.gartaro.plugins.wearable.sdk.models.CSoftwareRevision;
import com.gartaro.plugins.wearable.sdk.models.CUsername;
import com.gartaro.plugins.wearable.sdk.models.LogsStrategy;
import com.gartaro.plugins.wearable.sdk.models.SDKError;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives connection changes through connectionChanged and BST responses through
 * handleBSTResponse. It registers itself for the first in initialize and for the second by passing
 * this to startBST, so neither arrives before those calls.
 */
public class CMDWearableDevice implements BLEInterface.DeviceConnectionListener, ByteSequenceTransferListener {

    /**
     * Set through setListener. The FOTA callbacks dereference it without a null check, so it must
     * be set before startFota, and before any log request that may interrupt a running upload.
     */
    private CMDWearableDeviceListener listener;

    /**
     * One interface per device object, created with it; every Bluetooth call in this class goes
     * through it, and getBLEInterface returns this same instance.
     */
    private BLEInterface m_BleInterface = new BLEInterface();
    private SDWDevice m_scannedDevice = null;

    /**
     * Written by connectionChanged and read by the log worker threads, hence volatile. It follows
     * the connection callback, whereas isConnected and startBST ask BLEInterface directly, so the
     * two views can differ.
     */
    private volatile boolean m_connected = false;

    /**
     * Filled in the constructor and handed to BLEInterface.initialize; the typed fields below keep
     * references to the same helper objects.
     */
    private ArrayList<AbstractCharacteristicHelper> m_characteristicsList;

    private static final String TAG = "CMDWearableDevice.java";

    // Data members for BST I/O
    private ByteSequenceTransfer m_bst;
    /**
     * Payload of the current upload: the array backing the ByteBuffer given to startFota, sent in
     * one call once BST reports connected.
     */
    private byte[] m_fileBytes;
    /**
     * Length handed to sendBytes; startFota sets it to the full array length.
     */
    private int m_packetSize;
    /**
     * Stored by initialize; kept alongside the interface that was initialised with it.
     */
    private Context m_context;
    /**
     * Main-looper handler that handleBSTResponse posts to. initBSTHandler installs the FOTA
     * version and initBSTLogsHandler the log version, and each replaces the other. Until one of
     * them runs it is null and responses are dropped.
     */
    private Handler bstHandler;
    /**
     * Whole seconds since the epoch, taken when BST reports connected during an upload; subtracted
     * from m_endSend to give the duration passed to onFileSent.
     */
    private Long m_startSend = new Long(0);
    /**
     * Written only by onByteSentSuccess, so a failure reports its difference from whatever value
     * this last held, which is zero before the first success.
     */
    private Long m_endSend = new Long(0);

    /**
     * Monitor shared by the four listener-forwarding methods, so their listener calls never
     * overlap, whichever thread raises them.
     */
    private Object lock;

    // Data members used for logs retrieval      
    private boolean fotaRunning = false;

    //Gestion des fichiers de logs

    private String m_indexFiles = null;
    /**
     * The file date of the latest getLogs call. Each worker thread builds its SINGLE command from
     * its own copy.
     */
    private String m_lastFileDownloading = null;

    /**
     * Frame stored by the log handler on the main thread and polled by log worker threads, hence
     * volatile. Each worker clears it before starting BST and reads it afterwards; every log
     * request uses this one field.
     */
    private volatile byte[] m_receivedFrame = null;
    /**
     * One helper per characteristic, each created in the constructor and not reassigned anywhere
     * in this class; the getters and setters below delegate to them.
     */
    private CharacMachineName m_characMachineName;
    private CharacUsername m_characUsername;

    private CharacSerialNumber m_characSerialNumber;
    private CharacDeviceStatus m_characDeviceStatus;
    private CharacErrorStatus m_characErrorStatus;
    private CharacCommands m_characCommands;
    private CharacDeviceConfig m_characDeviceConfig;
    private CharacRSSI m_characRSSI;
    private CharacMeasureTransferCommandResponse m_characMeasureTransferCommandResponse;
    private CharacDiagnosticsCountersA m_characDiagnosticsCountersA;
    private CharacDiagnosticsCountersB m_characDiagnosticsCountersB;
    private CharacManufacturerName m_characManufacturerName;
    private CharacModelNumber m_characModelNumber;
    private CharacHardwareRevision m_characHardwareRevision;
    private CharacSoftwareRevision m_characSoftwareRevision;
    /**
     * The six BST helpers. initBSTLayer requires all six to be bound to BLE characteristics, while
     * startBST checks and passes only the first five.
     */
    private CharacBSTCommand m_characBSTCommand;
    private CharacBSTResponse m_characBSTResponse;
    private CharacBSTReceive m_characBSTReceive;
    private CharacBSTSend m_characBSTSend;
    private CharacBSTSendStatus m_characBSTSendStatus;
    private CharacBSTRandom m_characBSTRandom;


    /**
     * One-letter commands sent as bytes to the measure-transfer characteristic. getLogs appends
     * the file index to the single-file command, and ackLogs sends the acknowledge command on its
     * own.
     */
    private static final String LOGS_COMMAND_GET_ALL_LOGS = "A";
    private static final String LOGS_COMMAND_GET_NEW_LOGS = "N";
    private static final String LOGS_COMMAND_ACK_LOGS = "K";
    private static final String LOGS_COMMAND_INDEX = "I";
    private static final String LOGS_COMMAND_GET_SINGLE_LOGS = "R";
    private static final String LOGS_COMMAND_GET_DEBUG_FILE = "D";

    /**
     * Prefixes matched with startsWith against the reply read back from the same characteristic.
     * Only a Success reply is parsed further, for the length that follows its colon.
     */
    private static final String LOGS_RESPONSE_STANDBY = "Standby";
    private static final String LOGS_RESPONSE_EMPTY = "Empty";
    private static final String LOGS_RESPONSE_ERROR = "Error";
    private static final String LOGS_RESPONSE_SUCCESS = "Success";

    /**
     * Creates every characteristic helper and collects them; nothing touches Bluetooth until
     * initialize. A null scannedDevice is tolerated by toString, but connect() dereferences it.
     */
    public CMDWearableDevice(SDWDevice scannedDevice) {
        super();
        m_scannedDevice = scannedDevice;

        // Build characteristics
        m_characSerialNumber = new CharacSerialNumber();
        m_characDeviceStatus = new CharacDeviceStatus();
        m_characErrorStatus = new CharacErrorStatus();
        m_characCommands = new CharacCommands();
        m_characDeviceConfig = new CharacDeviceConfig();
        m_characRSSI = new CharacRSSI();
        m_characMachineName = new CharacMachineName();
        m_characMeasureTransferCommandResponse = new CharacMeasureTransferCommandResponse();
        m_characDiagnosticsCountersA = new CharacDiagnosticsCountersA();
        m_characDiagnosticsCountersB = new CharacDiagnosticsCountersB();
        m_characUsername = new CharacUsername();
        m_characManufacturerName = new CharacManufacturerName();
        m_characModelNumber = new CharacModelNumber();
        m_characHardwareRevision = new CharacHardwareRevision();
        m_characSoftwareRevision = new CharacSoftwareRevision();
        m_characBSTCommand = new CharacBSTCommand();
        m_characBSTResponse = new CharacBSTResponse();
        m_characBSTReceive = new CharacBSTReceive();
        m_characBSTSend = new CharacBSTSend();
        m_characBSTSendStatus = new CharacBSTSendStatus();
        m_characBSTRandom = new CharacBSTRandom();

        // Insert them into list
        m_characteristicsList = new ArrayList<AbstractCharacteristicHelper>();
        // All twenty-one helpers created above are added, so BLEInterface.initialize receives each
        // of them.
        m_characteristicsList.add(m_characSerialNumber);
        m_characteristicsList.add(m_characDeviceStatus);
        m_characteristicsList.add(m_characErrorStatus);
        m_characteristicsList.add(m_characCommands);
        m_characteristicsList.add(m_characDeviceConfig);
        m_characteristicsList.add(m_characRSSI);
        m_characteristicsList.add(m_characMachineName);
        m_characteristicsList.add(m_characMeasureTransferCommandResponse);
        m_characteristicsList.add(m_characDiagnosticsCountersA);
        m_characteristicsList.add(m_characDiagnosticsCountersB);
        m_characteristicsList.add(m_characUsername);
        m_characteristicsList.add(m_characManufacturerName);
        m_characteristicsList.add(m_characModelNumber);
        m_characteristicsList.add(m_characHardwareRevision);
        m_characteristicsList.add(m_characSoftwareRevision);
        m_characteristicsList.add(m_characBSTCommand);
        m_characteristicsList.add(m_characBSTResponse);
        m_characteristicsList.add(m_characBSTReceive);
        m_characteristicsList.add(m_characBSTSend);
        m_characteristicsList.add(m_characBSTSendStatus);
        m_characteristicsList.add(m_characBSTRandom);

        // Created here so the synchronized callbacks always have a monitor, even when a failure is
        // reported before any transfer started.
        lock = new Object();
    }


    /**
     * Must run before connect. Passes the characteristic list to BLEInterface and, only when that
     * succeeds, registers this object for connection callbacks, so after a failed initialize
     * connectionChanged is not registered and m_connected stays false.
     */
    public boolean initialize(Context context) {
        m_context = context;
        boolean result = true;

        if (!getBLEInterface().initialize(context, m_characteristicsList)) {
            result = false;
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not initialize BLEInterface");
        } else {
            getBLEInterface().addDeviceConnectionListener(this);
        }

        return result;
    }

    /**
     * Connects by the MAC address of the scanned device, so scannedDevice must be non-null. The
     * log requests later depend on m_connected, which is set only when connectionChanged reports
     * the connection.
     */
    public boolean connect() {
        boolean result = getBLEInterface().connectToDevice(m_scannedDevice.getDevice().getAddress());
        return result;
    }

    /**
     * Same as connect() with an explicit address, so it does not use the scanned device.
     */
    public boolean connect(String address) {
        boolean result = getBLEInterface().connectToDevice(address);
        return result;
    }

    /**
     * Calls dispose only after disconnectDevice succeeds. The result is true only when both steps
     * succeed; if disconnectDevice fails, dispose is not attempted and the interface is left
     * undisposed.
     */
    public boolean disconnect() {
        boolean result = false;

        if (!getBLEInterface().disconnectDevice()) {
            result = false;
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not disconnect device");
        } else if (!getBLEInterface().dispose()) {
            result = false;
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Could not dispose BLEInterface");
        } else {
            result = true;
        }

        return result;

    }

    public BLEInterface getBLEInterface() {
        return m_BleInterface;
    }

    public SDWDevice getScannedDevice() {
        return m_scannedDevice;
    }

    /**
     * Asks BLEInterface rather than reading m_connected, so it can disagree with the flag the log
     * workers test.
     */
    public Boolean isConnected() {
        return getBLEInterface().isConnected();
    }

    /**
     * On connection, requests an MTU of 100 before marking the device connected. On disconnection,
     * clearing the flag ends the receive loops of getLogs and getRawDebugLog and the loop in
     * ThreadUpdateRW; getLogIndex checks the flag only once, at its start.
     */
    @Override
    public void connectionChanged(BluetoothDevice connectedDevice, boolean connected) {

        if (connected) {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "connectionChanged() - trying to set MTU to:100");
            getBLEInterface().changeMTU(100);
            m_connected = true;
        } else {
            m_connected = false;
        }

    }

    /**
     * Left empty; nothing in this class reacts to service discovery.
     */
    @Override
    public void serviceDiscovered(BluetoothDevice connectedDevice) {

    }

    /**
     * Delegates to the scanned device, and returns a fixed error text when the object was built
     * with a null device.
     */
    public String toString() {
        if (m_scannedDevice == null) {
            return "null Device ERROR!";
        } else {
            return m_scannedDevice.toString();
        }
    }

    /**
     * These getters return the helper's getValue result and the setters return setValue's boolean;
     * whatever BLE access they involve happens inside the helpers.
     */
    public CSerialNumber getSerialNumber() {
        return m_characSerialNumber.getValue();
    }

    public CDeviceStatus getDeviceStatus() {
        return m_characDeviceStatus.getValue();
    }

    public CErrorStatus getErrorStatus() {
        return m_characErrorStatus.getValue();
    }

    /**
     * Commands can only be written from this class; no getter is offered.
     */
    public boolean setCommands(CCommands commands) {
        return m_characCommands.setValue(commands);
    }

    public CDeviceConfig getDeviceConfig() {
        return m_characDeviceConfig.getValue();
    }

    public CRSSI getRSSI() {
        return m_characRSSI.getValue();
    }

    public CMachineName getMachineName() {
        return m_characMachineName.getValue();
    }

    public boolean setMachineName(CMachineName machineName) {
        return m_characMachineName.setValue(machineName);
    }

    public CMeasureTransferCommandResponse getMeasureTransferCommandResponse() {
        return m_characMeasureTransferCommandResponse.getValue();
    }

    /**
     * Writes through the same helper that the log workers write their commands to and poll for
     * replies, so calling it during a log request interferes with that exchange.
     */
    public boolean setMeasureTransferCommandResponse(CMeasureTransferCommandResponse measureTransferCommandResponse) {
        return m_characMeasureTransferCommandResponse.setValue(measureTransferCommandResponse);
    }

    public CDiagnosticsCountersA getDiagnosticsCountersA() {
        return m_characDiagnosticsCountersA.getValue();
    }

    public CDiagnosticsCountersB getDiagnosticsCountersB() {
        return m_characDiagnosticsCountersB.getValue();
    }

    public CUsername getUsername() {
        return m_characUsername.getValue();
    }

    public boolean setUsername(CUsername username) {
        return m_characUsername.setValue(username);
    }

    public CManufacturerName getManufacturerName() {
        return m_characManufacturerName.getValue();
    }

    public CModelNumber getModelNumber() {
        return m_characModelNumber.getValue();
    }

    public CHardwareRevision getHardwareRevision() {
        return m_characHardwareRevision.getValue();
    }

    public CSoftwareRevision getSoftwareRevision() {
        return m_characSoftwareRevision.getValue();
    }

    /**
     * Returns false without touching anything while m_bst is non-null, that is, between a
     * successful initBSTLayer and the success or failure callback that clears it. array() returns
     * the whole backing array whatever the position and limit, so a buffer of capacity 4096
     * holding 1000 bytes sends all 4096. A direct or read-only buffer makes array() throw, and
     * that exception propagates out of startFota, because it is raised before initBSTLayer's try
     * block.
     */
    public boolean startFota(ByteBuffer byteBuffer) {
        Log.i(TAG, "startFota");
        if (m_bst != null) {
            return false;
        }
        // Convert byteBuffer into byte[]
        m_fileBytes = byteBuffer.array();
        m_packetSize = m_fileBytes.length;
        Log.i(TAG, "File size " + m_packetSize);
        // The result is false only when initBSTLayer threw. Missing or unbound characteristics and
        // a failed startBST are reported through onByteSentFailed instead.
        return initBSTLayer();
    }

    /**
     * Stops a running BST when m_bst is set, then installs the FOTA handler. It must run before
     * startBST so that responses to the new transfer reach this handler and not the log handler.
     */
    private void initBSTHandler() {
        Log.i(TAG, "initBSTHandler");

        if (m_bst != null) {
            getBLEInterface().stopBST();
        }

        Log.i(TAG, "Do RCV Charac notification registration");
        m_BleInterface.registerNotificationsOnly(true);

        bstHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The object is the BSTResponse posted by handleBSTResponse, the only place in
                // this class that posts to this handler.
                BSTResponse response = (BSTResponse) message.obj;
                // Every response, of whatever type, is first reported as text through
                // onSetSceneExtraData, so the listener also sees the types the switch ignores.
                onResponseSent("Type:" + response.getType() + " ConnState:" + response.getConnState() + " Result:" + response.getResult());
                switch (response.getType()) {
                    case ConnectionState:
                        onBSTConnectionStateChanged(response.getConnState());
                        break;
                    // A false result is reported as a failure and clears m_bst, like every other
                    // failure path.
                    case BytesSent:
                        boolean success = response.getResult();
                        if (success == true) {
                            onByteSentSuccess();
                        } else {
                            onByteSentFailed("Error sending bytes");
                        }
                        break;
                    // Progress is read from m_bst rather than from the response, so m_bst must
                    // still be set when this message is handled.
                    case SendProgress:
                        onBytesSentProgress(m_bst.getSendProgress());
                        break;
                    // Other response types are reported only through the text above.
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Checks that the BST helpers exist and are bound, installs the FOTA handler, then starts BST
     * with this object as listener. Only a successful startBST sets m_bst, and that is what makes
     * a second startFota return false.
     */
    private boolean initBSTLayer() {
        Log.i(TAG, "initBSTLayer");
        try {
            if (m_bst != null) {
                getBLEInterface().stopBST();
            }
            // The first check covers the helper objects and the second whether each is bound to a
            // BLE characteristic. Both report through onByteSentFailed, and the method still
            // returns true.
            if ((m_characBSTCommand == null) || (m_characBSTResponse == null) || (m_characBSTReceive == null) || (m_characBSTSend == null) || (m_characBSTSendStatus == null) || (m_characBSTRandom == null)) {
                // Some characteristic are not defined
                String errorMessage = "CMDWearableDevice.initBSTLayer(): missing characteristic in the BLE profile.";
                Logger.getInstance().logError(errorMessage);
                onByteSentFailed(errorMessage);
            } else if ((m_characBSTCommand.getBleCharacteristic() == null) ||
                    (m_characBSTResponse.getBleCharacteristic() == null) ||
                    (m_characBSTReceive.getBleCharacteristic() == null) ||
                    (m_characBSTSend.getBleCharacteristic() == null) ||
                    (m_characBSTSendStatus.getBleCharacteristic() == null) ||
                    (m_characBSTRandom.getBleCharacteristic() == null)) {
                // Characteristics are not binded to BT layer
                String errorMessage = "CMDWearableDevice.initBSTLayer(): some characteristics are not binded to BLE layer.";
                Logger.getInstance().logError(errorMessage);
                onByteSentFailed(errorMessage);
            } else {
                initBSTHandler();
                // The 65 matches the value startBST passes for log transfers; passing this routes
                // every response of this transfer to handleBSTResponse.
                boolean res = getBLEInterface().startBST(m_characBSTCommand, m_characBSTResponse, m_characBSTReceive, m_characBSTSend, m_characBSTSendStatus, 65, this);
                if (res) {
                    m_bst = getBLEInterface().getBST();
                    // DELAY_WAIT_SEND_SN is static, so setting it to 10 affects every
                    // ByteSequenceTransfer in the process, including later log transfers.
                    ByteSequenceTransfer.DELAY_WAIT_SEND_SN = 10;
                } else {
                    Logger.getInstance().logError("CMDWearableDevice.initBSTLayer(): " + "startBST failed");
                    onByteSentFailed("CMDWearableDevice.initBSTLayer(): startBST failed");
                }
            }

        } catch (Exception e) {
            // The listener is told before the error is logged; e.getMessage() can be null and is
            // passed on unchanged.
            onByteSentFailed(e.getMessage());
            String errorMessage = e.getMessage();
            Logger.getInstance().logError(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Clearing m_bst lets the next startFota proceed and sends a later BST disconnection to the
     * normal-disconnection branch.
     */
    private void resetBST() {
        m_bst = null;
    }

    /**
     * Called by the BST layer for each response, on whichever thread it uses. The response is
     * reposted to bstHandler so all handling happens on the main looper; what=0 carries no
     * meaning, and nothing is posted while bstHandler is null.
     */
    @Override
    public void handleBSTResponse(BSTResponse response) {
        if (bstHandler != null) {
            bstHandler.obtainMessage(0 /*dummy*/, response).sendToTarget();
        }
    }

    /**
     * Runs on the main looper. Connected starts the upload. Disconnected counts as a normal end
     * only when m_bst is already null, which onByteSentSuccess and onByteSentFailed ensure.
     */
    private void onBSTConnectionStateChanged(int connState) {
        Log.i(TAG, "onBSTConnectionStateChanged");
        switch (connState) {
            case BSTResponse.BST_RESP_STATE_CONNECTED:
                listener.onBSTConnection();
                // Truncated to whole seconds, so an upload from 100.9 s to 101.1 s reports 101 -
                // 100 = 1 although 0.2 s elapsed.
                m_startSend = System.currentTimeMillis() / 1000; // Converted in sec.

                if (m_bst != null) {
                    // A false result is only logged here; the listener learns nothing from this
                    // call.
                    boolean state = m_bst.sendBytes(m_fileBytes, m_packetSize);
                    Logger.getInstance().logInfo("this.m_bst.sendBytes : ", String.valueOf(state));

                    if (!state) {
                        Logger.getInstance().logError("[Handler-BST_RESP_STATE_CONNECTED]", "Could not send packet through BST");
                    }
                } else {
                    // Reached when the connection report is handled after m_bst was cleared; the
                    // listener gets an error but no onFileSent.
                    listener.onBSTError("CMDWearableDevice.onBSTConnectionStateChanged(): m_bst object is null");
                }
                break;

            case BSTResponse.BST_RESP_STATE_DISCONNECTED:
                if (m_bst == null) {
                    Logger.getInstance().logInfo("[Handler-BST_RESP_STATE_DISCONNECTED]", "Disconnected BST");
                    listener.onBSTDisconnection();
                } else {
                    Logger.getInstance().logError("[Handler-BST_RESP_STATE_DISCONNECTED]", "Disconnected BST during FOTA");
                    // BST is stopped first, then onByteSentFailed reports the failure and clears
                    // m_bst.
                    getBLEInterface().stopBST();
                    onByteSentFailed("Disconnected during FOTA");
                }
                break;

            // Unknown states are reported as text only and leave m_bst unchanged.
            default:
                // Unknown response state            	
                onResponseSent("Received unknown connection state from BST");
                break;
        }
    }

    /**
     * Only one listener is held; a new one replaces the old.
     */
    public void setListener(CMDWearableDeviceListener listener) {
        if (this.listener != null) {
            this.listener = null;
        }
        // The FOTA callbacks below run on the main looper, except failures raised directly from
        // startFota or from a log request. The lock serialises them with each other.
        this.listener = listener;
    }

    /**
     * Passes on the value from m_bst.getSendProgress unchanged.
     */
    private void onBytesSentProgress(int progress) {

        synchronized (lock) {
            listener.onSetSceneDataProgress(progress);
        }
    }

    /**
     * Records the end time and clears m_bst before notifying, so a listener that calls startFota
     * from onFileSent is not refused.
     */
    private void onByteSentSuccess() {
        synchronized (lock) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "[FUJI] CMDWearableDevice.onByteSentSuccess resetBST");
            m_endSend = System.currentTimeMillis() / 1000; //Converted in sec.
            resetBST();

            listener.onFileSent(true, m_endSend - m_startSend);
        }
    }

    /**
     * Notifies before clearing m_bst, in the opposite order to the success path, so a startFota
     * made from inside these callbacks returns false while m_bst is still set.
     */
    private void onByteSentFailed(String errorDesc) {
        synchronized (lock) {
            listener.onFileSent(false, m_endSend - m_startSend);
            listener.onBSTError(errorDesc);
            resetBST();
        }
    }

    /**
     * Carries diagnostic text: each FOTA response and any unknown connection state.
     */
    private void onResponseSent(String messageDesc) {
        synchronized (lock) {
            listener.onSetSceneExtraData(messageDesc);
        }
    }

    // Interfaces

    public interface CMDWearableDeviceListener {
        void onBLEConnection();

        void onBLEDisconnection();

        /**
         * Called when BST reports connected during an upload, just before the payload is sent.
         */
        void onBSTConnection();

        /**
         * Called when BST disconnects after m_bst was already cleared.
         */
        void onBSTDisconnection();

        /**
         * Receives m_bst.getSendProgress for each SendProgress response.
         */
        void onSetSceneDataProgress(int progress);

        /**
         * durationSeconds is m_endSend minus m_startSend, each in whole seconds; succeed is false
         * on every failure path.
         */
        void onFileSent(boolean succeed, Long durationSeconds);

        /**
         * Receives the text form of every FOTA response and of unknown connection states.
         */
        void onSetSceneExtraData(String data);

        /**
         * Follows onFileSent(false, ...) when raised by onByteSentFailed, and comes on its own
         * when m_bst was null at BST connection.
         */
        void onBSTError(String error);
    }


    //Gestion des logs
    private class ThreadUpdateRW implements Runnable {

        /**
         * Polls m_connected every 100 ms and returns once it clears. An interruption during the
         * sleep ends the loop and is logged.
         */
        @Override
        public void run() {
            try {
                long timebegin = 0;

                while (m_connected) {
                    timebegin = Calendar.getInstance().getTimeInMillis();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "ThreadUpdateRW()" + ":" + e.toString());
            }
        }

    }

    /**
     * Installs the log handler on the calling thread, then runs the exchange on a new thread and
     * reports once through onGetLogIndex. The index command is written up to three times, each
     * write followed by a one-second pause and up to five seconds of reading the reply; the write
     * result is not checked here. A null listener is allowed: every call to it is guarded.
     */
    public void getLogIndex(final CMDWearableLogsListener onLogGetListener) {
        initBSTLogsHandler();
        Thread getLogIndexThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Checked once; the receive loop below does not test it again.
                    if (m_connected) {
                        long timebegin = Calendar.getInstance().getTimeInMillis();
                        boolean begin = false;
                        String answer = null;

                        CMeasureTransferCommandResponse cmdBst = null;

                        int lenAwaited = 0;
                        boolean readyBST = false;
                        // At most three writes; the loop stops at the first Success, and Standby,
                        // Empty or Error end the request at once.
                        for (int i = 0; i < 3 && !readyBST; i++) {
                            cmdBst = new CMeasureTransferCommandResponse(LOGS_COMMAND_INDEX.getBytes());
                            m_characMeasureTransferCommandResponse.setValue(cmdBst);
                            Thread.sleep(1000);
                            timebegin = Calendar.getInstance().getTimeInMillis();

                            // Re-reads the helper's value with no pause between reads until a
                            // known prefix appears or five seconds pass.
                            while (!begin && (Calendar.getInstance().getTimeInMillis() - timebegin < 5000)) {
                                answer = new String(m_characMeasureTransferCommandResponse.getValue().data, StandardCharsets.UTF_8);
                                if (answer.startsWith(LOGS_RESPONSE_SUCCESS)) {
                                    begin = true;
                                    readyBST = true;
                                    // For a reply "Success:1532\r\n", split(":")[1] gives
                                    // "1532\r\n" and removing every non-alphanumeric character
                                    // leaves "1532". A reply without a colon, or with letters
                                    // after it, throws here and ends as ExceptionError.
                                    lenAwaited = Integer.parseInt(answer.split(":")[1].replaceAll("[^A-Za-z0-9]", ""));
                                } else if (answer.startsWith(LOGS_RESPONSE_STANDBY)) {
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): appliance in standby");
                                    if (onLogGetListener != null) {
                                        onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.DeviceInStandby));
                                    }
                                    return;

                                } else if (answer.startsWith(LOGS_RESPONSE_EMPTY)) {
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): empty file");
                                    if (onLogGetListener != null) {
                                        // An Empty reply yields an empty list, not an error.
                                        onLogGetListener.onGetLogIndex(new ArrayList<String>(), null); // No index available
                                    }
                                    return;
                                } else if (answer.startsWith(LOGS_RESPONSE_ERROR)) {
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): Error answer");
                                    if (onLogGetListener != null) {
                                        onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed));
                                    }
                                    return;
                                }
                            }
                        }
                        if (readyBST) {

                            // Cleared before BST starts so a frame left by an earlier request is
                            // not taken for this one.
                            m_receivedFrame = null;

                            // startBST fails when BLE is not connected or a helper is unbound;
                            // that is reported as BSTTransactionFailed.
                            if (startBST()) {
                                Thread.sleep(1000);
                                timebegin = Calendar.getInstance().getTimeInMillis();

                                // Waits up to one second for BST to reach Connected, then
                                // continues whether or not it did.
                                while ((Calendar.getInstance().getTimeInMillis() - timebegin < 1000) && (getBLEInterface().getBST().getState() != ByteSequenceTransfer.BSTState.Connected)) {
                                    Thread.sleep(100);
                                }
                                Thread.sleep(1000);
                                // Starts the receive; the frame is delivered later by the log
                                // handler into m_receivedFrame.
                                getBLEInterface().getBST().receiveBytes();
                                Thread.sleep(1000);
                                int count = 0;
                                // Runs while BST is running and no frame has arrived. Each pass
                                // gives the receive state up to one second to leave NotInitialized
                                // or Done, and stops BST if it does not.
                                while (getBLEInterface().getBST().isRunning() && m_receivedFrame == null) {
                                    timebegin = Calendar.getInstance().getTimeInMillis();
                                    boolean setNotRecevingState = false;
                                    ByteSequenceTransfer.BSTReceiveState state = getBLEInterface().getBST().getReceiveState();
                                    if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                        setNotRecevingState = true;
                                    }

                                    // Wait up to 1s for the receive state machine to start receiving
                                    boolean bReceiving = !setNotRecevingState;
                                    while (!bReceiving && (Calendar.getInstance().getTimeInMillis() - timebegin < 1000)) {
                                        Thread.sleep(100);

                                        boolean setNotRecevingState2 = false;
                                        state = getBLEInterface().getBST().getReceiveState();
                                        if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                            setNotRecevingState2 = true;
                                        }
                                        bReceiving = !setNotRecevingState2;
                                    }

                                    if (!bReceiving) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getLogFile(): State machine not receiving. Force Stop BST!");
                                        getBLEInterface().stopBST();
                                    }
                                    if (onLogGetListener != null) {
                                        // Display progress each 10 loops to avoid costly operation at this stage
                                        if (count == 10) {
                                            // With lenAwaited 2000 and 500 bytes received,
                                            // progress is 500 * 100 / 2000 = 25. count runs from 0
                                            // to 10, so a report goes out on every eleventh pass.
                                            int progress = (getBLEInterface().getBST().getReceivedBytesSize() * 100) / lenAwaited;
                                            onLogGetListener.onProgress(progress);
                                            count = 0;
                                        } else {
                                            count++;
                                        }
                                    }
                                    Thread.sleep(100);
                                }

                                if (m_receivedFrame != null) {
                                    // The frame must match the announced length exactly; any other
                                    // size is reported as BSTNotCompleted.
                                    if (m_receivedFrame.length == lenAwaited) {
                                        // Decoded with the platform default charset, whereas the
                                        // reply above is read as UTF-8; the text is also kept in
                                        // m_indexFiles.
                                        m_indexFiles = new String(m_receivedFrame, Charset.defaultCharset());
                                        String[] indexTab = null;
                                        ArrayList<String> indexFiles = new ArrayList<String>();

                                        // split drops trailing empty entries, so "a,b," gives [a,
                                        // b], while an empty frame gives one empty entry.
                                        indexTab = m_indexFiles.split(",");
                                        for (int i = 0; i < indexTab.length; i++) {
                                            indexFiles.add(indexTab[i]);
                                        }

                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogIndex(indexFiles, null);
                                            return;
                                        }

                                    } else {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): " + "Bad size! Awaited: " + lenAwaited + " / Received: " + m_receivedFrame.length);
                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.BSTNotCompleted));
                                            return;
                                        }
                                    }
                                } else {
                                    // Reached when BST stopped running before the handler stored a
                                    // frame.
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): " + "no frame received");
                                    if (onLogGetListener != null) {
                                        onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed));
                                        return;
                                    }
                                }
                            } else if (onLogGetListener != null) {
                                onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed));
                            }
                        } else {
                            // Reached when none of the three attempts saw Success.
                            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex(): " + "appliance not ready for BST transfert");
                            if (onLogGetListener != null) {
                                onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.BSTNotReady));
                                return;
                            }
                        }

                    } else {
                        if (onLogGetListener != null) {
                            onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.DeviceNotConnected));
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Every exception in the worker, including parse errors and interruption, ends
                    // as ExceptionError.
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogIndex()" + ":" + e.toString());
                    if (onLogGetListener != null) {
                        onLogGetListener.onGetLogIndex(null, new SDKError(SDKError.SDKErrorType.ExceptionError));
                    }
                }
            }
        });
        // Returns at once; the result arrives on the worker thread, not the caller's.
        getLogIndexThread.start();
    }

    /**
     * Same exchange as getLogIndex, but the command depends on strategy and the result is a byte
     * array. Failures carry a code through the three-argument onGetLogFile: 10 write failed, 30
     * Error reply, 20 no recognised reply, 1 startBST failed, 2 not ready, 3 no frame, 4 size
     * mismatch. The listener must be non-null, since several paths call it unguarded.
     */
    public void getLogs(final CMDWearableLogsListener serviceManagerListener, final LogsStrategy strategy, String fileDate) {

        initBSTLogsHandler();

        final String index = fileDate;
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getLogs(): " + "strategy:" + strategy + ", index:" + index);
        // The worker thread reads the local copy, so a second getLogs call does not change the
        // file the first one asks for.
        m_lastFileDownloading = index;

        Thread getLogFileThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (m_connected) {
                        long timebegin = Calendar.getInstance().getTimeInMillis();
                        boolean begin = false;
                        String answer = null;

                        CMeasureTransferCommandResponse cmdBst = null;

                        int i = 0;
                        int lenAwaited = 0;
                        boolean readyBST = false;
                        // A failed write ends the request with code 10 at once; another write
                        // happens only after a reply timed out.
                        for (i = 0; (i < 3) && !readyBST; i++) {
                            String cmdString = "";
                            switch (strategy) {
                                case SINGLE:
                                    // The index follows the letter directly; a null fileDate
                                    // produces the letter followed by "null".
                                    cmdString = LOGS_COMMAND_GET_SINGLE_LOGS + index;
                                    break;
                                case NEW_LOGS_ONLY:
                                    cmdString = LOGS_COMMAND_GET_NEW_LOGS;
                                    break;
                                case ALL_LOGS:
                                    cmdString = LOGS_COMMAND_GET_ALL_LOGS;
                                    break;
                                // Reached for a strategy not listed above and reported through the
                                // two-argument form; a null strategy makes the switch throw and
                                // ends as ExceptionError.
                                default:
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogs(): wrong strategy:" + strategy + ", index:" + index);
                                    serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.InvalidParameters));
                                    return;
                            }
                            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getLogs(): strategy:" + strategy + ", cmdString:" + cmdString);
                            cmdBst = new CMeasureTransferCommandResponse(cmdString.getBytes());

                            if (!m_characMeasureTransferCommandResponse.setValue(cmdBst)) {
                                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): writing process error");
                                if (serviceManagerListener != null) {
                                    serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BLETagWriteError), 10);
                                }
                                return;
                            } else {
                                // The pause after writing is 100 ms, against one second in
                                // getLogIndex, and the reading loop below pauses 100 ms between
                                // reads.
                                Thread.sleep(100);
                                timebegin = Calendar.getInstance().getTimeInMillis();

                                while (!begin && (Calendar.getInstance().getTimeInMillis() - timebegin < 5000)) {
                                    answer = new String(m_characMeasureTransferCommandResponse.getValue().data, StandardCharsets.UTF_8);
                                    if (answer.startsWith(LOGS_RESPONSE_SUCCESS)) {
                                        begin = true;
                                        readyBST = true;
                                        lenAwaited = Integer.parseInt(answer.split(":")[1].replaceAll("[^A-Za-z0-9]", ""));
                                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getLogFile(): Awaited len is " + lenAwaited);
                                    } else if (answer.startsWith(LOGS_RESPONSE_STANDBY)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): appliance in standby");
                                        if (serviceManagerListener != null) {
                                            serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.DeviceInStandby));
                                        }
                                        return;
                                    } else if (answer.startsWith(LOGS_RESPONSE_EMPTY)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): empty file");
                                        if (serviceManagerListener != null) {
                                            // An Empty reply gives an empty file and no error.
                                            serviceManagerListener.onGetLogFile(new byte[0], null);
                                        }
                                        return;
                                    } else if (answer.startsWith(LOGS_RESPONSE_ERROR)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): Error answer");
                                        if (serviceManagerListener != null) {
                                            serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 30);
                                        }
                                        return;
                                    } else {
                                        Thread.sleep(100);
                                    }
                                }
                            }
                        }

                        // timebegin belongs to the last attempt, so this fires only after all
                        // three attempts ran out without a recognised reply. It reports code 20
                        // and ends the request.
                        if (!readyBST && (Calendar.getInstance().getTimeInMillis() - timebegin >= 5000)) {
                            // Connected device don't answer or return a garbaged answer
                            serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 20);
                            return;
                        }

                        // If we are still connected and we are here, the device is probably ready
                        // let's try to download something
                        if (readyBST && m_connected && (lenAwaited > 0)) {
                            // Reached only with a Success of positive length and a live
                            // connection; a "Success:0" or a disconnection during the handshake
                            // falls to code 2 instead. The frame is cleared before BST starts.
                            m_receivedFrame = null;

                            if (startBST()) {
                                timebegin = Calendar.getInstance().getTimeInMillis();

                                // Waits up to one second for BST to reach Connected, then
                                // continues regardless.
                                while ((Calendar.getInstance().getTimeInMillis() - timebegin < 1000) && (getBLEInterface().getBST().getState() != ByteSequenceTransfer.BSTState.Connected)) {
                                    Thread.sleep(100);
                                }

                                getBLEInterface().getBST().receiveBytes();

                                int count = 0;
                                // Unlike getLogIndex, this loop also ends on disconnection, and
                                // the stall check below allows only 300 ms.
                                while (getBLEInterface().getBST().isRunning() && (m_receivedFrame == null) && m_connected) {
                                    timebegin = Calendar.getInstance().getTimeInMillis();

                                    boolean setNotRecevingState = false;
                                    ByteSequenceTransfer.BSTReceiveState state = getBLEInterface().getBST().getReceiveState();
                                    if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                        setNotRecevingState = true;
                                    }

                                    // Wait up to 300ms for the receive state machine to start receiving
                                    boolean bReceiving = !setNotRecevingState;
                                    while (!bReceiving && (Calendar.getInstance().getTimeInMillis() - timebegin < 300) && m_connected) {
                                        Thread.sleep(100);

                                        boolean setNotRecevingState2 = false;
                                        state = getBLEInterface().getBST().getReceiveState();
                                        if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                            setNotRecevingState2 = true;
                                        }
                                        bReceiving = !setNotRecevingState2;
                                    }

                                    // A receive state still NotInitialized or Done after 300 ms
                                    // stops BST.
                                    if (!bReceiving) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getLogFile(): State machine not receiving. Force Stop BST!");
                                        getBLEInterface().stopBST();
                                    }

                                    if (serviceManagerListener != null) {
                                        // Display progress each 10 loops to avoid costly operation at this stage
                                        if (count == 10) {
                                            count = 0;
                                            // Integer arithmetic: with lenAwaited 3000 and 1000
                                            // bytes received, 1000 * 100 / 3000 = 33.
                                            int progress = (getBLEInterface().getBST().getReceivedBytesSize() * 100) / lenAwaited;
                                            serviceManagerListener.onProgress(progress);
                                        } else {
                                            count++;
                                        }
                                    }
                                    Thread.sleep(100);
                                }

                                if (m_receivedFrame != null) {
                                    if (m_receivedFrame.length == lenAwaited) {
                                        // Hands over the array held in the shared field; a later
                                        // request replaces the field's reference but does not
                                        // change this array.
                                        serviceManagerListener.onGetLogFile(m_receivedFrame, null);
                                        return;
                                    } else {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): " + "Bad size! Awaited: " + lenAwaited + " / Received: " + m_receivedFrame.length);
                                        if (serviceManagerListener != null) {
                                            // Code 4: a frame arrived but its length differs from
                                            // the announced one.
                                            serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTNotCompleted), 4);
                                            return;
                                        }
                                    }
                                } else {
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): no frame received");
                                    if (serviceManagerListener != null) {
                                        // Code 3: BST stopped running with no frame stored.
                                        serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 3);
                                        return;
                                    }
                                }
                            } else {
                                // Code 1: startBST refused, for missing or unbound helpers or no
                                // BLE connection.
                                serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 1);
                                return;
                            }
                        } else {
                            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile(): appliance not ready for BST transfert");
                            if (serviceManagerListener != null) {
                                // Code 2: reached after a Success whose length is not positive, or
                                // after disconnection.
                                serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTNotReady), 2);
                                return;
                            }
                        }

                    } else {
                        if (serviceManagerListener != null) {
                            serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.DeviceNotConnected));
                            return;
                        }
                    }
                } catch (Exception e) {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getLogFile()" + ":" + e.toString());
                    if (serviceManagerListener != null) {
                        serviceManagerListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.ExceptionError));
                    }
                }
            }
        });
        getLogFileThread.start();
    }

    /**
     * Same steps and codes as getLogs, with the fixed debug command and its own trace prefix. The
     * listener must be non-null, as several paths call it unguarded.
     */
    public void getRawDebugLog(final CMDWearableLogsListener onLogGetListener) {

        // Initialisation spécifique du traitement par BST d'une réponse personnalisée
        initBSTLogsHandler();

        Thread getLogFileThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (m_connected) {
                        long timebegin = Calendar.getInstance().getTimeInMillis();
                        boolean begin = false;
                        String answer = null;

                        CMeasureTransferCommandResponse cmdBst = null;

                        int i = 0;
                        int lenAwaited = 0;
                        boolean readyBST = false;
                        // As in getLogs, a write failure ends with code 10 at once, and only a
                        // timed-out reply leads to another write.
                        for (i = 0; (i < 3) && !readyBST; i++) {
                            cmdBst = new CMeasureTransferCommandResponse(LOGS_COMMAND_GET_DEBUG_FILE.getBytes());

                            if (!m_characMeasureTransferCommandResponse.setValue(cmdBst)) {
                                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): writing process error");
                                if (onLogGetListener != null) {
                                    onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BLETagWriteError), 10);
                                }
                                return;
                            } else {
                                Thread.sleep(100);
                                timebegin = Calendar.getInstance().getTimeInMillis();

                                // Reads the reply every 100 ms for up to five seconds per attempt.
                                while (!begin && (Calendar.getInstance().getTimeInMillis() - timebegin < 5000)) {
                                    answer = new String(m_characMeasureTransferCommandResponse.getValue().data, StandardCharsets.UTF_8);
                                    if (answer.startsWith(LOGS_RESPONSE_SUCCESS)) {
                                        begin = true;
                                        readyBST = true;
                                        // A reply "Success:64" gives a length of 64; no colon, or
                                        // letters after it, throws and ends as ExceptionError.
                                        lenAwaited = Integer.parseInt(answer.split(":")[1].replaceAll("[^A-Za-z0-9]", ""));
                                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getRawDebugLog(): Awaited len is " + lenAwaited);
                                    } else if (answer.startsWith(LOGS_RESPONSE_STANDBY)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): appliance in standby");
                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.DeviceInStandby));
                                        }
                                        return;
                                    } else if (answer.startsWith(LOGS_RESPONSE_EMPTY)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): empty file");
                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogFile(new byte[0], null);
                                        }
                                        return;
                                    } else if (answer.startsWith(LOGS_RESPONSE_ERROR)) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): Error answer");
                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 30);
                                        }
                                        return;
                                    } else {
                                        Thread.sleep(100);
                                    }
                                }
                            }
                        }

                        // timebegin belongs to the last attempt, so this fires once all three
                        // attempts ran out without a recognised reply, and reports code 20.
                        if (!readyBST && (Calendar.getInstance().getTimeInMillis() - timebegin >= 5000)) {
                            // Connected device don't answer or return a garbaged answer
                            onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 20);
                            return;
                        }

                        // If we are still connected and we are here, the device is probably ready
                        // let's try to download something
                        if (readyBST && m_connected && (lenAwaited > 0)) {

                            // Cleared before BST starts so an earlier request's frame is not taken
                            // for this one.
                            m_receivedFrame = null;

                            // A refused startBST ends with code 1.
                            if (startBST()) {
                                timebegin = Calendar.getInstance().getTimeInMillis();

                                while ((Calendar.getInstance().getTimeInMillis() - timebegin < 1000) && (getBLEInterface().getBST().getState() != ByteSequenceTransfer.BSTState.Connected)) {
                                    Thread.sleep(100);
                                }

                                getBLEInterface().getBST().receiveBytes();

                                int count = 0;
                                // Ends when BST stops, the frame appears, or the connection drops;
                                // each pass allows the receive state 300 ms to start.
                                while (getBLEInterface().getBST().isRunning() && (m_receivedFrame == null) && m_connected) {
                                    timebegin = Calendar.getInstance().getTimeInMillis();

                                    boolean setNotRecevingState = false;
                                    ByteSequenceTransfer.BSTReceiveState state = getBLEInterface().getBST().getReceiveState();
                                    if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                        setNotRecevingState = true;
                                    }

                                    // Wait up to 300ms for the receive state machine to start receiving
                                    boolean bReceiving = !setNotRecevingState;
                                    while (!bReceiving && (Calendar.getInstance().getTimeInMillis() - timebegin < 300) && m_connected) {
                                        Thread.sleep(100);

                                        boolean setNotRecevingState2 = false;
                                        state = getBLEInterface().getBST().getReceiveState();
                                        if ((state == ByteSequenceTransfer.BSTReceiveState.NotInitialized) || (state == ByteSequenceTransfer.BSTReceiveState.Done)) {
                                            setNotRecevingState2 = true;
                                        }
                                        bReceiving = !setNotRecevingState2;
                                    }

                                    if (!bReceiving) {
                                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "getRawDebugLog(): State machine not receiving. Force Stop BST!");
                                        getBLEInterface().stopBST();
                                    }
                                    if (onLogGetListener != null) {
                                        // Display progress each 10 loops to avoid costly operation at this stage
                                        if (count == 10) {
                                            // With lenAwaited 800 and 200 bytes received, 200 *
                                            // 100 / 800 = 25, reported on every eleventh pass.
                                            int progress = (getBLEInterface().getBST().getReceivedBytesSize() * 100) / lenAwaited;
                                            onLogGetListener.onProgress(progress);
                                            count = 0;
                                        } else {
                                            count++;
                                        }
                                    }
                                    Thread.sleep(100);
                                }

                                if (m_receivedFrame != null) {
                                    // An exact length match is required; any other size gives code
                                    // 4.
                                    if (m_receivedFrame.length == lenAwaited) {
                                        onLogGetListener.onGetLogFile(m_receivedFrame, null);
                                        return;
                                    } else {
                                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): " + "Bad size! Awaited: " + lenAwaited + " / Received: " + m_receivedFrame.length);
                                        if (onLogGetListener != null) {
                                            onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTNotCompleted), 4);
                                            return;
                                        }
                                    }
                                } else {
                                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): no frame received");
                                    if (onLogGetListener != null) {
                                        onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 3);
                                        return;
                                    }
                                }
                            } else {
                                // Code 1: startBST refused.
                                onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTTransactionFailed), 1);
                                return;
                            }
                        } else {
                            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog(): appliance not ready for BST transfert");
                            if (onLogGetListener != null) {
                                onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.BSTNotReady), 2);
                                return;
                            }
                        }

                    } else {
                        if (onLogGetListener != null) {
                            onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.DeviceNotConnected));
                            return;
                        }
                    }
                } catch (Exception e) {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "getRawDebugLog()" + ":" + e.toString());
                    if (onLogGetListener != null) {
                        onLogGetListener.onGetLogFile(null, new SDKError(SDKError.SDKErrorType.ExceptionError));
                    }
                }
            }
        });
        getLogFileThread.start();
    }

    /**
     * Writes the acknowledge command once, on the calling thread, and returns whether the write
     * succeeded. No reply is read, and neither the handler nor BST is touched.
     */
    public boolean ackLogs() {
        boolean res = true;
        CMeasureTransferCommandResponse cmdBst = new CMeasureTransferCommandResponse(LOGS_COMMAND_ACK_LOGS.getBytes());
        if (!m_characMeasureTransferCommandResponse.setValue(cmdBst)) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "ackLogs(): writing process error");
            res = false;
        }
        return res;

    }


    /**
     * Used by the log workers. Checks five helpers, then requires BLEInterface to report a
     * connection. It passes this object as the listener, so responses go to whichever bstHandler
     * is installed, and it does not set m_bst, so a log transfer never makes startFota refuse.
     */
    public boolean startBST() {
        if ((m_characBSTCommand == null) || (m_characBSTResponse == null) || (m_characBSTReceive == null) || (m_characBSTSend == null) || (m_characBSTSendStatus == null)) {
            // Some characteristic are not defined
            String errorMessage = "startBST(): missing characteristic in the BLE profile.";
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, errorMessage);
            return false;
        } else if ((m_characBSTCommand.getBleCharacteristic() == null) ||
                (m_characBSTResponse.getBleCharacteristic() == null) ||
                (m_characBSTReceive.getBleCharacteristic() == null) ||
                (m_characBSTSend.getBleCharacteristic() == null) ||
                (m_characBSTSendStatus.getBleCharacteristic() == null)) {
            // Characteristics are not binded to BT layer
            String errorMessage = "startBST(): some characteristics are not binded to BLE layer.";
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, errorMessage);
            return false;
        } else {
            // Uses BLEInterface's own connection state, not m_connected.
            if (getBLEInterface().isConnected()) {
                return getBLEInterface().startBST(m_characBSTCommand, m_characBSTResponse, m_characBSTReceive, m_characBSTSend, m_characBSTSendStatus, 65, CMDWearableDevice.this);
            } else {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "startBST(): BLE not connected.");
                return false;
            }
        }
    }

    /**
     * Callbacks for the log requests, each called on the worker thread the request started.
     */
    public interface CMDWearableLogsListener {
        /**
         * Exactly one argument is non-null; an empty list means the device answered Empty.
         */
        void onGetLogIndex(ArrayList<String> indexFileList, SDKError sdkError);

        /**
         * Percentage of received bytes over the announced length, in integer steps.
         */
        void onProgress(int progress);

        /**
         * An empty byteFile means the device answered Empty. Exactly one argument is non-null.
         */
        void onGetLogFile(byte[] byteFile, SDKError sdkError);

        /**
         * Same as the two-argument form, plus the numeric code listed at getLogs.
         */
        void onGetLogFile(byte[] byteFile, SDKError sdkError, int code);
    }

    /**
     * Sets up the BST response handling for log downloads. The FOTA transfer is stopped only when
     * m_bst is non-null; it is then reported as failed and m_bst is cleared. Only FOTA sets m_bst.
     */
    private void initBSTLogsHandler() {
        // Runs on the thread that made the log request, so an upload stopped here reports its
        // failure on that thread and not on the main looper.
        Log.i(TAG, "initBSTLogsHandler");
        if (m_bst != null) {
            getBLEInterface().stopBST();
            onByteSentFailed("Stopped by a log request");
        }

        Log.i(TAG, "Do RCV Charac notification registration");
        m_BleInterface.registerNotificationsOnly(true);

        // This handler replaces whatever bstHandler held, including the FOTA handler from
        // initBSTHandler. A FOTA transfer stopped above gets no further progress or completion
        // callbacks. Every BST response from now on is only logged, or stored in m_receivedFrame.
        bstHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                BSTResponse response = (BSTResponse) message.obj;

                // Error responses are only traced; nothing is stored for the worker.
                if (response.getType() == BSTResponse.BSTResponseType.Error) {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "handleBSTResponse(): " + "BST Error handled");
                } else if (response.getType() == BSTResponse.BSTResponseType.BytesReceived) {
                    // A BytesReceived response with null bytes is ignored.
                    if (response.getBytes() != null) {
                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "handleBSTResponse(): " + response.getBytes());
                        // BST is stopped before the frame is stored; the worker loop ends as soon
                        // as either BST stops running or the frame appears.
                        m_BleInterface.stopBST();
                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "handleBSTResponse(): " + "Stopping BST");
                        // The volatile write makes the frame visible to the worker thread polling
                        // it.
                        m_receivedFrame = response.getBytes();
                    }
                } else if (response.getType() == BSTResponse.BSTResponseType.ConnectionState) {

                    // In log mode, connection changes are only traced, and m_bst is not consulted.
                    if (response.getConnState() == BSTResponse.BST_RESP_STATE_CONNECTED) {
                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "handleBSTResponse(): " + "CONNECTED");
                    } else if (response.getConnState() == BSTResponse.BST_RESP_STATE_DISCONNECTED) {
                        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "handleBSTResponse(): " + "DISCONNECTED");
                    }
                }
            }
        };
    }


}
