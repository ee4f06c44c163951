/*
 * Bridges a JavaScript caller to a wearable device SDK through the Capacitor plugin framework.
 * Each plugin method creates a small listener object, stores its PluginCall in it, and passes the
 * listener to the shared SDK singleton. When the SDK calls back through onResult, the listener
 * copies fields from the returned model object into a JSObject and resolves or rejects the call.
 * Two methods work partly synchronously: connect refreshes the device list and matches a device by
 * its advertised name, and getRSSI reads the current device directly. Firmware update progress and
 * completion reach JavaScript as plugin events, not through the call.
 */
package com.gartaro.plugins.wearable;

import android.util.Log;
import android.util.Pair;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.CMDWearableDevice;
import com.gartaro.plugins.wearable.sdk.CMDWearableInterface;
import com.gartaro.plugins.wearable.sdk.models.CCommands;
import com.gartaro.plugins.wearable.sdk.models.CDeviceStatus;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersA;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersB;
import com.gartaro.plugins.wearable.sdk.models.CErrorStatus;
import com.gartaro.plugins.wearable.sdk.models.CHardwareRevision;
import com.gartaro.plugins.wearable.sdk.models.CMachineName;
import com.gartaro.plugins.wearable.sdk.models.CManufacturerName;
import com.gartaro.plugins.wearable.sdk.models.CModelNumber;
import com.gartaro.plugins.wearable.sdk.models.CRSSI;
import com.gartaro.plugins.wearable.sdk.models.CSerialNumber;
import com.gartaro.plugins.wearable.sdk.models.CSoftwareRevision;
import com.gartaro.plugins.wearable.sdk.models.LogsStrategy;
import com.gartaro.plugins.wearable.sdk.models.SDKError;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered with Capacitor under the name "Wearable", which is the name JavaScript uses to reach
 * these methods. Every listener class implements three onResult overloads. Only the overloads that
 * have bodies ever resolve or reject a call.
 */
@CapacitorPlugin(name = "Wearable")
public class Wearable extends Plugin {
    // Updated on every connect() call.
    private ArrayList<CMDWearableDevice> currentPeripheralsList;
    /**
     * Each plugin method uses this single SDK instance. No per-call state lives here beyond the
     * peripheral list that connect refreshes.
     */
    CMDWearableInterface CMDWearableSDKInstance = CMDWearableInterface.getInstance();

    @PluginMethod
    public void initialize(PluginCall call) {
        // On success the listener resolves with data.toString() under "value", so the SDK must
        // deliver a non-null object. A null would throw instead of resolving.
        initializeCallback callback = new initializeCallback();
        callback.call = call;
        CMDWearableSDKInstance.initialize(callback);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        scanCallback callback = new scanCallback();
        callback.call = call;
        // The bridge's current activity is passed to the SDK along with the listener. Scan results
        // are not returned here; they are read later through getDevices.
        CMDWearableSDKInstance.scan(callback, getBridge().getActivity());
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        stopScanCallback callback = new stopScanCallback();
        callback.call = call;
        // The call resolves with no payload, or rejects with a fixed message when the SDK reports
        // an error.
        CMDWearableSDKInstance.stopScanning(callback);
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        getDevicesCallback callback = new getDevicesCallback();
        callback.call = call;
        // The listener receives this class's list only as a starting value. On success it replaces
        // its own reference with the list the SDK returns. This class's field changes only in
        // connect.
        callback.currentPeripheralsList = currentPeripheralsList;

        // Resolution happens in getDevicesCallback, which returns sorted device names rather than
        // device objects.
        CMDWearableSDKInstance.getDevices(callback);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        connectCallback callback = new connectCallback();
        callback.call = call;

        // Update list of found peripherals.
        currentPeripheralsList = CMDWearableSDKInstance.getDevices();

        // The caller must supply "toDevice". When it is absent the method rejects at once, without
        // touching the SDK.
        String deviceName = call.getString("toDevice");
        Log.println(Log.INFO,"Device name",String.valueOf(deviceName));
        if(deviceName != null) {
            CMDWearableDevice device = null;
            // The search walks the freshly fetched list in SDK order. An empty list skips the loop
            // and ends in the "not found" rejection.
            for (int i = 0; i < currentPeripheralsList.size(); i++) {
                // Devices that advertise no name give null here. The null check below skips them,
                // so they can never be chosen.
                String curScanDeviceName = currentPeripheralsList.get(i).getScannedDevice().getDevice().getName();
                Log.println(Log.INFO,"Device " + i,String.valueOf(curScanDeviceName));
                // Look for the corresponding device in the currentPeripheralsList.
                if (curScanDeviceName != null && deviceName.equals(curScanDeviceName)) {
                    Log.println(Log.INFO,"Device found",deviceName);
                    device = currentPeripheralsList.get(i);
                    // The loop stops at the first match, which is passed to connect. The call is
                    // settled by connectCallback, not here.
                    CMDWearableSDKInstance.connect(callback, device);
                    break;
                }
            }
            // device stays null only when no name matched. A successful match hands the call to
            // connectCallback, so exactly one path settles it.
            if(device==null) {
                Log.println(Log.ERROR,"Device not found",deviceName);
                call.reject("Corresponding peripheral not found");
            }
        }else call.reject("No peripheral name given");
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnectCallback callback = new disconnectCallback();
        callback.call = call;

        CMDWearableSDKInstance.disconnect(callback);
    }

