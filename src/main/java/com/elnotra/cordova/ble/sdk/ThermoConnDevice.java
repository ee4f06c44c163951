/*
 * Wraps one scanned Bluetooth LE thermometer and exposes its characteristics and a firmware
 * byte-transfer channel to the plugin layer. The constructor builds one helper per characteristic
 * and collects them in a list. That list is handed to BLEInterface in initialize, which must run
 * before connect. Most getters and setters delegate to those helpers. A firmware transfer starts
 * in startFota, which calls initBSTLayer to start the byte-sequence transfer. The library's
 * responses are posted to a main-looper Handler, which sends the file once the transfer channel
 * reports connected and reports progress and outcome to the single ThermoConnDeviceListener under
 * a shared lock. ThermoConnLog decodes one raw log row into typed fields and a JSObject.
 */
package com.elnotra.cordova.ble.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTCommand;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTRandom;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTReceive;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTResponse;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTSend;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBSTSendStatus;
import com.elnotra.cordova.ble.sdk.characteristics.CharacBrightnessConfig;
import com.elnotra.cordova.ble.sdk.characteristics.CharacCommands;
import com.elnotra.cordova.ble.sdk.characteristics.CharacDeviceStatus;
import com.elnotra.cordova.ble.sdk.characteristics.CharacDiagnostics;
import com.elnotra.cordova.ble.sdk.characteristics.CharacErrorStatus;
import com.elnotra.cordova.ble.sdk.characteristics.CharacHardwareRevision;
import com.elnotra.cordova.ble.sdk.characteristics.CharacLogs;
import com.elnotra.cordova.ble.sdk.characteristics.CharacMachineName;
import com.elnotra.cordova.ble.sdk.characteristics.CharacManufacturerName;
import com.elnotra.cordova.ble.sdk.characteristics.CharacMeasurementStatus;
import com.elnotra.cordova.ble.sdk.characteristics.CharacModelNumber;
import com.elnotra.cordova.ble.sdk.characteristics.CharacRSSI;
import com.elnotra.cordova.ble.sdk.characteristics.CharacSerialNumber;
import com.elnotra.cordova.ble.sdk.characteristics.CharacSoftwareRevision;
import com.elnotra.cordova.ble.sdk.characteristics.CharacUIConfig;
import com.elnotra.cordova.ble.sdk.characteristics.CharacUsername;
import com.elnotra.cordova.ble.sdk.models.CBrightnessConfig;
import com.elnotra.cordova.ble.sdk.models.CCommands;
import com.elnotra.cordova.ble.sdk.models.CDeviceStatus;
import com.elnotra.cordova.ble.sdk.models.CDiagnostics;
import com.elnotra.cordova.ble.sdk.models.CErrorStatus;
import com.elnotra.cordova.ble.sdk.models.CHardwareRevision;
import com.elnotra.cordova.ble.sdk.models.CLogs;
import com.elnotra.cordova.ble.sdk.models.CMachineName;
import com.elnotra.cordova.ble.sdk.models.CManufacturerName;
import com.elnotra.cordova.ble.sdk.models.CMeasurementStatus;
import com.elnotra.cordova.ble.sdk.models.CModelNumber;
import com.elnotra.cordova.ble.sdk.models.CRSSI;
import com.elnotra.cordova.ble.sdk.models.CSerialNumber;
import com.elnotra.cordova.ble.sdk.models.CSoftwareRevision;
import com.elnotra.cordova.ble.sdk.models.CUIConfig;
import com.elnotra.cordova.ble.sdk.models.CUsername;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.BLEInterface;
import com.brirerex.ble2.BSTResponse;
import com.brirerex.ble2.ByteSequenceTransfer;
import com.brirerex.ble2.ByteSequenceTransferListener;
import com.brirerex.ble2.SDWDevice;
import com.brirerex.ble2.Tracer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself with BLEInterface for link connection changes and with the byte-sequence
 * transfer for BST responses, so both kinds of callbacks land on this object.
 */
