package com.gartaro.plugins.wearable.sdk;

import android.app.Activity;
import android.util.Pair;

import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.Wearable;
import com.gartaro.plugins.wearable.sdk.models.CCommands;
import com.gartaro.plugins.wearable.sdk.models.CDeviceStatus;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersA;
import com.gartaro.plugins.wearable.sdk.models.CDiagnosticsCountersB;
import com.gartaro.plugins.wearable.sdk.models.CMachineName;
import com.gartaro.plugins.wearable.sdk.models.CUsername;
import com.gartaro.plugins.wearable.sdk.models.LogsStrategy;
import com.gartaro.plugins.wearable.sdk.models.SDKError;
import com.gartaro.plugins.wearable.sdk.models.sLogData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class CMDWearableInterface implements CMDWearableScanner.CMDWearableScannerListener
{
    /**
     * Created eagerly when the class loads. The private constructor makes getInstance() the only
     * way in, so every caller shares the scan, connection and log-request state below.
     */
    private static CMDWearableInterface m_instance = new CMDWearableInterface();
    private CMDWearableScanner m_scanner = new CMDWearableScanner();
    private CMDWearableDevice m_connectedDevice = null;

    /**
     * These two slots act as one busy flag. While either is non-null, getRawDebugLog, getLogsIndex
     * and getLog all answer DeviceBusy, so only one log transfer of any kind runs at a time.
     */
    private FunctionCallbackListener m_getLogIndexListener = null;
    private FunctionCallbackListener m_getLogFileListener = null;
    /**
     * Reset to 0 by connect() and at the start of every log request.
     */
    private int m_lastReceivedProgress = 0;
    /**
     * initialize, destroy and getVersion all hand back this same string.
     */
    private String m_sdkConfig = "";

    /**
     * There are three result shapes: plain (error, object); (error, progress, object) for finished
     * downloads with a size; and (error, object, progress), used on failure with a received-packet
     * count. Java picks the overload from where the int argument sits.
     */
    public interface FunctionCallbackListener
    {
        void onResult(SDKError error, Object appliance, int progress);
        void onResult(SDKError error, int progress, Object object);
        void onResult(SDKError error, Object object);
    }

    public interface FOTACallbackListener
    {
        void onFOTAResult(int progress, Boolean isCompleted, Boolean isSucceeded);
    }

    private CMDWearableInterface()
    {
    }

    public static CMDWearableInterface getInstance()
    {
        return m_instance;
    }

    /**
     * Initializes the SDK.<br>It must be called to prepare the SDK before using it.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK configuration string.
     */
    public void initialize(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        listener.onResult(null, m_sdkConfig);
    }

    /**
     * Destroys the SDK.<br>It must be called before closing the application to free all resources used by the SDK.
     * @param listener The object to return the result to through the <i>onResult</i> method.
     */
    public void destroy(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        listener.onResult(null, m_sdkConfig);
    }

    /**
     * Returns the SDK version.
     * @return The SDK version.
     */
    public String getVersion()
    {
        return m_sdkConfig;
    }

    /**
     * Starts the scanning process to search for CCM750s to connect to.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the current CCM750 list.
     */
    public void scan(FunctionCallbackListener listener, Activity context)
    {
        if(listener == null) { return; }

        // A second scan while one is running is rejected, not restarted.
        if(m_scanner.isScanning())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.ScanAlreadyRunning), null);
            return;
        }
        m_scanner.startScan(context, this);
        // This is the list held at this moment. Devices found later must be fetched with
        // getDevices, since the scanner events in this class do nothing.
        listener.onResult(null, m_scanner.getAppliances());
    }

    /**
     * Stops the scanning process.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the current device list.
     */
    public void stopScanning(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(!m_scanner.isScanning())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.ScanNotRunning), null);
            return;
        }
        m_scanner.stopScan();
        listener.onResult(null, m_scanner.getAppliances());
    }

    /**
     * Returns whether the SDK is currently scanning for new CCM750s.
     * @return The boolean indicating whether the SDK is scanning.
     */
    public boolean getIsScanning()
    {
        return m_scanner.isScanning();
    }



    /**
     * Returns the list of discovered wearable devices.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the wearable list.
     */
    public void getDevices(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        listener.onResult(null, m_scanner.getAppliances());
    }


    /**
     * Returns the last received log download progress.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the progress as an integer value.
     */
    public void getProgress(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }

        // Without a live connection the stored progress is withheld and only DeviceNotConnected is
        // reported.
        if(m_connectedDevice != null && m_connectedDevice.isConnected())
        {
            listener.onResult(null, m_lastReceivedProgress);
        }
        else
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
        }
    }

    /**
     * Synchronous form that returns the scanner's list whether or not a scan is running.
     */
    public ArrayList<CMDWearableDevice> getDevices()
    {
        return m_scanner.getAppliances();
    }


    /**
     * Connects the SDK to a wearable.<br> ATTENTION : make sure that the SDK is not connected to another appliance before using this method.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the value which indicates that the connection was successful or not.
     * @param appliance The wearable.
     */
    public void connect(final FunctionCallbackListener listener, final CMDWearableDevice appliance)
    {
        if(listener == null) { return; }
        // Only the target appliance is checked. A different device that is already connected is
        // not detected here, as the Javadoc warns.
        if(appliance.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceAlreadyConnected), false);
            return;
        }


        // Progress left over from an earlier transfer is discarded before the new connection
        // starts.
        m_lastReceivedProgress = 0;
        // appliance.connect() is called off the caller's thread, so onResult is delivered on this
        // worker thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(appliance.connect())
                {
                    // Only a successful connection replaces m_connectedDevice; a failed attempt
                    // leaves the previous value in place.
                    m_connectedDevice = appliance;
                    listener.onResult(null, true);
                }
                else
                {
                    listener.onResult(new SDKError(SDKError.SDKErrorType.ConnectionFailed), false);
                }
            }
        }).start();
    }

    /**
     * Disconnects the SDK from the wearable.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the value which indicates that the disconnection was successful or not.
     */
    public void disconnect(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }


        // Checked on the caller's thread, before the worker starts.
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), false);
            return;
        }

        // Disconnection runs on a worker thread, and the listener is called from there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(m_connectedDevice.disconnect())
                {
                    listener.onResult(null, true);
                    // Cleared only on success. After a failed disconnect, m_connectedDevice stays
                    // set and getIsConnected keeps following the device's own state.
                    m_connectedDevice = null;
                }
                else
                {
                    listener.onResult(new SDKError(SDKError.SDKErrorType.DisconnectionFailed), false);
                }
            }
        }).start();
    }

    /**
     * Returns whether the SDK is currently connected to a wearable.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the boolean indicating whether the SDK is connected to a wearable.
     */
    public void getIsConnected(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        listener.onResult(null, (m_connectedDevice != null && m_connectedDevice.isConnected()));
    }

    /**
     * Returns whether the SDK is currently connected to a wearable.
     * @return The boolean indicating whether the SDK is connected to a wearable.
     */
    public boolean getIsConnected()
    {
        return (m_connectedDevice != null && m_connectedDevice.isConnected());
    }

    /**
     * Null before the first successful connect() and after a successful disconnect().
     */
    public CMDWearableDevice getDevice() { return m_connectedDevice; }








    // CCM07 specific
    /**
     * Returns the serial number of the connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the CCM750 serial number.
     */
    public void getSerialNumber(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        // Every device query checks for a live connection first, and otherwise reports
        // DeviceNotConnected with a null result.
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getSerialNumber());
    }

    /**
     * Returns the status of the connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the CCM750 status.
     */
    public void getDeviceStatus(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getDeviceStatus());
    }

    /**
     * Returns the error packet of the CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the CCM750 error packet.
     */
    public void getErrorStatus(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getErrorStatus());
    }

    public void setCommands(FunctionCallbackListener listener, CCommands model)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        // The model passed in is echoed back, not read again from the device.
        m_connectedDevice.setCommands(model);
        listener.onResult(null, model);
    }

    /**
     * Returns the configuration of the connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the CCM750 configuration.
     */
    public void getDeviceConfig(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getDeviceConfig());
    }

    /**
     * Returns the latest RSSI value of the CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the CCM750 RSSI (signal strength).
     */
    public void getRSSI(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getRSSI());
    }

    /**
     * Returns the machine name of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the machine name.
     */
    public void getMachineName(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getMachineName());
    }

    /**
     * Sets the machine name of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the machine name that was set.
     */
    public void setMachineName(FunctionCallbackListener listener, CMachineName model)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        // Echoes the given model; the name is not read back from the device.
        m_connectedDevice.setMachineName(model);
        listener.onResult(null, model);
    }

    /**
     * Returns the diagnostics indexes of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error and the pair of <i>CDiagnosticsCountersA</i> object and <i>CDiagnosticsCountersB</i> object.
     */
    public void getDiagnostics(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        // The two counter sets are read one after the other and returned together as a Pair, with
        // A first and B second.
        CDiagnosticsCountersA diagA = m_connectedDevice.getDiagnosticsCountersA();
        CDiagnosticsCountersB diagB = m_connectedDevice.getDiagnosticsCountersB();
        listener.onResult(null, new Pair<CDiagnosticsCountersA, CDiagnosticsCountersB>(diagA, diagB));
    }

    /**
     * Returns the diagnostics A indexes of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error and the <i>CDiagnosticsCountersA</i> object.
     */
    public void getDiagnosticsCountersA(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getDiagnosticsCountersA());
    }

    /**
     * Returns the diagnostics B indexes of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error and the <i>CDiagnosticsCountersB</i> object.
     */
    public void getDiagnosticsCountersB(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getDiagnosticsCountersB());
    }


    /**
     * Returns the raw debug log of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error, and the raw debug log (with its size in bytes when available).
     */
    public void getRawDebugLog(final FunctionCallbackListener listener)
    {
        if(listener == null) { return; }

        try
        {
            // no read request pending
            if(m_getLogIndexListener != null || m_getLogFileListener != null)
            {
                listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceBusy), null);
                return;
            }

            // The slot is claimed before the connection check, so every exit below must set it
            // back to null. A path that skipped this would leave every later log request failing
            // as DeviceBusy.
            m_getLogFileListener = listener;
            m_lastReceivedProgress = 0;

            // not connected
            if(m_connectedDevice == null || !m_connectedDevice.isConnected())
            {
                // Reported through the claimed slot and then released, so the busy rule holds on
                // this path too.
                m_getLogFileListener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
                m_getLogFileListener = null;
                return;
            }

            m_connectedDevice.getRawDebugLog(new CMDWearableDevice.CMDWearableLogsListener() {
                @Override
                public void onGetLogIndex(ArrayList<String> indexes, SDKError error) {

                }

                @Override
                public void onGetLogFile(byte[] log, SDKError error) {
                    // Success uses the (error, int, Object) overload: the byte count goes into the
                    // progress argument and the raw bytes into the object. Moving the int to
                    // another position would pick a different overload and change which callback
                    // the app receives.
                    if(error == null)
                        listener.onResult(null, log.length, log);
                    else
                        listener.onResult(error, null);
                    // The slot is freed only after the listener returns, so a new log request
                    // started from inside onResult is still rejected as DeviceBusy.
                    m_getLogFileListener = null;
                }

                @Override
                public void onGetLogFile(byte[] log, SDKError error, int receivedPacketsCount) {
                    // With a packet count, success reports only the bytes through the two-argument
                    // overload. Failure uses (error, Object, int), with a null object and the
                    // number of packets received so far as progress.
                    if(error == null)
                        listener.onResult(null, log);
                    else
                        listener.onResult(error, null, receivedPacketsCount);
                    m_getLogFileListener = null;
                }

                @Override
                public void onProgress(int progress) {
                    m_lastReceivedProgress = progress;
                }
            });

        }
        catch(Exception ex)
        {
            // Reports ExceptionError and frees the slot so the busy flag does not stay set.
            listener.onResult(new SDKError(SDKError.SDKErrorType.ExceptionError), null);
            m_getLogFileListener = null;
            return;
        }
    }


    /**
     * Returns the log index of a connected CCM750
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error and the logs indexes.
     */
    public void getLogsIndex(final FunctionCallbackListener listener)
    {
        if(listener == null) {
            return;
        }

        try
        {
            // no read request pending
            if(m_getLogIndexListener != null || m_getLogFileListener != null)
            {
                listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceBusy), null);
                return;
            }

            // Index requests use their own slot but block file requests too. The same
            // claim-then-release rule applies on every exit.
            m_getLogIndexListener = listener;
            m_lastReceivedProgress = 0;

            // not connected
            if(m_connectedDevice == null || !m_connectedDevice.isConnected())
            {
                m_getLogIndexListener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
                m_getLogIndexListener = null;
                return;
            }

            m_connectedDevice.getLogIndex(new CMDWearableDevice.CMDWearableLogsListener() {
                @Override
                public void onGetLogIndex(ArrayList<String> indexes, SDKError error) {
                    if(error == null)
                        listener.onResult(null, indexes);
                    else
                        listener.onResult(error, null);
                    // Cleared after the callback, as in the file paths, so nested requests from
                    // onResult see DeviceBusy.
                    m_getLogIndexListener = null;
                }

                @Override
                public void onGetLogFile(byte[] log, SDKError error) {

                }

                @Override
                public void onGetLogFile(byte[] log, SDKError error, int receivedPacketsCount) {

                }

                @Override
                public void onProgress(int progress) {
                    m_lastReceivedProgress = progress;
                }
            });

        }
        catch(Exception ex)
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.ExceptionError), null);
            m_getLogIndexListener = null;
            return;
        }
    }

    public void getLog(final FunctionCallbackListener listener, LogsStrategy strategy, String lastLogId, Boolean useLdrTemperatureScale)
    {
        if(listener == null) { return; }

        try
        {
            // no other getLogFile request or getLogIndex request pending.
            if(m_getLogFileListener != null || m_getLogIndexListener != null)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CSV750SDKInterface.getLog(): a process is already running");
                listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceBusy), null);
                return;
            }


            m_getLogFileListener = listener;
            m_lastReceivedProgress = 0;


            if(m_connectedDevice == null || !m_connectedDevice.isConnected())
            {
                m_getLogFileListener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
                m_getLogFileListener = null;
                return;
            }


            // strategy and lastLogId are passed through unchanged; this class does not interpret
            // them.
            m_connectedDevice.getLogs(new CMDWearableDevice.CMDWearableLogsListener() {
                @Override
                public void onGetLogIndex(ArrayList<String> indexes, SDKError error) { }

                @Override
                public void onGetLogFile(byte[] log, SDKError error) {
                    if(error == null)
                    {
                        JSONArray jsonlogs = new JSONArray();
                        // A null or zero-length log skips the parser and is reported as an empty
                        // JSON array.
                        if(log != null && log.length > 0)
                        {
                            // Uses the useLdrTemperatureScale value captured when getLog was
                            // called, not one read later.
                            jsonlogs = sLogData.parseLogs(log, useLdrTemperatureScale);
                        }
                        // The progress argument carries the raw byte count, not a percentage. For
                        // example, a 4096-byte download reports 4096 next to the parsed array.
                        listener.onResult(null, log == null ? 0 : log.length, jsonlogs);
                    }
                    else
                    {
                        listener.onResult(error, null);
                    }

                    m_getLogFileListener = null;
                }

                @Override
                public void onGetLogFile(byte[] log, SDKError error, int receivedPacketsCount) {
                    if(error == null)
                    {
                        JSONArray jsonlogs = new JSONArray();
                        if(log != null && log.length > 0)
                        {
                            jsonlogs = sLogData.parseLogs(log, useLdrTemperatureScale);
                        }
                        listener.onResult(null, log == null ? 0 : log.length, jsonlogs);
                    }
                    else
                    {
                        // On failure the packet count received so far goes out as the progress
                        // argument, with a null object.
                        listener.onResult(error, null, receivedPacketsCount);
                    }

                    m_getLogFileListener = null;
                }

                @Override
                public void onProgress(int progress) {
                    m_lastReceivedProgress = progress;
                }
            }, strategy, lastLogId);
        }
        catch(Exception ex)
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.ExceptionError), null);
            m_getLogFileListener = null;
            return;
        }
    }


    /**
     * Acknowledges the logs of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the acknowledgement result.
     */
    public void ackLogs(final FunctionCallbackListener listener)
    {
        if(listener == null) { return; }

        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        // The device's boolean is the outcome, and the error stays null even when it is false.
        boolean res = m_connectedDevice.ackLogs();
        listener.onResult(null, res);
    }

    /**
     * Returns the username of a connected CCM750
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned value is the SDK error or null if there was no error and the username.
     */
    public void getUsername(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }

        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        listener.onResult(null, m_connectedDevice.getUsername());
    }

    /**
     * Sets the username of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the username that was set.
     * @param model The username value.
     */
    public void setUsername(FunctionCallbackListener listener, CUsername model)
    {
        if(listener == null) { return; }

        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }

        // Echoes the given model; the username is not read back from the device.
        m_connectedDevice.setUsername(model);
        listener.onResult(null, model);
    }




    // BLE DEVICE INFO

    /**
     * Returns the manufacturer name of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the manufacturer name.
     */
    public void getManufacturerName(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getManufacturerName());
    }

    /**
     * Returns the model number of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the model number.
     */
    public void getModelNumber(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getModelNumber());
    }

    /**
     * Returns the hardware revision of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the hardware revision.
     */
    public void getHardwareRevision(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getHardwareRevision());
    }

    /**
     * Returns the software revision of a connected CCM750.
     * @param listener The object to return the result to through the <i>onResult</i> method.<br>The returned values are the SDK error or null if there was no error and the software revision.
     */
    public void getSoftwareRevision(FunctionCallbackListener listener)
    {
        if(listener == null) { return; }
        if(m_connectedDevice == null || !m_connectedDevice.isConnected())
        {
            listener.onResult(new SDKError(SDKError.SDKErrorType.DeviceNotConnected), null);
            return;
        }
        listener.onResult(null, m_connectedDevice.getSoftwareRevision());
    }

    /**
     * Launches the Firmware Over The Air process on the connected device.
     * @param callback Receives the transfer progress through <i>onFOTAResult</i>, and a final completed result once the file has been sent.
     * @param data The file stream.
     */
    public void startFOTA(Wearable.performFOTACallback callback, InputStream data) throws IOException
    {
        // The whole firmware image is read into memory before the device listener is changed. An
        // IOException from the stream therefore leaves the device untouched. The stream is not
        // closed here.
        ByteBuffer dataBuffer = readToByteBuffer(data);

        // Call only after a successful connect(), because m_connectedDevice is used directly
        // below.
        CMDWearableDevice.CMDWearableDeviceListener fotaListener = new CMDWearableDevice.CMDWearableDeviceListener() {
            @Override
            public void onBLEConnection() {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onBLEConnection");
            }

            @Override
            public void onBLEDisconnection() {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onBLEDisconnection");
            }

            @Override
            public void onBSTConnection() {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onBSTConnection");
            }

            @Override
            public void onBSTDisconnection() {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onBSTDisconnection");
            }

            @Override
            public void onSetSceneDataProgress(int progress) {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onSetSceneDataProgress " + progress);
                // Intermediate progress is reported as neither completed nor succeeded.
                callback.onFOTAResult(progress, false, false);
            }

            @Override
            public void onSetSceneExtraData(String extraData) {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onSetSceneExtraData");
            }

            @Override
            public void onBSTError(String error) {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onBSTError");
            }

            @Override
            public void onFileSent(boolean fileSentSuccess, Long fileSentSize) {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.startFOTA():onFileSent");

                // The final result runs on a new thread, not on the thread that delivered
                // onFileSent. It reports progress 100, completed, and whether the file was sent.
                Runnable action = new Runnable() {
                    public void run() {
                        callback.onFOTAResult(100, true, fileSentSuccess);
                    }
                };
                new Thread(action).start();
            }
        };
        // The FOTA listener is installed before the transfer starts, so the first progress events
        // reach it.
        m_connectedDevice.setListener(fotaListener);
        m_connectedDevice.startFota(dataBuffer);
    }



    /**
     * Polls periodically the machine state.<br>useful to know if the machine is sending its fota state value.<br>
     * If the machine is disconnected or if it takes more than 2 minutes to send the fota succeeded value, then it failed.
     * @return true if the SmartCheck machine fota state value is FotaSucceeded before 2 minutes. False otherwise.<br>Note : DeviceTransferAborded value will be noticed as a failure (return false)
     */
    private Boolean waitForFOTAsuccess()
    {
        Calendar time = Calendar.getInstance();
        long startTime = time.getTimeInMillis();
        // Starting at 0 lets the loop run its first status check before any time is measured.
        long currentTime = 0;
        // 2 min = 120000 ms. With a 2000 ms sleep per round, that allows about 60 polls before the
        // wait ends.
        long boundaryTime = 1000 * 60 * 2; // 2 minutes

        // The loop ends on disconnection, on reaching FotaSucceed, or once the measured time
        // passes the limit. Time is measured only after each sleep, so the last check can fall
        // slightly past 120 s.
        while(m_connectedDevice.isConnected() && currentTime < boundaryTime && m_connectedDevice.getDeviceStatus().state != CDeviceStatus.DeviceStateEnum.FotaSucceed)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed; polling continues until a loop condition ends it.
                e.printStackTrace();
            }
            time = Calendar.getInstance();
            currentTime = time.getTimeInMillis() - startTime;
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.waitForFOTAsuccess() waiting for machine to return fota status. Current status:" + m_connectedDevice.getDeviceStatus().state.getValue() + "Waited time :" + currentTime / 1000 + " s");
        }
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.waitForFOTAsuccess() returned status:" + m_connectedDevice.getDeviceStatus().state.getValue());
        // The result depends only on the state read here, not on which loop condition ended the
        // wait.
        if(m_connectedDevice.getDeviceStatus().state != CDeviceStatus.DeviceStateEnum.FotaSucceed)
        {
            return false;
        }
        return true;
    }

    /**
     * Polls periodically if the SmartCheck machine reconnected or not.
     * @param serialNumber the identifier used to reconnect to the desired machine.
     * @return true if the SmartCheck machine reconnected before the timeout.
     */
    private Boolean waitForReconnectionAfterFOTA(String serialNumber)
    {
        Calendar time = Calendar.getInstance();
        long startTime = time.getTimeInMillis();
        long currentTime = 0;
        // 10 min = 600000 ms. With 5000 ms between attempts, that gives about 120 reconnection
        // tries.
        long boundaryTime = 1000 * 60 * 10; // 10 minutes

        // connect(serialNumber) is evaluated before the time check. So at least one attempt is
        // always made, and one last attempt runs when the limit has just been passed.
        while(!m_connectedDevice.connect(serialNumber) && currentTime < boundaryTime)
        {
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            time = Calendar.getInstance();
            currentTime = time.getTimeInMillis() - startTime;
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.waitForReconnectionAfterFOTA() waiting for machine to reconnect. Waited time : " + currentTime / 1000 + " s");
        }
        // Success is judged by isConnected(), not by the last value connect() returned.
        if(m_connectedDevice.isConnected())
        {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CMDWearableInterface.waitForReconnectionAfterFOTA() machine reconnected");
            return true;
        }
        return false;
    }

    /**
     * Read an InputStream to a ByteBuffer.
     */
    static ByteBuffer readToByteBuffer(InputStream inputStream) throws IOException
    {
        // Reads in 1024-byte chunks until read() returns -1. An empty stream yields a zero-length
        // buffer, and the stream is left open for the caller.
        byte[] buffer = new byte[1024];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        while ((bytesRead = inputStream.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
        // wrap() gives position 0 and limit equal to the bytes read. For example, 2500 bytes read
        // as 1024 + 1024 + 452 gives a limit of 2500.
        return ByteBuffer.wrap(output.toByteArray());
    }








    /**
     * Scanner events are ignored here; callers poll getDevices for updates.
     */
    @Override
    public void onStarted()
    {
    }

    @Override
    public void onStopped()
    {
    }

    @Override
    public void onListContentChanged()
    {
    }

    @Override
    public void onDiscovered(CMDWearableDevice appliance) {

    }

}