    @PluginMethod
    public void getIsConnected(PluginCall call) {
        getIsConnectedCallback callback = new getIsConnectedCallback();
        callback.call = call;

        // The listener resolves with {connected: value}, passing through whatever Boolean the SDK
        // reports.
        CMDWearableSDKInstance.getIsConnected(callback);
    }

    @PluginMethod
    public void getSerialNumber(PluginCall call) {
        getSerialNumberCallback callback = new getSerialNumberCallback();
        callback.call = call;

        // The listener resolves with {serialNumber}, or rejects when the SDK returns no object.
        CMDWearableSDKInstance.getSerialNumber(callback);
    }

    @PluginMethod
    public void getDeviceStatus(PluginCall call) {
        getDeviceStatusCallback callback = new getDeviceStatusCallback();
        callback.call = call;

        // getDeviceStatusCallback flattens the status object into about twenty keys, described
        // there.
        CMDWearableSDKInstance.getDeviceStatus(callback);
    }

    @PluginMethod
    public void getErrorStatus(PluginCall call) {
        getErrorStatusCallback callback = new getErrorStatusCallback();
        callback.call = call;

        // getErrorStatusCallback resolves with three error flags read from the status object's
        // nested error field.
        CMDWearableSDKInstance.getErrorStatus(callback);
    }