public class ThermoConnDevice implements BLEInterface.DeviceConnectionListener, ByteSequenceTransferListener {
  private static final String TAG = "ThermoConnDevice.java";
  /**
   * Receives every transfer callback and is called without a null check, so setListener must run
   * before startFota or abortFOTA, or the first callback throws NullPointerException.
   */
  private ThermoConnDeviceListener listener;
  /**
   * One interface object per device. It is bound to the characteristic list in initialize and
   * later owns the BST session started in initBSTLayer.
   */
  private BLEInterface m_bleInterface = new BLEInterface();
  private SDWDevice m_scannedDevice = null;
  /**
   * Written only by connectionChanged, so it reflects the last connection event reported by
   * BLEInterface rather than a live query.
   */
  private boolean m_connected = false;
  /**
   * Holds every characteristic helper in registration order and is passed whole to
   * BLEInterface.initialize, which binds the helpers to the device profile.
   */
  private ArrayList<AbstractCharacteristicHelper> m_characteristicsList =
    new ArrayList<AbstractCharacteristicHelper>();
  //Characteristics
  private CharacSerialNumber m_characSerialNumber;
  private CharacDeviceStatus m_characDeviceStatus;
  private CharacErrorStatus m_characErrorStatus;
  private CharacCommands m_characCommands;
  private CharacMeasurementStatus m_characMeasurementStatus;
  private CharacLogs m_characLogs;
  private CharacRSSI m_characRSSI;
  private CharacMachineName m_characMachineName;
  private CharacDiagnostics m_characDiagnostics;
  private CharacUIConfig m_characUIConfig;
  private CharacUsername m_characUsername;
  private CharacBrightnessConfig m_characBrightnessConfig;
  private CharacManufacturerName m_characManufacturerName;
  private CharacModelNumber m_characModelNumber;
  private CharacHardwareRevision m_characHardwareRevision;
  private CharacSoftwareRevision m_characSoftwareRevision;
  private CharacBSTCommand m_characBSTCommand;
  private CharacBSTResponse m_characBSTResponse;
  private CharacBSTReceive m_characBSTReceive;
  private CharacBSTSend m_characBSTSend;
  private CharacBSTSendStatus m_characBSTSendStatus;
  private CharacBSTRandom m_characBSTRandom;

  /**
   * Creates all 22 characteristic helpers, registers each in the list and allocates the lock.
   * Nothing touches the radio until initialize is called.
   */
  public ThermoConnDevice(SDWDevice scannedDevice) {
    m_scannedDevice = scannedDevice;

    m_characSerialNumber = new CharacSerialNumber();
    m_characDeviceStatus = new CharacDeviceStatus();
    m_characErrorStatus = new CharacErrorStatus();
    m_characCommands = new CharacCommands();
    m_characMeasurementStatus = new CharacMeasurementStatus();
    m_characLogs = new CharacLogs();
    m_characRSSI = new CharacRSSI();
    m_characMachineName = new CharacMachineName();
    m_characDiagnostics = new CharacDiagnostics();
    m_characUIConfig = new CharacUIConfig();
    m_characUsername = new CharacUsername();
    m_characBrightnessConfig = new CharacBrightnessConfig();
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

    m_characteristicsList.add(m_characSerialNumber);
    m_characteristicsList.add(m_characDeviceStatus);
    m_characteristicsList.add(m_characErrorStatus);
    m_characteristicsList.add(m_characCommands);
    m_characteristicsList.add(m_characMeasurementStatus);
    m_characteristicsList.add(m_characLogs);
    m_characteristicsList.add(m_characRSSI);
    m_characteristicsList.add(m_characMachineName);
    m_characteristicsList.add(m_characDiagnostics);
    m_characteristicsList.add(m_characUIConfig);
    m_characteristicsList.add(m_characUsername);
    m_characteristicsList.add(m_characBrightnessConfig);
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

    // The lock field is declared further down but must exist before any transfer callback
    // synchronizes on it, because synchronizing on null throws NullPointerException.
    lock = new Object();
  }

