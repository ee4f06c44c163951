/*
 * Singleton front end that scans for devices, keeps at most one connected device and exposes its
 * reads, writes and firmware update through callbacks. Nearly every method first returns silently
 * when the callback is null. It then reports DeviceNotConnected unless m_connectedDevice exists
 * and is connected, and otherwise forwards to that device and passes back either the value read or
 * an SDKError. connect and disconnect do their blocking work on new threads and call back from
 * there. The firmware update reads the whole image into memory and installs a device listener that
 * reports progress. That progress is also kept for getProgress, and a worker thread polls the
 * device status for the final result.
 */
package com.elnotra.cordova.ble.sdk;

import android.app.Activity;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.elnotra.cordova.ble.sdk.characteristics.CharacMeasurementStatus;
import com.elnotra.cordova.ble.sdk.models.CBrightnessConfig;
import com.elnotra.cordova.ble.sdk.models.CCommands;
import com.elnotra.cordova.ble.sdk.models.CDeviceStatus;
import com.elnotra.cordova.ble.sdk.models.CDiagnostics;
import com.elnotra.cordova.ble.sdk.models.CLogs;
import com.elnotra.cordova.ble.sdk.models.CMachineName;
import com.elnotra.cordova.ble.sdk.models.CUIConfig;
import com.elnotra.cordova.ble.sdk.models.CUsername;
import com.elnotra.cordova.ble.sdk.models.SDKError;
import com.brirerex.ble2.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own scanner listener, but every scanner event handler is empty, so callers see
 * discovered devices only by asking for the list.
 */
public class ThermoConnInterface implements ThermoConnScanner.ThermoConnScannerListener {

    /************************** INTERFACE ************************/

    public interface FunctionCallbackListener {
        /**
         * error is null on success; data is whatever that call produces (list, Boolean, model
         * object, JSArray or progress int) and may be null on failure.
         */
        public void onResult(SDKError error, Object data);
    }

    /**
     * onFOTAResult reports progress with isFinished false while the update runs; the final call
     * has isFinished true with progress 100 on success or -1 on failure.
     */
    public interface FOTACallbackListener {
        public void onLog(String data);
        public void onFOTAResult(int progress, Boolean isFinished, Boolean isSuccess);
    }

    /************************** MAIN ******************************/

    private ThermoConnScanner m_scanner = null;
    /**
     * Set only by a successful connect thread and cleared only after a successful disconnect, so
     * it is written from worker threads and read from callers' threads.
     */
    private ThermoConnDevice m_connectedDevice = null;
    /**
     * Reset to 0 on each connect and overwritten by every firmware update progress event;
     * getProgress returns it as is.
     */
    private int m_lastReceivedProgress = 0;
    /**
     * Reported by initialize, destroy and getVersion alike.
     */
    private String m_sdkConfig = "1.0.1";

    public static ThermoConnInterface getInstance() {
        return m_instance;
    }

    /**
     * Created eagerly at class load; the constructor is private, so every caller shares this one
     * scanner and one connected device.
     */
    private static ThermoConnInterface m_instance = new ThermoConnInterface();
    private ThermoConnInterface() {
        m_scanner = new ThermoConnScanner();
    }

    /**
     * Only echoes the version string; it sets nothing up, so calls are not ordered after it.
     */
    public void initialize(FunctionCallbackListener callback) {
        if(callback == null)
            return;

        callback.onResult(null, m_sdkConfig);
    }

    /**
     * Also only echoes the version; it neither stops a scan nor disconnects the device.
     */
    public void destroy(FunctionCallbackListener callback) {
        if(callback == null)
            return;

        callback.onResult(null, m_sdkConfig);
    }

    public String getVersion(){
        return m_sdkConfig;
    }