    @PluginMethod
    public void sendCommand(PluginCall call) {
        sendCommandCallback callback = new sendCommandCallback();
        callback.call = call;

        // When "command" is absent, the unknown enum value is used. The integer is later mapped
        // back to an enum constant with valueOf.
        int commandValue = call.getInt("command", CCommands.CommandsEnum.unknown.getValue());
        JSArray dataValues = call.getArray("data");
        // The command payload is always four bytes. Positions the caller leaves out, and elements
        // that could not be read, stay 0. Elements past the fourth are ignored.
        byte[] data = new byte[4];
        if (dataValues != null){
            // The loop stops at whichever is shorter, the JS array or four. For example, [1,2]
            // fills bytes 0 and 1 and leaves 2 and 3 at zero.
            for (int i = 0; i < dataValues.length() && i < data.length; i++) {
                try {
                    //Converting "signed char" coming from JS to "unsigned" before storing it to "data".
                    data[i] = (byte) ((int)dataValues.get(i) & 0xFF);
                    // Logs the stored value through the tracer. Java prints bytes as signed, so a
                    // stored 0xFF shows as -1.
                    Tracer.getInstance().addLog(Tracer.TraceType.INFO,"[IONIC] dataConverted " + data[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The enum constant and the four-byte payload travel together in one CCommands object.
        CCommands command = new CCommands(CCommands.CommandsEnum.valueOf(commandValue), data);

        // sendCommandCallback resolves with no payload once the SDK reports no error.
        CMDWearableSDKInstance.setCommands(callback, command);
    }

    @PluginMethod
    public void getRSSI(PluginCall call) {
        getRSSICallback callback = new getRSSICallback();
        callback.call = call;

        // RSSI is read synchronously from the SDK's current device rather than through a callback.
        // The call is resolved only when a device exists and reports itself connected, and
        // rejected otherwise.
        CMDWearableDevice device = CMDWearableSDKInstance.getDevice();
        // Both checks are needed. With no device, calling isConnected would throw. A disconnected
        // device is rejected the same way as a missing one.
        if(device != null && device.isConnected()){
            CRSSI crssi = device.getRSSI();
            JSObject deviceObj = new JSObject();
            // The RSSI value is copied as the SDK reports it, with no conversion.
            deviceObj.put("rssi",crssi.rSSIValue);
            call.resolve(deviceObj);
        } else {
            call.reject("getRSSI Error");
        }
    }

    @PluginMethod
    public void getDeviceName(PluginCall call) {
        getDeviceNameCallback callback = new getDeviceNameCallback();
        callback.call = call;

        // JavaScript's getDeviceName maps to the SDK's machine-name query. The result is returned
        // under "deviceName".
        CMDWearableSDKInstance.getMachineName(callback);
    }

    @PluginMethod
    public void getManufacturerName(PluginCall call) {
        getManufacturerNameCallback callback = new getManufacturerNameCallback();
        callback.call = call;

        // The listener resolves with {manufacturerName}, or rejects on an error or a null result.
        CMDWearableSDKInstance.getManufacturerName(callback);
    }

    @PluginMethod
    public void getModelNumber(PluginCall call) {
        getModelNumberCallback callback = new getModelNumberCallback();
        callback.call = call;

        // The listener resolves with {modelNumber}, read from the number field of the SDK object.
        CMDWearableSDKInstance.getModelNumber(callback);
    }

    @PluginMethod
    public void getHardwareRevision(PluginCall call) {
        getHardwareRevisionCallback callback = new getHardwareRevisionCallback();
        callback.call = call;

        // The hardware and software revision methods follow the same pattern. Each resolves with
        // one version field.
        CMDWearableSDKInstance.getHardwareRevision(callback);
    }

    @PluginMethod
    public void getSoftwareRevision(PluginCall call) {
        getSoftwareRevisionCallback callback = new getSoftwareRevisionCallback();
        callback.call = call;

        CMDWearableSDKInstance.getSoftwareRevision(callback);
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        getDiagnosticsCallback callback = new getDiagnosticsCallback();
        callback.call = call;

        // The listener needs both diagnostics counter sets. If either is missing, the call is
        // rejected.
        CMDWearableSDKInstance.getDiagnostics(callback);
    }

    @PluginMethod
    public void getRawDebugLog(PluginCall call) {
        getRawDebugLogCallback callback = new getRawDebugLogCallback();
        callback.call = call;

        // Raw log bytes come back Base64-encoded. Any of the three onResult overloads can settle
        // this call.
        CMDWearableSDKInstance.getRawDebugLog(callback);
    }

    @PluginMethod
    public void getLogsIndexes(PluginCall call) {
        getLogsIndexesCallback callback = new getLogsIndexesCallback();
        callback.call = call;

        // The listener resolves with an "indexes" array of strings. When the SDK returns no list,
        // it resolves with an empty payload.
        CMDWearableSDKInstance.getLogsIndex(callback);
    }

    @PluginMethod
    public void getLog(PluginCall call) {
        // The index stays a string and goes to the SDK unchanged. If the caller omits it, null is
        // passed along with the SINGLE strategy.
        String index = call.getString("index");
        // "voltage" defaults to true and "asJson" to false. asJson chooses whether "logs" is
        // returned as a JSON string or as an array.
        Boolean voltageMeasured = call.getBoolean("voltage", true);
        Boolean asJson = call.getBoolean("asJson", false);
        getLogCallback callback = new getLogCallback(asJson);
        callback.call = call;

        CMDWearableSDKInstance.getLog(callback, LogsStrategy.SINGLE, index, voltageMeasured);
    }

    @PluginMethod
    public void getNewLogs(PluginCall call) {
        Boolean voltageMeasured = call.getBoolean("voltage", true);
        Boolean asJson = call.getBoolean("asJson", false);
        // getLog, getNewLogs and getAllLogs all use the same listener class. They differ only in
        // strategy and index.
        getLogCallback callback = new getLogCallback(asJson);
        callback.call = call;

        // The caller gives no index here, and an empty index string is passed. Which logs come
        // back is set by the NEW_LOGS_ONLY strategy.
        CMDWearableSDKInstance.getLog(callback, LogsStrategy.NEW_LOGS_ONLY, "",  voltageMeasured);
    }

    @PluginMethod
    public void getAllLogs(PluginCall call) {
        Boolean voltageMeasured = call.getBoolean("voltage", true);
        Boolean asJson = call.getBoolean("asJson", false);
        getLogCallback callback = new getLogCallback(asJson);
        callback.call = call;

        // Same as getNewLogs, except the ALL_LOGS strategy is passed.
        CMDWearableSDKInstance.getLog(callback, LogsStrategy.ALL_LOGS, "", voltageMeasured);
    }

    @PluginMethod
    public void ackLogs(PluginCall call) {
        ackLogsCallback callback = new ackLogsCallback();
        callback.call = call;

        // The listener resolves with {success} taken from the Boolean the SDK reports.
        CMDWearableSDKInstance.ackLogs(callback);
    }

    @PluginMethod
    public void performFOTA(PluginCall call) {
        performFOTACallback callback = new performFOTACallback();
        callback.call = call;

        // A missing "filename" rejects before any file access.
        String binaryFileName = call.getString("filename");

        if (binaryFileName==null) {
            call.reject("Invalid binaryFileName");
            return;
        }

        FileInputStream binaryStream = null;
        try {
            if (binaryFileName.startsWith("file://")) {
                binaryFileName = binaryFileName.replace("file://", "");
            }

            // Handle absolute paths (like cache directory paths)
            File file = new File(binaryFileName);
            // A path that does not exist rejects with the path in the message, before any stream
            // is opened.
            if (!file.exists()) {
                call.reject("File does not exist: " + binaryFileName);
                return;
            }
            // Opening can still fail, for example when permission is denied. Such exceptions are
            // caught below and reported with their message.
            binaryStream = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("Error opening file: " + e.getMessage());
            return;
        }

        if (binaryStream==null)
            call.reject("File " + binaryFileName + " not found !");
        else {
            try {
                // The stream is closed in the finally block once startFOTA returns or throws. Here
                // the call is settled only by an exception. Progress and the final outcome reach
                // JavaScript as events from performFOTACallback.
                CMDWearableSDKInstance.startFOTA(callback, binaryStream);
            } catch (Exception e) {
                call.reject("Error while creating BIN data: " + e.getMessage());
            } finally {
                try { binaryStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Scanning result callback.
     */
    class scanCallback implements CMDWearableInterface.FunctionCallbackListener {
        /**
         * Set by the plugin method right after construction and before the SDK call, so it is
         * never null when onResult runs.
         */
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (scan)
         * Default callback, no response
         * @param sdkError Error if failed
         */
        public void onResult(SDKError sdkError, Object data) {
            // The data argument is ignored. Scan only reports whether it ended without error.
            if (sdkError == null) {
                call.resolve();
            } else {
                call.reject("Scanning Error");
            }
        }

        /**
         * This overload has an empty body. Only the two-argument onResult settles a scan call.
         */
        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Stop Scanning result callback.
     */
    class stopScanCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (stopScan)
         * Default callback, no response
         * @param sdkError Error if failed
         */
        public void onResult(SDKError sdkError, Object data) {
            // Same handling as scanCallback. Only the error or success state matters.
            if (sdkError == null) {
                call.resolve();
            } else {
                call.reject("Stop Scanning Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Get peripherals list result callback.
     */
    class getDevicesCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();
        /**
         * Starts as the plugin's list and is replaced by the SDK result on success. Nothing in
         * this listener reads it afterward.
         */
        private ArrayList<CMDWearableDevice> currentPeripheralsList = null;

        /**
         * Callback called when asynchronous function has ended. (getDevices)
         * @param sdkError Error if failed
         * @param data A list of devices gets from callback
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // List to hold the device names.
                ArrayList<String> listNames = new ArrayList<String>();
                // Unchecked cast. The SDK is expected to deliver an ArrayList of devices, or null,
                // which yields an empty "devices" array.
                ArrayList<CMDWearableDevice> devices = (ArrayList<CMDWearableDevice>) data;
                currentPeripheralsList = devices;
                if (devices != null) {
                    // Collect the names of the returned devices.
                    for (int i = 0; i < devices.size(); i++) {
                        // Names may be null or empty. Both kinds are removed after the loop, not
                        // skipped here.
                        String deviceName = devices.get(i).getScannedDevice().getDevice().getName();
                        // Names are stored at the device's own position, so before filtering the
                        // lists line up one to one.
                        if (listNames.size() < i + 1) {
                            listNames.add(i,deviceName);
                        }
                        else {
                            listNames.set(i, deviceName);
                        }
                    }
                }

                // Drop missing names and sort the rest in alphanumerical order.
                listNames.removeAll(Collections.singleton(null));
                // Removes every empty string as well as every null. A device that is present but
                // unnamed therefore never appears in the result.
                listNames.removeAll(Collections.singleton(""));
                // Natural String order is case-sensitive. For example, ["watch", "Alpha", null,
                // ""] ends as ["Alpha", "watch"], and "Zeta" sorts before "alpha".
                Collections.sort(listNames);

                // Convert list to array (JSONArray will be returned).
                JSONArray listNames_converted = new JSONArray(listNames);

                // Duplicate names are kept. connect picks the first device in SDK order whose name
                // matches.
                ret.put("devices",listNames_converted);
                call.resolve(ret);
            } else {
                call.reject("Get devices error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Connection result callback.
     */
    class connectCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (connect)
         * @param sdkError Error if failed
         * @param data True on success, false otherwise
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // On success the SDK must deliver a non-null Boolean. Unboxing null would throw
                // instead of settling the call.
                boolean result = (boolean) data;
                // false without an SDK error rejects with a different message than an SDK error,
                // so callers can tell them apart.
                if (result == true) {
                    call.resolve();
                } else {
                    call.reject("Connection failed");
                }
            } else {
                call.reject("Connection error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Disconnection result callback.
     */
    class disconnectCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (disconnect)
         * @param sdkError Error if failed
         * @param data True on success, false otherwise
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Same rule as connect: a non-null Boolean is required on success.
                boolean result = (boolean) data;
                if (result == true) {
                    call.resolve();
                } else {
                    call.reject("Disconnection failed");
                }
            } else {
                call.reject("Disconnection error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Get serial number result callback
     */
    class getSerialNumberCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getSerialNumber)
         * @param sdkError Error if failed
         * @param data Serial number
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // The null check separates an empty result from an SDK error, and each rejects
                // with its own message.
                CSerialNumber cSerialNumber = (CSerialNumber)data;
                if (cSerialNumber != null) {
                    ret.put("serialNumber", cSerialNumber.serial);
                    call.resolve(ret);
                } else {
                    call.reject("getSerialNumber Error: Empty object");
                }
            } else {
                call.reject("getSerialNumber Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Get connection state callback.
     */
    class getIsConnectedCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getIsConnected)
         * @param sdkError Error if failed
         * @param data True if connected, false otherwise
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // No unboxing happens here, so whatever Boolean the SDK reports, null included, is
                // put under "connected" unchanged.
                Boolean isConnected = (Boolean)data;
                ret.put("connected", isConnected);
                call.resolve(ret);
            } else {
                call.reject("GetIsConnected error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Initialization callback.
     */
    class initializeCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (initialize)
         * @param sdkError Error if failed
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // toString is called on data, so the SDK must pass a non-null object whenever it
                // reports no error.
                ret.put("value", data.toString());
                call.resolve(ret);

            } else {
                call.reject("SDK failed to initialize");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Turns one CDeviceStatus into a flat JSObject. Enum-like fields appear twice: as their
     * numeric getValue() and as a readable string.
     */
    class getDeviceStatusCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getDeviceStatus)
         * @param sdkError Error if failed
         * @param data Device status object
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CDeviceStatus cDeviceStatus = (CDeviceStatus)data;
                if (cDeviceStatus != null) {
                    // Check the captured data.
                    Log.i("getDeviceStatusCallback", cDeviceStatus.toString());

                    ret.put("timestamp", cDeviceStatus.deviceTime);
                    // state and deviceMode use toString() for their string keys. The three fields
                    // below use name(). The two can differ if the enum overrides toString.
                    ret.put("state", cDeviceStatus.state.getValue());
                    ret.put("stateString", cDeviceStatus.state.toString());
                    ret.put("deviceMode", cDeviceStatus.deviceMode.getValue());
                    ret.put("deviceModeString", cDeviceStatus.deviceMode.toString());
                    ret.put("logsToRead", cDeviceStatus.logsToRead);
                    ret.put("batteryVoltage", cDeviceStatus.batteryVoltage);
                    ret.put("batteryPercent", cDeviceStatus.batteryPercent);
                    ret.put("psuTsFault", cDeviceStatus.psuTsFault.getValue());
                    ret.put("psuTsFaultString", cDeviceStatus.psuTsFault.name());
                    // The battery health field is exposed under the "batteryStatus" keys, not
                    // under a health name.
                    ret.put("batteryStatus", cDeviceStatus.batteryHealth.getValue());
                    ret.put("batteryStatusString", cDeviceStatus.batteryHealth.name());
                    ret.put("measurementMode", cDeviceStatus.measurementMode.getValue());
                    ret.put("measurementModeString", cDeviceStatus.measurementMode.name());
                    // The two temperatures and the heart rate are copied as the model holds them,
                    // with no unit conversion.
                    ret.put("tempSen", cDeviceStatus.tempSen);
                    ret.put("tempMBO", cDeviceStatus.tempMBO);
                    ret.put("heartRate", cDeviceStatus.heartRate);
                    call.resolve(ret);
                } else {
                    call.reject("getDeviceStatus Error: Empty object");
                }
            } else {
                call.reject("getDeviceStatus Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    class getErrorStatusCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getErrorStatus)
         * @param sdkError Error if failed
         * @param data Error status object
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Reads three flags from the nested error object. A status object whose error
                // field is null would throw here.
                CErrorStatus cErrorStatus = (CErrorStatus)data;
                if (cErrorStatus != null) {
                    ret.put("pmicConfigError", cErrorStatus.error.pMICConfigError);
                    ret.put("tempCommError", cErrorStatus.error.tempCommError);
                    ret.put("ppgCommError", cErrorStatus.error.pPGCommError);
                    call.resolve(ret);
                } else {
                    call.reject("getDeviceStatus Error: Empty object");
                }
            } else {
                call.reject("getDeviceStatus Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Has no ret field, because the call resolves with no payload.
     */
    class sendCommandCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;


        /**
         * Callback called when asynchronous function has ended. (sendCommand)
         * Default callback, no response
         * @param sdkError Error if failed
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Command results carry no data, and a rejection carries a fixed message.
                call.resolve();
            } else {
                call.reject("Error sending command");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    class getRSSICallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;

        JSObject ret = new JSObject();
        /**
         * Callback called when asynchronous function has ended. (getRSSI)
         * @param sdkError Error if failed
         * @param data RSSI object
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CRSSI cRSSI = (CRSSI) data;
                if (data != null) {
                    ret.put("rssi", cRSSI.rSSIValue);
                    call.resolve(ret);
                } else {
                    call.reject("getRSSI Error: Empty object");
                }
            } else {
                call.reject("getRSSI Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Returns the machine name from CMachineName.name under "deviceName".
     */
    class getDeviceNameCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getDeviceName)
         * @param sdkError Error if failed
         * @param data Machine name
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CMachineName cMachineName = (CMachineName)data;
                if (cMachineName != null) {
                    ret.put("deviceName", cMachineName.name);
                    call.resolve(ret);
                } else {
                    call.reject("getDeviceName Error: Empty object");
                }
            } else {
                call.reject("getDeviceName Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    class getManufacturerNameCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getManufacturerName)
         * @param sdkError Error if failed
         * @param data Manufacturer name
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CManufacturerName cManufacturerName = (CManufacturerName)data;
                if (cManufacturerName != null) {
                    ret.put("manufacturerName", cManufacturerName.name);
                    call.resolve(ret);
                } else {
                    call.reject("getManufacturerName Error: Empty object");
                }
            } else {
                call.reject("getManufacturerName Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Returns the model number from CModelNumber.number under "modelNumber".
     */
    class getModelNumberCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getModelNumber)
         * @param sdkError Error if failed
         * @param data Model number
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CModelNumber cModelNumber = (CModelNumber)data;
                if (cModelNumber != null) {
                    ret.put("modelNumber", cModelNumber.number);
                    call.resolve(ret);
                } else {
                    call.reject("getModelNumber Error: Empty object");
                }
            } else {
                call.reject("getModelNumber Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {

        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {

        }
    }

    /**
     * Get machine hardware revision callback
     */
    class getHardwareRevisionCallback implements CMDWearableInterface.FunctionCallbackListener {

        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getHardwareRevision)
         * @param sdkError Error if failed
         * @param data Machine hardware version
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CHardwareRevision cHardwareRevision = (CHardwareRevision)data;
                if (cHardwareRevision != null) {
                    // The version is copied as the SDK model holds it.
                    ret.put("hardwareRevision", cHardwareRevision.version);
                    call.resolve(ret);
                } else {
                    call.reject("getHardwareRevision Error: Empty object");
                }
            } else {
                call.reject("getHardwareRevision Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) {}

        @Override
        public void onResult(SDKError sdkError, int i, Object o) { }
    }

    /**
     * Get machine software revision callback
     */
    class getSoftwareRevisionCallback implements CMDWearableInterface.FunctionCallbackListener {

        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getSoftwareRevision)
         * @param sdkError Error if failed
         * @param data Machine software version
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                CSoftwareRevision cSoftwareRevision = (CSoftwareRevision)data;
                if (cSoftwareRevision != null) {
                    ret.put("softwareRevision", cSoftwareRevision.version);
                    call.resolve(ret);
                } else {
                    call.reject("getSoftwareRevision Error: Empty object");
                }
            } else {
                call.reject("getSoftwareRevision Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) { }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) { }
    }

    /**
     * Combines two counter sets, delivered together as one Pair, into one JSObject with 28 keys.
     */
    class getDiagnosticsCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getDiagnostics)
         * @param sdkError Error if failed
         * @param data : Pair object containing both A and B Diagnostics Counters
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Unchecked cast to the expected Pair type. A different object type would throw
                // ClassCastException.
                Pair<CDiagnosticsCountersA, CDiagnosticsCountersB> p = (Pair<CDiagnosticsCountersA, CDiagnosticsCountersB>)data;
                CDiagnosticsCountersA cDiagnosticsA;
                CDiagnosticsCountersB cDiagnosticsB;
                // Both halves must be present. A Pair with one null side rejects as an empty
                // object.
                if ((p != null) && (p.first != null) && (p.second != null)) {
                    cDiagnosticsA = p.first;
                    cDiagnosticsB = p.second;

                    // The two-digit prefixes 00 to 27 make the keys sort in the order they are
                    // written here. The first 15 come from set A.
                    ret.put("00LastChargeDate",           cDiagnosticsA.lastChargeDate);
                    ret.put("01LastChargeDuration",       cDiagnosticsA.lastChargeDuration);
                    ret.put("02LastFullChargeDate",       cDiagnosticsA.lastFullChargeDate);
                    ret.put("03ChargesCount",             cDiagnosticsA.chargesCount);
                    ret.put("04FullChargesCount",         cDiagnosticsA.fullChargesCount);
                    ret.put("05HotBatteryEvents",         cDiagnosticsA.hotBatteryEvents);
                    ret.put("06RTCSyncEvents",            cDiagnosticsA.rTCSyncEvents);
                    ret.put("07PSUErrorEvents",           cDiagnosticsA.pSUErrorEvents);
                    ret.put("08TempSENErrors",            cDiagnosticsA.tempSENErrors);
                    ret.put("09TempMBOErrors",            cDiagnosticsA.tempMBOErrors);
                    ret.put("10PPGSensorErrors",          cDiagnosticsA.pPGSensorErrors);
                    ret.put("11StateMachineWDGResets",    cDiagnosticsA.stateMachineWDGResets);
                    ret.put("12SupervisionWDGResets",     cDiagnosticsA.supervisionWDGResets);
                    ret.put("13USBResets",                cDiagnosticsA.uSBResets);
                    ret.put("14ShipmodeEntry",            cDiagnosticsA.shipmodeEntry);

                    // Keys 15 to 27 come from set B.
                    ret.put("15StandbyTotalTime",         cDiagnosticsB.standbyTotalTime);
                    ret.put("16SearchingTotalTime",       cDiagnosticsB.searchingTotalTime);
                    ret.put("17MeasUnstableTotalTime",    cDiagnosticsB.measUnstableTotalTime);
                    ret.put("18MeasStableTotalTime",      cDiagnosticsB.measStableTotalTime);
                    ret.put("19TempMeasSearching",        cDiagnosticsB.tempMeasSearching);
                    ret.put("20TempMeasUnstable",         cDiagnosticsB.tempMeasUnstable);
                    ret.put("21TempMeasStable",           cDiagnosticsB.tempMeasStable);
                    ret.put("22WristMeas",                cDiagnosticsB.wristMeas);
                    ret.put("23PPGMeas",                  cDiagnosticsB.pPGMeas);
                    ret.put("24AmbAvgStable",             cDiagnosticsB.ambAvgStable);
                    // The float divisor is promoted to double, so the raw value is scaled down by
                    // 1000. For example, 1234 becomes 1.234.
                    ret.put("25IrRatioAvgStable",         (double)cDiagnosticsB.irRatioAvgStable / 1000.0f);
                    ret.put("26AnbAvgUnstable",           cDiagnosticsB.anbAvgUnstable);
                    // Same scaling as key 25. Raw 500 becomes 0.5.
                    ret.put("27IrRatioAvgUnstable",       (double)cDiagnosticsB.irRatioAvgUnstable / 1000.0f);

                    call.resolve(ret);
                } else {
                    call.reject("getDiagnostics Error: Empty object");
                }
            } else {
                call.reject("getDiagnostics Error");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) { }
        @Override
        public void onResult(SDKError sdkError, int i, Object o) { }
    }

    class getLogsIndexesCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Unchecked cast. The SDK is expected to return a list of index strings.
                ArrayList<String> indexList = (ArrayList<String>)data;
                if (indexList != null) {
                    JSArray jsIndexes = new JSArray();
                    // Indexes are copied in the SDK's order. They are not sorted or deduplicated.
                    for (String i : indexList) {
                        jsIndexes.put(i);
                    }
                    ret.put("indexes", jsIndexes);
                    call.resolve(ret);
                } else {
                    // An absent list still resolves, with no "indexes" key, rather than rejecting.
                    call.resolve();
                }
            } else {
                // The SDK error's string form is appended, so the rejection message varies with
                // the failure.
                call.reject("Error setting value " + sdkError.toString());
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) { }
        @Override
        public void onResult(SDKError sdkError, int i, Object o) { }
    }

    /**
     * All three onResult overloads handle the raw debug log. They differ in how "size" is set and
     * whether an error code is passed on.
     */
    class getRawDebugLogCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (getRawDebugLog)
         * @param sdkError Error if failed
         * @param data Raw log data
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Convert data to base64 string
                byte[] logBytes = (byte[])data;
                String b64LogData = Base64.getEncoder().encodeToString(logBytes);
                if (b64LogData != null) {
                    ret.put("b64LogData", b64LogData);
                    // Here "size" is the length of the Base64 text, not the byte count. Ten bytes
                    // give 16 characters.
                    ret.put("size", b64LogData.length());
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else {
                call.reject("Error setting value " + sdkError.toString());
            }
        }

        /**
         * Callback called when asynchronous function has ended. (getRawDebugLog)
         * @param sdkError Error if failed
         * @param o Raw log data
         * @param i Error code, used in the rejection when not 0
         */
        @Override
        public void onResult(SDKError sdkError, Object o, int i) {
            // Same success path as the two-argument overload.
            if (sdkError == null) {
                // Convert data to base64 string
                byte[] logBytes = (byte[])o;
                String b64LogData = Base64.getEncoder().encodeToString(logBytes);
                if (b64LogData != null) {
                    ret.put("b64LogData", b64LogData);
                    ret.put("size", b64LogData.length());
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else if (i != 0) {
                // A non-zero code becomes the rejection's code string. For example, i = 5 rejects
                // with code "5" and the error text as the message.
                call.reject(sdkError.toString(), String.valueOf(i));
            } else {
                call.reject("Error setting value " + sdkError.toString());
            }
        }

        @Override
        public void onResult(SDKError sdkError, int i, Object o) {
            if (sdkError == null) {
                // Convert data to base64 string
                byte[] logBytes = (byte[])o;
                String b64LogData = Base64.getEncoder().encodeToString(logBytes);
                if (b64LogData != null) {
                    ret.put("b64LogData", b64LogData);
                    // In this overload "size" is the integer the SDK passes, not the encoded
                    // length.
                    ret.put("size", i);
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else {
                call.reject("Error setting value " + sdkError.toString());
            }
        }
    }

    /**
     * Shared by getLog, getNewLogs and getAllLogs. The JSON-or-array choice is fixed when the
     * listener is built.
     */
    class getLogCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();
        Boolean asJson = false;

        /**
         * Stores the caller's asJson flag. A null flag would throw when unboxed in onResult.
         */
        public getLogCallback(Boolean resultAsJson) {
            asJson = resultAsJson;
        }

        /**
         * Callback called when asynchronous function has ended. (getLog)
         * @param sdkError Error if failed
         * @param data Log object
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // The SDK must deliver a JSONArray. Null resolves with an empty payload rather
                // than rejecting.
                JSONArray jsonLogArray = (JSONArray)data;
                if (jsonLogArray != null) {
                    // When asJson is true, the array is serialized to one string. Otherwise the
                    // JSONArray is nested directly in the result.
                    if(asJson)
                        ret.put("logs", jsonLogArray.toString());
                    else
                        ret.put("logs",jsonLogArray);
                    // This overload always reports size 0. Only the overload with the int first
                    // carries a size from the SDK.
                    ret.put("size",0);
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else {
                call.reject("Error setting value");
            }
        }

        /**
         * Callback called when asynchronous function has ended. (getLog)
         * @param sdkError Error if failed
         * @param o Log object
         * @param i Error code, used in the rejection when not 0
         */
        @Override
        public void onResult(SDKError sdkError, Object o, int i) {
            if (sdkError == null) {
                JSONArray jsonLogArray = (JSONArray)o;
                if (jsonLogArray != null) {
                    if(asJson)
                        ret.put("logs", jsonLogArray.toString());
                    else
                        ret.put("logs",jsonLogArray);
                    ret.put("size",0);
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else if (i != 0) {
                // As in getRawDebugLogCallback, a non-zero i becomes the rejection code and the
                // error's string form becomes the message.
                call.reject(sdkError.toString(), String.valueOf(i));
            } else {
                call.reject("Error setting value " + sdkError.toString());
            }
        }

        /**
         * Callback called when asynchronous function has ended. (getLog)
         * @param sdkError Error if failed
         * @param o Log object
         */
        @Override
        public void onResult(SDKError sdkError, int i, Object o) {
            if (sdkError == null) {
                JSONArray jsonLogArray = (JSONArray)o;
                if (jsonLogArray != null) {
                    if(asJson)
                        ret.put("logs", jsonLogArray.toString());
                    else
                        ret.put("logs",jsonLogArray);
                    // Reports the SDK-provided count as "size" next to the logs.
                    ret.put("size", i);
                    call.resolve(ret);
                } else {
                    call.resolve();
                }
            } else {
                // Unlike the overload above, this rejection does not include the SDK error text.
                call.reject("Error setting value");
            }
        }
    }

    class ackLogsCallback implements CMDWearableInterface.FunctionCallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has ended. (ackLogs)
         * @param sdkError Error if failed
         * @param data Success boolean
         */
        public void onResult(SDKError sdkError, Object data) {
            if (sdkError == null) {
                // Unboxing requires a non-null Boolean on success. The value is returned as
                // {success}.
                boolean success = (boolean)data;
                ret.put("success", success);
                call.resolve(ret);
            } else {
                call.reject("Error setting value");
            }
        }

        @Override
        public void onResult(SDKError sdkError, Object o, int i) { }
        @Override
        public void onResult(SDKError sdkError, int i, Object o) { }
    }

    /**
     * Never resolves its call. It reports FOTA through the outer plugin's notifyListeners, so
     * JavaScript must subscribe to the three event names.
     */
    public class performFOTACallback implements CMDWearableInterface.FOTACallbackListener {
        PluginCall call;
        JSObject ret = new JSObject();

        /**
         * Callback called when asynchronous function has updated value.
         * @param value Percentage
         * @param isCompleted True when FOTA has finished
         * @param success Contains true if FOTA succeeded, false if failed
         */
        public void onFOTAResult(int value, Boolean isCompleted, Boolean success) {
            // isCompleted and success are unboxed, so the SDK must pass non-null values.
            // Completion events carry no payload.
            if (isCompleted) {
                if (success) {
                    notifyListeners("fotaDidSucceed",null);
                } else {
                    notifyListeners("fotaDidFail",null);
                }
            } else {
                // The same ret object is reused for every progress event, and "progress" is
                // overwritten each time. For example, 40 then 55 sends {progress: 40} then
                // {progress: 55}.
                ret.put("progress", value);
                notifyListeners("fotaDidProgress",ret);
            }

        }
    }
}