  /**
   * Returns false and logs if BLEInterface cannot be initialized. In that case this object is
   * never added as a connection listener, so m_connected stays false and no connectionChanged
   * calls arrive.
   */
  public boolean initialize(Context context) {
    if (!m_bleInterface.initialize(context,m_characteristicsList))
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Could not initialize BLEInterface");
      return false;
    }
    m_bleInterface.addDeviceConnectionListener(this);
    return true;
  }

  /**
   * Uses the address of the scanned device, so it throws NullPointerException if the object was
   * built with a null SDWDevice, even though toString tolerates that case.
   */
  public boolean connect() {
    return m_bleInterface.connectToDevice(m_scannedDevice.getDevice().getAddress());
  }

  /**
   * Connects to an explicit address and bypasses the scanned device, which is useful when only the
   * address is known.
   */
  public boolean connect(String address) {
    return m_bleInterface.connectToDevice(address);
  }

  /**
   * Disposal is attempted only after a successful disconnect. A failure at either step is logged
   * and returns false, leaving the later step undone.
   */
  public boolean disconnect() {
    if (!m_bleInterface.disconnectDevice())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Could not disconnect device");
      return false;
    }
    if (!m_bleInterface.dispose())
    {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"Could not dispose BLEInterface");
      return false;
    }
    return true;
  }

  public BLEInterface getBLEInterface() {
    return m_bleInterface;
  }

  public SDWDevice getScannedDevice() {
    return m_scannedDevice;
  }

  public Boolean isConnected() {
    return m_connected;
  }

  @Override
  public void serviceDiscovered(BluetoothDevice device) {
  }

  @Override
  public void connectionChanged(BluetoothDevice device, boolean connected) {
    // On every reported connection it requests an MTU of 60 before marking the device connected.
    // On disconnection it only clears the flag.
    if (connected)
    {
      m_bleInterface.changeMTU(60);
      m_connected = true;
    }
    else
      m_connected = false;
  }

  @Override
  public String toString() {
    if (m_scannedDevice == null)
      return "null Device ERROR!";
    return m_scannedDevice.toString();
  }

  /**
   * Each getter returns its helper's getValue result and each setter returns its helper's setValue
   * result, so freshness and write behaviour are decided in the characteristic classes.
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

  public boolean setCommands(CCommands commands) {
    return m_characCommands.setValue(commands);
  }

  public CMeasurementStatus getMeasurementStatus() {
    return m_characMeasurementStatus.getValue();
  }

  public CLogs getLogs() {
    return m_characLogs.getValue();
  }

  public boolean setLogs(CLogs logs) {
    return m_characLogs.setValue(logs);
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

  public CDiagnostics getDiagnostics() {
    return m_characDiagnostics.getValue();
  }

  /**
   * Replaces the helper's buffer with a new empty list instead of clearing it, so a list obtained
   * earlier from getMeasurementStatusBuffer keeps its old entries.
   */
  public void resetMeasurementStatusBuffer() {
      m_characMeasurementStatus.measurementsBuffer = new ArrayList<CharacMeasurementStatus.sMeasurementBufferData>();
  }
  /**
   * Returns the helper's own list object, not a copy, so callers see the same list the helper
   * holds until the next reset replaces it.
   */
  public List<CharacMeasurementStatus.sMeasurementBufferData> getMeasurementStatusBuffer() {
      return m_characMeasurementStatus.measurementsBuffer;
  }

  /**
   * Polls the helper's logsResponseReceived flag up to 100 times at 100 ms intervals, so it gives
   * up after about 10 seconds. The flag is not cleared here, so if it is already true the method
   * returns true almost at once.
   */
  public Boolean waitForLogsResponse() {
      Tracer.getInstance().addLog(Tracer.TraceType.INFO, "CharacLogs.waitForLogsResponse(): Waiting for logs response");
      // A one-element array lets the anonymous Runnable decrement a counter captured from this
      // effectively final local.
      final int nrChecks[] = {100};

      Runnable r = new Runnable() {
          public void run() {
              while ((nrChecks[0] > 0) && (m_characLogs.logsResponseReceived == false)) {
                  try {
                      Thread.sleep(100);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  nrChecks[0]--;
              }
          }
      };

      // The calling thread spins on isAlive until the polling thread finishes, so this method
      // blocks its caller for up to about 10 seconds.
      Thread t = new Thread(null, r, "Background");
      t.start();
      while (t.isAlive())
      {}

      Tracer.getInstance().addLog(Tracer.TraceType.INFO, "CharacLogs.waitForLogsResponse(): logs response logsResponseReceived: " + m_characLogs.logsResponseReceived);
      return m_characLogs.logsResponseReceived;
  }

  public CUIConfig getUIConfig() {
    return m_characUIConfig.getValue();
  }

  public boolean setUIConfig(CUIConfig uiConfig) {
    return m_characUIConfig.setValue(uiConfig);
  }

  public CUsername getUsername() {
    return m_characUsername.getValue();
  }

  public boolean setUsername(CUsername username) {
    return m_characUsername.setValue(username);
  }

  public CBrightnessConfig getBrightnessConfig() {
    return m_characBrightnessConfig.getValue();
  }

  public boolean setBrightnessConfig(CBrightnessConfig brightnessConfig) {
    return m_characBrightnessConfig.setValue(brightnessConfig);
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

  private byte[] getLightPairingKey() {
    m_bleInterface.isConnected();
    return null;
  }

  public boolean loadLightPairingConfiguration() {
    return true;
  }

  public boolean wasMachineAllreadyLightPaired(String uuid) {
    return true;
  }

  public boolean clearLightPairingConfiguration(String uuid) {
    return true;
  }

  public boolean doLightPairing() {
    return true;
  }

  public boolean getIsLastLightPairingAborted() {
    return false;
  }

  public boolean isPaired() {
    return true;
  }

    /* FOTA / BST */
    private byte[] m_fileBytes;
    /**
     * Set to the full file length, so sendBytes receives the whole file and its total size as a
     * single call.
     */
    private int m_packetSize;
    /**
     * Non-null means a transfer is in progress. startFota refuses to start while it is set, and
     * resetBST clears it when a transfer succeeds or fails.
     */
    private ByteSequenceTransfer m_bst;
    private Handler bstHandler; // Handler declaration used to schedule messages sent by ByteSequenceTransfer class callbacks

    private boolean fotaRunning = false;
    /**
     * Both timestamps are whole seconds since the epoch. Their difference is the duration passed
     * to onFileSent.
     */
    private Long m_startSend = Long.valueOf(0);
    private Long m_endSend = Long.valueOf(0);

    /**
     * Serializes every listener notification, so progress, extra-data and result callbacks never
     * overlap.
     */
    private Object lock;
    /**
     * Callbacks for the transfer and the BST channel. onFileSent reports success and a duration in
     * whole seconds, and onSetSceneDataProgress carries the value read from
     * ByteSequenceTransfer.getSendProgress.
     */
    public interface ThermoConnDeviceListener {
    public abstract void onBLEConnection();

    public abstract void onBLEDisconnection();

    public abstract void onSetSceneExtraData(String data);

    public abstract void onSetSceneDataProgress(int progress);

    public abstract void onFileSent(boolean status, Long duration);

    public abstract void onBSTError(String error);

    public abstract void onBSTConnection();

    public abstract void onBSTDisconnection();
  }
  /**
   * Returns false without side effects while a transfer is active. Otherwise it returns whether
   * the BST layer started; the bytes are sent later, when the channel reports connected.
   * ByteBuffer.array() returns the whole backing array regardless of position and limit, and it
   * throws for a direct or read-only buffer.
   */
  public boolean startFota(ByteBuffer fileBytes) {

    Log.i(TAG, "startFota");
    if (m_bst != null) {
      // Already running
      return false;
    }

    // Reset class variables
    m_packetSize = 0;
    m_fileBytes = null;
    // Initialize packet size and bytes
    m_fileBytes = fileBytes.array();
    m_packetSize = m_fileBytes.length;

    Log.i(TAG, "File size " + m_fileBytes.length);
    return initBSTLayer();
  }

  /**
   * Does nothing when no transfer is active. Otherwise it disconnects the transfer and reports
   * failure, which calls onFileSent(false) and onBSTError and then clears m_bst. The nested
   * synchronized block on the same lock is reentrant, so it does not deadlock.
   */
  public void abortFOTA() {
    if (m_bst != null) {
      m_bst.disconnect();
      synchronized (lock) {
        this.onByteSentFailed("FOTA aborted");
      }
    }
  }

  /**
   * A new Handler is created on each initBSTLayer call and bound to the main looper. All responses
   * posted by handleBSTResponse are therefore processed, and the listener called, on the main
   * thread.
   */
  private void initBSTHandler() {   /** Create handler for BST messages */
    Log.i(TAG, "initBSTHandler");
    bstHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        BSTResponse response = (BSTResponse) msg.obj;
        // Every response is first echoed to the listener as a diagnostic string, for example
        // "Type:BytesSent ConnState:1 Result:true", before it is dispatched by type.
        onResponseSent("Type:"+response.getType()+" ConnState:"+response.getConnState()+" Result:"+response.getResult());
        if (response.getType() == BSTResponse.BSTResponseType.ConnectionState)
        {
          onBSTConnectionStateChanged(response.getConnState());
        }
        else if (response.getType() == BSTResponse.BSTResponseType.BytesSent)
        {
          if (response.getResult())
            onByteSentSuccess();
          else
          {
            onByteSentFailed("Error sending bytes");
          }
        }
        else if (response.getType() == BSTResponse.BSTResponseType.SendProgress)
        {
          // The progress value is read from the transfer object, not from the message, so a
          // progress message handled after the transfer has ended is dropped.
          if (m_bst != null)
            onBytesSentProgress(m_bst.getSendProgress());
        }
      }
    };
  }

  /**
   * Stops any earlier BST session, then checks that all six transfer helpers exist and are bound
   * to BLE characteristics. Each failed check reports through onByteSentFailed and returns false.
   * The handler is created before startBST so that the first response can already be posted.
   */
  private boolean initBSTLayer() {
    Log.i(TAG, "initBSTLayer");

    boolean initSuccess = false;
    try {
      if (m_bst != null)
        this.getBLEInterface().stopBST(); // reset if initialized before
      if (m_characBSTCommand == null || m_characBSTResponse == null
        || m_characBSTReceive == null || m_characBSTSend == null
        || m_characBSTSendStatus == null || m_characBSTRandom == null) {
        onByteSentFailed(
          "ThermoConnDevice.initBSTLayer(): missing characteristic in the BLE profile.");
      } else if (m_characBSTCommand.getBleCharacteristic() == null
        || m_characBSTResponse.getBleCharacteristic() == null
        || m_characBSTReceive.getBleCharacteristic() == null
        || m_characBSTSend.getBleCharacteristic() == null
        || m_characBSTSendStatus.getBleCharacteristic() == null
        || m_characBSTRandom.getBleCharacteristic() == null) {
        onByteSentFailed(
          "ThermoConnDevice.initBSTLayer(): some characteristics are not binded to BLE layer.");
      } else {
        initBSTHandler();
        Boolean bleInterfaceStarted = this.getBLEInterface().startBST(
          this.m_characBSTCommand, m_characBSTResponse,
          m_characBSTReceive, m_characBSTSend,
          m_characBSTSendStatus, 0x41, this);
        if (bleInterfaceStarted) {
          m_bst = this.getBLEInterface().getBST();
          // DELAY_WAIT_SEND_SN is a static field, so the value 20 applies to every
          // ByteSequenceTransfer in the process, not just this device.
          ByteSequenceTransfer.DELAY_WAIT_SEND_SN = 20;
          initSuccess = true;
        }
      }
    } catch (Exception e) {
      // Any exception from the checks or from startBST becomes a failure report carrying its
      // message, and initSuccess stays false.
      this.onByteSentFailed(e.getMessage());
    }
    return initSuccess;

  }

  /**
   * Only drops the reference that marks a transfer as active. It does not stop the BST session in
   * BLEInterface.
   */
  private void resetBST() {
    m_bst = null;
  }

  /* BST callbacks and handlers */
  @Override
  public void handleBSTResponse(BSTResponse response) {
    // Forward the response to the handler running on the main looper
    bstHandler.obtainMessage(0, response).sendToTarget();
  }

  /**
   * On disconnection during an active transfer, it stops BST and reports failure; when idle, it
   * reports a plain BST disconnection. On connection, it records the start time and sends the
   * whole file, or reports an error if no transfer object exists. Any other state is only echoed
   * as extra data.
   */
  private void onBSTConnectionStateChanged(int connState) {
    Log.i(TAG, "onBSTConnectionStateChanged");
    switch (connState) {
      case BSTResponse.BST_RESP_STATE_DISCONNECTED:
          if (this.m_bst != null) {
            this.getBLEInterface().stopBST(); // Abort BST connection if disconnected during FOTA
            this.onByteSentFailed("Disconnected during FOTA");
          } else {
            listener.onBSTDisconnection();
          }
        break;
      case BSTResponse.BST_RESP_STATE_CONNECTED:
        listener.onBSTConnection();
        // Whole seconds are used, so the reported duration is truncated. For example, starting at
        // 100.9 s stores 100, ending at 102.1 s stores 102, and the duration is 2.
        m_startSend = System.currentTimeMillis() / 1000;
        if (m_bst != null) {
          m_bst.sendBytes(m_fileBytes, m_packetSize);
        } else {
          listener
            .onBSTError("ThermoConnDevice.onBSTConnectionStateChanged(): m_bst object is null");
        }
        break;
      default:
        this.onResponseSent("Received unknown connection state from BST");
        break;
    }
  }

  /**
   * Keeps a single listener. A later call replaces the earlier one, which then stops receiving
   * callbacks.
   */
  public void setListener(ThermoConnDeviceListener listener) {
    if (this.listener != null) {
      this.listener = null;
    }
    this.listener = listener;
  }

  /* ByteSequenceTransfer callbacks */
  private void onBytesSentProgress(final int progress) {
    // Runs on the main thread through the handler. The lock keeps it from interleaving with an
    // abort issued from another thread.
    synchronized (lock) {
      listener.onSetSceneDataProgress(progress);
    }
  }

  /**
   * Stamps the end time and clears m_bst before notifying, so the listener may call startFota from
   * inside onFileSent and start a new transfer.
   */
  private void onByteSentSuccess() {
    synchronized (lock) {
      Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
        "[FUJI] ThermoConnDevice.onByteSentSuccess resetBST");
      m_endSend = System.currentTimeMillis() / 1000;
      this.resetBST();
      listener.onFileSent(true, m_endSend - m_startSend);
    }
  }

  /**
   * Sends onFileSent(false) with whatever start and end times are stored, then onBSTError. m_bst
   * is cleared only after both callbacks return, so a startFota call made from inside them still
   * sees a transfer in progress and returns false.
   */
  private void onByteSentFailed(String error) {
    synchronized (lock) {
      listener.onFileSent(false, m_endSend - m_startSend);
      listener.onBSTError(error);
      this.resetBST();
    }
  }

  /**
   * Passes diagnostic text, such as handler echoes and unknown-state notices, to the listener's
   * extra-data callback.
   */
  private void onResponseSent(String data) {
    synchronized (lock) {
      listener.onSetSceneExtraData(data);
    }
  }

  private class ThreadUpdateRW implements Runnable {
    public void run() {
      try {

        while (m_connected) {

          long time = Calendar.getInstance().getTimeInMillis();

          if ((time - m_characSerialNumber.getLastReadUpdate()) > 500)
            m_characSerialNumber.readFromMachine();

          if ((time - m_characRSSI.getLastReadUpdate()) > 500)
            m_characRSSI.readFromMachine();

          if ((time - m_characMachineName.getLastReadUpdate()) > 500)
            m_characMachineName.readFromMachine();

          if ((time - m_characUIConfig.getLastReadUpdate()) > 100)
            m_characUIConfig.readFromMachine();

          if ((time - m_characUsername.getLastReadUpdate()) > 100)
            m_characUsername.readFromMachine();

          if ((time - m_characBrightnessConfig.getLastReadUpdate()) > 100)
            m_characBrightnessConfig.readFromMachine();

          if ((time - m_characManufacturerName.getLastReadUpdate()) > 100)
            m_characManufacturerName.readFromMachine();

          if ((time - m_characModelNumber.getLastReadUpdate()) > 100)
            m_characModelNumber.readFromMachine();

          if ((time - m_characHardwareRevision.getLastReadUpdate()) > 100)
            m_characHardwareRevision.readFromMachine();

          if ((time - m_characSoftwareRevision.getLastReadUpdate()) > 100)
            m_characSoftwareRevision.readFromMachine();

          Thread.sleep(500);
        }

      } catch (Exception e) {
        Tracer.getInstance().addLog(Tracer.TraceType.ERROR,
          "ThreadUpdateRW():" + e.toString());
      }
    }
  }

    /**
     * An inner (non-static) class, so each instance is created through an existing
     * ThermoConnDevice, as in device.new ThermoConnLog(). Its fields keep their zero defaults
     * until a successful parse.
     */
    public class ThermoConnLog {
        public int WaitForRiseDuration = 0;
        public int AnalysisDuration = 0;
        public int PredictionDuration = 0;
        public double StartingTemperature = 0.0;
        public int AlgorithmPath = 0;
        public int SyncSuccessScreen = 0;

        /**
         * Read with getInt and widened to long, so a raw value with the top bit set becomes a
         * negative timestamp.
         */
        public long TimeStamp = 0;
        public double Temperature = 0.0;
        public int MeasurementAlgorithm = 0;

        /**
         * Returns false and leaves every field unchanged when all bytes are zero. An empty data
         * array also counts as an empty row. A null data array throws NullPointerException.
         */
        public Boolean parseFromRawData(CLogs rawData) {
            Boolean isEmptyRow = true;
            for (byte b : rawData.data) {
                if (b != 0) {
                    isEmptyRow = false;
                    break;
                }
            }

            if (isEmptyRow) {
                return false;
            }

            // Each log row is little-endian: bytes 0-3 are the signed timestamp, 4-5 the
            // unsigned temperature in thousandths (bytes 0x10 0x27 give 10000, so 10.000), 6 the
            // algorithm, 7-12 three signed 16-bit durations, 13-14 the unsigned starting temperature,
            // 15 the path and 16 the success-screen flag.
            TimeStamp = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 0, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The 0xFFFF mask keeps raw values above 32767 positive. For example, bytes 0x50 0xC3
            // are read by getShort as -15536, masked to 50000, and give 50.0.
            Temperature = (ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 4, 6)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) / 1000.0;
            // A single byte is read signed, so 0xFF gives -1. Byte order has no effect on a
            // one-byte read.
            MeasurementAlgorithm = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 6, 7)).order(ByteOrder.LITTLE_ENDIAN).get();

            // The durations are not masked, so raw values of 0x8000 and above come out negative.
            // For example, bytes 0x00 0x80 give -32768.
            WaitForRiseDuration = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 7, 9)).order(ByteOrder.LITTLE_ENDIAN).getShort();
            AnalysisDuration = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 9, 11)).order(ByteOrder.LITTLE_ENDIAN).getShort();
            PredictionDuration = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 11, 13)).order(ByteOrder.LITTLE_ENDIAN).getShort();

            StartingTemperature = (ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 13, 15)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) / 1000.0;
            // Read as signed bytes like MeasurementAlgorithm, so values from 0x80 up become
            // negative ints.
            AlgorithmPath = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 15, 16)).get();

            SyncSuccessScreen = ByteBuffer.wrap(Arrays.copyOfRange(rawData.data, 16, 17)).get();

            return true;
        }

        /**
         * Uses the field names as keys and writes the current field values. After a parse that
         * returned false, these are the previous or default values.
         */
        public JSObject toJSON(){
            JSObject obj = new JSObject();

            obj.put("TimeStamp",this.TimeStamp);
            obj.put("Temperature",this.Temperature);
            obj.put("MeasurementAlgorithm",this.MeasurementAlgorithm );
            obj.put("WaitForRiseDuration",this.WaitForRiseDuration);
            obj.put("AnalysisDuration",this.AnalysisDuration);
            obj.put("PredictionDuration",this.PredictionDuration);
            obj.put("StartingTemperature",this.StartingTemperature);
            obj.put("AlgorithmPath",this.AlgorithmPath);
            obj.put("SyncSuccessScreen",this.SyncSuccessScreen);
            return obj;

        }

    };

}