    /**
     * If a scan is already running it is not restarted and the current list is returned. Otherwise
     * the scan is started with this object as listener, and the list is returned right after,
     * holding whatever the scanner has at that moment.
     */
    public void scan (FunctionCallbackListener callback, Activity activity){
        if(callback == null)
            return;

        if(m_scanner.isScanning())
        {
            callback.onResult(null, m_scanner.getAppliances());
            return;
        }

        m_scanner.startScan(activity, this);
        callback.onResult(null, m_scanner.getAppliances());
    }


    /**
     * When no scan is running this returns without calling the callback, so a caller waiting on
     * the callback must check getIsScanning first.
     */
    public void stopScanning (FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(!m_scanner.isScanning())
            return;

        m_scanner.stopScan();
        callback.onResult(null, m_scanner.getAppliances());
    }

    public boolean getIsScanning(){
        return m_scanner.isScanning();
    }

    public void getDevices(FunctionCallbackListener callback)  {
        if(callback == null)
            return;

        callback.onResult(null, m_scanner.getAppliances());
    }

    public void getProgress(FunctionCallbackListener callback) {
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        callback.onResult(null, m_lastReceivedProgress);
    }

    /**
     * The scanner's start, discovery, stop and list-change events are ignored; getDevices must be
     * polled to see new devices.
     */
    @Override
    public void onStarted() {

    }

    @Override
    public void onDiscovered(ThermoConnDevice applianceDevice) {
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onListContentChanged() {

    }

    /**
     * Same list as the callback form of getDevices, returned directly without a null check on any
     * callback.
     */
    public ArrayList<ThermoConnDevice> getDevices(){
        return m_scanner.getAppliances();
    }

    /**
     * Returns without calling back if the given device is already connected. Otherwise the
     * callback arrives later on the connection thread with true or ConnectionFailed/false.
     */
    public void connect (FunctionCallbackListener callback, final ThermoConnDevice appliance){
        if(callback == null)
            return;

        if(appliance.isConnected())
            return;

        // Cleared before connecting so getProgress does not report a previous update's progress
        // for the new connection.
        m_lastReceivedProgress = 0;
        Thread connectionThread = new Thread(new Runnable() {
            public void run() {
                if(appliance.connect()) {
                    // Becomes the connected device only after a successful connect; any device
                    // held before is replaced here without being disconnected.
                    m_connectedDevice = appliance;
                    callback.onResult(null, true);
                }
                else {
                    callback.onResult(new SDKError(SDKError.SDKErrorType.ConnectionFailed), false);
                }
            }
        });
        connectionThread.start();
    }

    /**
     * Runs the blocking disconnect on a new thread; the callback comes from that thread with true,
     * or DisconnectionFailed with false.
     */
    public void disconnect(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), false);
            return;
        }

        Thread disconnectionThread = new Thread(new Runnable() {
            public void run() {
                if(m_connectedDevice.disconnect()) {
                    // The callback runs before the field is cleared, so code inside the callback
                    // still sees the old device through getDevice.
                    callback.onResult(null, true);
                    m_connectedDevice = null;
                }
                else {
                    callback.onResult(new SDKError(SDKError.SDKErrorType.DisconnectionFailed), false);
                }
            }
        });
        disconnectionThread.start();
    }

    public void getIsConnected (FunctionCallbackListener callback){
        if(callback == null)
            return;

        callback.onResult(null, m_connectedDevice != null && m_connectedDevice.isConnected());
    }

    public ThermoConnDevice getDevice(){
        return m_connectedDevice;
    }

    public void getSerialNumber(FunctionCallbackListener callback){
        if(callback == null)
            return;

        // Same guard as the other getters: the device must be both present and reporting
        // connected, else DeviceNotConnected with null data.
        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        callback.onResult(null, m_connectedDevice.getSerialNumber());
    }

    public void getDeviceStatus(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        callback.onResult(null, m_connectedDevice.getDeviceStatus());
    }

    public void getErrorStatus(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getErrorStatus());
    }

    /**
     * On a successful write the callback gets back the same commands object that was passed in,
     * not a value read back from the device; a failed write reports BLETagWriteError.
     */
    public void setCommands(FunctionCallbackListener callback, CCommands commands){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        if(m_connectedDevice.setCommands(commands))
            callback.onResult(null, commands);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);

    }

    public void getMeasurementStatus(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getMeasurementStatus());
    }

    public void getLogs(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getLogs());
    }

    public void setLogs(FunctionCallbackListener callback, CLogs logs){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        if(m_connectedDevice.setLogs(logs))
            callback.onResult(null, logs);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);
    }

    public void getRSSI(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        callback.onResult(null, m_connectedDevice.getRSSI());
    }

    public void getMachineName(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getMachineName());
    }

    public void setMachineName(FunctionCallbackListener callback, CMachineName name){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        if(m_connectedDevice.setMachineName(name))
            callback.onResult(null, name);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);
    }

    /**
     * Has no callback and no connection check; it does nothing only when no device has been
     * connected.
     */
    public void resetMeasurementStatusBuffer(){
        if(m_connectedDevice != null)
            m_connectedDevice.resetMeasurementStatusBuffer();
    }

    /**
     * Converts each buffered measurement into an object with keys Status, Timestamp and
     * Temperature, in list order. For example, a buffer of two entries yields an array of two such
     * objects, and an empty buffer yields an empty array.
     */
    public void getMeasurementStatusBuffer(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        List<CharacMeasurementStatus.sMeasurementBufferData> resp = m_connectedDevice.getMeasurementStatusBuffer();
        JSArray jArray = new JSArray();
        for(int i=0; i < resp.size(); i++) {
            CharacMeasurementStatus.sMeasurementBufferData measurementBufferData = resp.get(i);
            JSObject jItem = new JSObject();
            jItem.put("Status", measurementBufferData.Status);
            jItem.put("Timestamp", measurementBufferData.TimeStamp);
            jItem.put("Temperature", measurementBufferData.Temperature);
            jArray.put(jItem);
        }

        callback.onResult(null, jArray);
    }

    /**
     * Result is an array holding one object with every diagnostics counter and calibration value;
     * a null diagnostics read is reported as ExceptionError.
     */
    public void getDiagnostics(FunctionCallbackListener callback){
        if(callback == null)
            return;

        JSArray result = new JSArray();

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        CDiagnostics diags = m_connectedDevice.getDiagnostics();
        if(diags == null)
        {
            callback.onResult(new SDKError(SDKError.SDKErrorType.ExceptionError), null);
            return;
        }

        JSObject jItem = new JSObject();
        jItem.put("PowerOnCounter", diags.powerOnCounter);
        jItem.put("RTCSyncCounter", diags.rTCSyncCounter);
        jItem.put("UserConfigChangedCounter", diags.userConfigChangedCounter);
        jItem.put("PredMesSuccessCounter", diags.predMesSuccessCounter);
        jItem.put("MaxHoldMesSuccessCounter", diags.maxHoldMesSuccessCounter);
        jItem.put("MesFailedTooLowCounter", diags.mesFailedTooLowCounter);
        jItem.put("MesFailedTooHighCounter", diags.mesFailedTooHighCounter);
        jItem.put("FWErrorCounter", diags.fWErrorCounter);
        jItem.put("HWErrorCounter", diags.hWErrorCounter);
        jItem.put("CalibrationOffset", diags.calibrationOffset);
        jItem.put("CalibrationGain", diags.calibrationGain);
        jItem.put("NTCGroup", diags.nTCGroup);
        jItem.put("AlgorithmID", diags.algorithmID);
        // The algorithm ID is stored twice, as the enum value and as its enum constant name, so
        // the JavaScript side gets a readable string.
        jItem.put("AlgorithmIDString", diags.algorithmID.name());

        result.put(jItem);

        callback.onResult(null, result);
    }

    public void getUIConfig(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getUIConfig());
    }

    public void setUIConfig(FunctionCallbackListener callback, CUIConfig config){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        // The Boolean result is logged and then unboxed; as with the other setters, success echoes
        // back the config passed in.
        Boolean success = m_connectedDevice.setUIConfig(config);
        Log.i("setUIConfig", success.toString());
        if(success)
            callback.onResult(null, config);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);
    }

    public void getUsername(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getUsername());
    }

    public void setUsername(FunctionCallbackListener callback, CUsername username){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        if(m_connectedDevice.setUsername(username))
            callback.onResult(null, username);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);
    }

    public void getBrightnessConfig(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getBrightnessConfig());
    }

    public void setBrightnessConfig(FunctionCallbackListener callback, CBrightnessConfig config){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        if(m_connectedDevice.setBrightnessConfig(config))
            callback.onResult(null, config);
        else
            callback.onResult(new SDKError(SDKError.SDKErrorType.BLETagWriteError), null);
    }

    public void getManufacturerName(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getManufacturerName());
    }

    public void getModelNumber(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getModelNumber());
    }

    public void getHardwareRevision(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getHardwareRevision());
    }

    public void getSoftwareRevision(FunctionCallbackListener callback){
        if(callback == null)
            return;

        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        callback.onResult(null, m_connectedDevice.getSoftwareRevision());
    }

    /**
     * Unlike most methods, the callback is not null-checked. The stream is read to its end before
     * the connection check, so it is consumed even when the update cannot start.
     */
    public void startFOTA (final FOTACallbackListener callback, InputStream inputStream) throws IOException {

        ByteBuffer buffer = readToByteBuffer(inputStream);
        // Logs the image size in bytes; with the buffer made by readToByteBuffer this is the full
        // stream length.
        callback.onLog("FW file size " + buffer.array().length);

        // Connection events are only traced and echoed through onLog; the final result comes only
        // from onFileSent.
        ThermoConnDevice.ThermoConnDeviceListener listener = new ThermoConnDevice.ThermoConnDeviceListener() {

            @Override
            public void onBLEConnection()
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onBLEConnection");
                callback.onLog("ThermoConnInterface.startFOTA():onBLEConnection");
            }

            @Override
            public void onBLEDisconnection()
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"ThermoConnInterface.startFOTA():onBLEDisconnection");
                callback.onLog("ThermoConnInterface.startFOTA():onBLEDisconnection");
            }

            @Override
            public void onBSTConnection()
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onBSTConnection");
                callback.onLog("ThermoConnInterface.startFOTA():onBSTConnection");
            }

            @Override
            public void onBSTDisconnection()
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onBSTDisconnection");
                callback.onLog("ThermoConnInterface.startFOTA():onBSTDisconnection");
            }

            @Override
            public void onBSTError(String s)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onBSTError");
                callback.onLog("ThermoConnInterface.startFOTA():onBSTError");
            }

            // Waiting for the device status can block for up to two minutes, so it runs on a new
            // thread rather than inside this listener callback.
            @Override
            public void onFileSent(final boolean sent, Long fileSize)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onFileSent");
                callback.onLog("ThermoConnInterface.startFOTA():onFileSent");

                Runnable waitForReconnectionRunnable = new Runnable() {
                    public void run() {

                        // An unsent file fails at once with -1. A sent file succeeds with 100 only
                        // if the device reaches the fotaSucceed state in time.
                        if(sent == true) {
                            if(waitForFOTAsuccess() == false)
                                callback.onFOTAResult(-1, true, false);
                            else
                                callback.onFOTAResult(100, true, true);
                        }
                        else
                            callback.onFOTAResult(-1, true, false);
                    }
                };
                new Thread(waitForReconnectionRunnable).start();
            }

            @Override
            public void onSetSceneDataProgress(int newProgress)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onSetSceneDataProgress " +newProgress);
                // Kept so getProgress can return the latest percentage, while the same value goes
                // out as an unfinished result.
                m_lastReceivedProgress = newProgress;
                callback.onFOTAResult(newProgress, false, false);
            }

            @Override
            public void onSetSceneExtraData(String extraData)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.startFOTA():onSetSceneExtraData");
            }
        };

        // Checked after the listener is built; with no connected device the caller gets one
        // finished failure result (-1) and the update never starts.
        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onFOTAResult(-1, true, false);
            return;
        }
        // Replaces whatever listener the device had, so its events now go to this update's
        // callback.
        m_connectedDevice.setListener(listener);
        m_connectedDevice.startFota(buffer);
    }

    /**
     * The callback is not null-checked. True means only that the abort was requested; the call's
     * outcome is not checked.
     */
    public void abortFOTA(FunctionCallbackListener callback) {
        if(m_connectedDevice == null || !m_connectedDevice.isConnected()) {
            callback.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), false);
            return;
        }
        m_connectedDevice.abortFOTA();
        callback.onResult(null, true);
    }


    /**
     * Polls every 2 s while the device stays connected, less than 120000 ms have passed and the
     * state is not fotaSucceed. Elapsed time is measured by the wall clock, so sleep overshoot
     * counts. For example, if the state flips after about 5 s, the third check (about 6 s) ends
     * the loop and true is returned. A disconnect or timeout ends it too, and the final status
     * read decides the result.
     */
    private Boolean waitForFOTAsuccess() {

        long millisWaited = 0;
        long startMillis = Calendar.getInstance().getTimeInMillis();

        while (m_connectedDevice.isConnected() && millisWaited < 2 * 60000 && m_connectedDevice.getDeviceStatus().state != CDeviceStatus.StateEnum.fotaSucceed)
        {
            try {
                // An interrupt is only printed; the loop keeps waiting, so interrupting the thread
                // does not cancel the wait.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            millisWaited = Calendar.getInstance().getTimeInMillis() - startMillis;
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,"ThermoConnInterface.waitForFOTAsuccess() waiting for machine to return fota status. Current status: " + m_connectedDevice.getDeviceStatus().state.getValue() + " - Waited time : " + (millisWaited / 1000) + " s");
        }

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.waitForFOTAsuccess() returned status:" + m_connectedDevice.getDeviceStatus().state.getValue());
        if(m_connectedDevice.getDeviceStatus().state != CDeviceStatus.StateEnum.fotaSucceed)
            return false;

        return true;
    }

    /**
     * Each loop check makes a full connect attempt to the given address, with 5 s sleeps between
     * attempts, for up to 10 minutes. For example, two failed attempts followed by success end
     * after about 10 s of sleeping. The result comes from isConnected after the loop, not from the
     * last connect return value.
     */
    private Boolean waitForReconnectionAfterFOTA(String vTargetAddress) {

        long millisWaited = 0;
        long startMillis = Calendar.getInstance().getTimeInMillis();

        while (!m_connectedDevice.connect(vTargetAddress) && millisWaited < 10 * 60000)
        {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            millisWaited = Calendar.getInstance().getTimeInMillis() - startMillis;
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.waitForReconnectionAfterFOTA() waiting for machine to reconnect. Waited time : " + (millisWaited / 1000) + " s");
        }

        if(m_connectedDevice.isConnected()) {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "ThermoConnInterface.waitForReconnectionAfterFOTA() machine reconnected");
            return true;
        }
        return false;
    }

    /*
            Util method
     */

    static ByteBuffer readToByteBuffer(InputStream is) throws IOException  {
        // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte stream is read
        // as 1024, 1024 and 452 bytes, giving a 2500-byte buffer. A read returning 0 simply loops
        // again.
        byte[] buff = new byte[1024];

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        for (;;) {
            int rd = is.read(buff);

            if (rd == -1) {
                break;
            }

            baos.write(buff, 0, rd);
        }

        // Wraps the collected bytes in a buffer at position 0 whose backing array is exactly the
        // data; the stream itself is left open for the caller.
        return ByteBuffer.wrap(baos.toByteArray());
    }

}
