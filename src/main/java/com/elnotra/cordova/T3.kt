/*
 * Exposes a BLE thermometer SDK to JavaScript as a Capacitor plugin. Each plugin method builds a
 * small callback object, stores the PluginCall in it and hands it to the shared
 * ThermoConnInterface singleton, so the SDK's later onResult decides whether the call resolves or
 * rejects. Scanning fills the SDK's device list, and connect looks up a peripheral in that list by
 * address, so connect only finds devices the SDK has already collected. FOTA reads a base64
 * firmware file from app storage and reports progress, success and failure as listener events
 * rather than through the call, and every log line is also forwarded to JavaScript as a "log"
 * event.
 */
package com.elnotra.cordova

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.elnotra.cordova.ble.sdk.ThermoConnDevice
import com.elnotra.cordova.ble.sdk.ThermoConnInterface
import com.elnotra.cordova.ble.sdk.models.CCommands
import com.elnotra.cordova.ble.sdk.models.CDeviceStatus
import com.elnotra.cordova.ble.sdk.models.SDKError
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONException

@CapacitorPlugin
class T3: Plugin()
    {
    /**
     * Snapshot of the SDK's found devices. It stays null until connect refreshes it from
     * ThermoConnSDKInstance.getDevices() before searching.
     */
    private var currentPeripheralsList            : ArrayList<ThermoConnDevice>? = null
    /**
     * Shared SDK singleton that every plugin method delegates to.
     */
    var ThermoConnSDKInstance                     : ThermoConnInterface          = ThermoConnInterface.getInstance()
        // start SDK initialization
    @PluginMethod
    fun initialize(call: PluginCall)
        {
        // On success the call resolves with the SDK's status, as text, under "value".
        ThermoConnSDKInstance.initialize(initializeCallback().apply { this.call = call })
        }


        // scan BLE devices
    @PluginMethod
    fun scan(call: PluginCall)
        {
        // The scan callback resolves with no payload. Found devices are read afterwards through
        // getDevices.
        ThermoConnSDKInstance.scan(scanCallback().apply { this.call = call }, activity)
        }

        // stop BLE scanning
    @PluginMethod
    fun stopScan(call: PluginCall)
        {
        ThermoConnSDKInstance.stopScanning(stopScanCallback().apply { this.call = call })
        }

        // get BLE found devices addresses in an array under the "devices" key
    @PluginMethod
    fun getDevices(call: PluginCall)
        {
        ThermoConnSDKInstance.getDevices(getDevicesCallback().apply {
            this.call = call
            // This copies the plugin's list into the callback. The callback then replaces its own
            // field with the SDK's result and leaves the plugin's field unchanged.
            currentPeripheralsList = this@T3.currentPeripheralsList
        })
        }

        // connect to a specified BLE peripheral by giving the address of the peripheral
    @PluginMethod
    fun connect(call: PluginCall)
        {
        val connectCallback = connectCallback().apply { this.call = call }
        // The list is taken fresh from the SDK on each connect, so it includes every device found
        // since the last call.
        currentPeripheralsList = ThermoConnSDKInstance.getDevices()
            // get the address of the device sent from Javascript
        val targetAddress = call.getString("toDevice")
        log("Device name $targetAddress")
            // search between found peripherals one with that address
        var deviceToConnect: ThermoConnDevice? = null
        currentPeripheralsList!!.apply {
            for (i in this.indices)
                {
                val device = this[i]
                val deviceAddress = device.scannedDevice.device.address
                log("Device $i $deviceAddress")
                // Addresses are compared as exact strings, so letter case must match what the SDK
                // reports. A missing toDevice matches nothing and ends in the reject below.
                if (targetAddress == deviceAddress)
                    {
                    log("Device $targetAddress")
                    deviceToConnect = this[i]
                    ThermoConnSDKInstance.connect(connectCallback, deviceToConnect!!)
                    }
                }
            // The call is answered here only when no address matched. On a match, connectCallback
            // answers it once the SDK reports.
            if (deviceToConnect == null)
                {
                log("Device not found $targetAddress")
                call.reject("Corresponding peripheral not found")
                }
            }
        }

        // do fota with the fw file named by the "filename" parameter (without extension), read from the "fw" folder of the app files directory
    @PluginMethod
    fun performFOTA(call: PluginCall)
        {
        log("Perform FOTA starting")
        // As a local class, this captures the plugin instance, so it can call notifyListeners and
        // log directly.
        class performFOTACallback : ThermoConnInterface.FOTACallbackListener
            {
            var call: PluginCall? = null
            // One JSObject is reused for every progress event, and its "progress" key is
            // overwritten each time.
            var ret = JSObject()

            override fun onFOTAResult(status: Int, finished: Boolean, success: Boolean)        // FW write status, finished flag, and success flag
                {
                // Results go only to listeners. This callback never resolves or rejects the stored
                // call.
                if (finished)                                                                // true if fw writing finished
                    {
                    if (success)
                                                                                             // fw writing finished successfully
                        notifyListeners("fotaDidSucceed", null)
                    else
                                                                                             // fw writing failed
                        notifyListeners("fotaDidFail", null)
                    }
                else
                    {
                    ret.put("progress", status)                                              // if not finished, then this status is the fw writing progress
                    notifyListeners("fotaDidProgress", ret)
                    }
                }

            override fun onLog(logData: String)
                {
                log("performFOTACallback: " + logData)                                            // FW writing log data
                }
            }

        val performFOTACallback = performFOTACallback().apply { this.call = call }

        val fileDeclaration = "data:application/octet-stream;base64,"
        // A missing filename rejects and returns before any file access.
        val fileName = call.getString("filename") ?: run {
            call.reject("FW filename must be defined!")
            return
        }
        var fwStream: InputStream? = null
        try
            {
            // For example, filename "fw_1" reads "<filesDir>/fw/fw_1.bin".
            val path = context.filesDir.path + "/fw/" + fileName + ".bin"
            // The file holds data-URI text. Decoding starts at byte 37, the length of
            // fileDeclaration, so those bytes are dropped without being checked and the rest is
            // taken as base64. A missing file, content shorter than the prefix or invalid base64
            // throws and lands in the catch below.
            val base64Data = File(path).readBytes().decodeToString(fileDeclaration.length)
            val fwData = Base64.decode(base64Data, Base64.DEFAULT)
            fwStream = ByteArrayInputStream(fwData)
            // Logs the decoded byte count under the tag "fwFileSize", e.g. "fwFileSize: 1024".
            log("${fwData.size}", "fwFileSize")
            log("FW file found")
            }
        catch (e: Exception)
            {
            e.printStackTrace()
            log("Error getting file " + e.message)
            call.reject("Error getting file " + e.message)
            return
        }

        // The catch above has already answered a failed read or decode, so fwStream is set here.
        if (fwStream == null)
            {
            log("FW file $fileName not found !")
            call.reject("FW file $fileName not found !")
            }
        else
            {
            try
                {
                // Only exceptions thrown synchronously by startFOTA reject the call here. Later
                // outcomes arrive as events through performFOTACallback.
                ThermoConnSDKInstance.startFOTA(
                    performFOTACallback,
                    fwStream
                )
                }
            catch (e: Exception)
                {
                log("Error while creating BIN data: " + e.message)
                call.reject("Error while creating BIN data: " + e.message)
                }
            }
        }

        // abort fota
    @PluginMethod
    fun abortFOTA(call: PluginCall)
        {
        log( "Aborting FOTA")
        class abortFOTACallback : ThermoConnInterface.FunctionCallbackListener
            {
            var call: PluginCall? = null

            override fun onResult(error: SDKError?, ret: Any?)
                {
                if (error == null)
                    call.resolve()
                else
                    call.reject("Error aborting FOTA")
                }
            }
        // The call is answered only once the SDK reports the abort result.
        ThermoConnSDKInstance.abortFOTA(abortFOTACallback().apply { this.call = call })
        }

        // send a command, given a CCommands command code and an optional data array
    @PluginMethod
    fun sendCommand(call: PluginCall)
        {
        // used array is 4 element long
        val sendCommandCallback = sendCommandCallback().apply { this.call = call }

            // JS to JAVA data conversion
        val defaultCommand  = CCommands.CommandEnum.unknown.value
        // A missing "command" falls back to the value of CommandEnum.unknown.
        val commandInt      = call.getInt("command", defaultCommand)!!
        val commandData     = call.getArray("data")


        log("Send command $commandInt $commandData")
        // The payload is always 4 bytes. Shorter arrays leave trailing zeros, and elements after
        // the fourth are ignored.
        val dataLength      = 4
        val commandDataBytes = ByteArray(dataLength)
        if (commandData != null)
            {
                for (i in 0 until minOf(commandData.length(), dataLength))
                    {
                    try
                        {
                        // Each element must be a number and keeps only its low 8 bits: 300 becomes
                        // 44, and 255 becomes the signed byte -1. Other elements stay 0.
                        commandDataBytes[i] = (commandData.getInt(i) and 0xff).toByte()
                        }
                    catch (e: JSONException)
                        {
                        e.printStackTrace()
                        }
                    }
            }

        // The struct is built with unknown and then given the requested command.
        val command = CCommands.CommandEnum.valueOf(commandInt)
        val commandStruct = CCommands(CCommands.CommandEnum.unknown, commandDataBytes)
        commandStruct.command = command
        // For a start command, the SDK's measurement status buffer is cleared before setCommands
        // sends the command, in that order.
        if ( command == CCommands.CommandEnum.start)
            {
            ThermoConnSDKInstance.resetMeasurementStatusBuffer()
            }
        ThermoConnSDKInstance.setCommands(sendCommandCallback, commandStruct)
        }

    class connectCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret = JSObject()
        // Here status is cast to Boolean. False means the SDK answered without error but did not
        // connect, which rejects with "Connection failed".
        override fun onResult(error: SDKError?, status: Any)
            {
            if (error == null)
                {
                if (status as Boolean)
                    call!!.resolve()
                else
                    call!!.reject("Connection failed")
                }
            else
                call!!.reject("Connection error")
            }
        }

    class getDeviceStatusCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret= JSObject()

        override fun onResult(error: SDKError?, data: Any?)
            {
            if (error == null)
                {
                // Data can be null even when there is no error, and that case rejects with "Empty
                // object".
                val status: CDeviceStatus? = data as CDeviceStatus?
                Log.i("getDeviceStatusCallback", status.toString())
                if (status != null)
                    {
                    // Enum fields are sent twice, as a numeric value and as text. State and mode
                    // use toString(), and battery state uses name.
                    ret.put("timestamp", status.timeStamp)
                    ret.put("state", status.state.value)
                    ret.put("stateString", status.state.toString())
                    ret.put("deviceMode", status.deviceMode.value)
                    ret.put("deviceModeString", status.deviceMode.toString())
                    ret.put("batteryLevel", status.batteryLevel)
                    ret.put("batteryState", status.batteryStatus.value)
                    ret.put("batteryStateString", status.batteryStatus.name)
                    ret.put("unSyncedLogs", status.flags.deviceFlags_UnSyncedLogs)
                    ret.put("PSUEnable", status.flags.deviceFlags_PSUEnable)
                    ret.put("measureInProgress", status.flags.deviceFlags_MeasureInProgress)

                    call!!.resolve(ret)
                    }
                else
                    call!!.reject("getDeviceStatus Error: Empty object")
                }
            else
                call!!.reject("getDeviceStatus Error")
            }
        }

    class getDevicesCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret= JSObject()
        var currentPeripheralsList: ArrayList<ThermoConnDevice>? = null

        override fun onResult(error: SDKError?, devices: Any?)
            {
            if (error == null)
                {
                val stringDevices = ArrayList<String?>()
                @Suppress("UNCHECKED_CAST")
                currentPeripheralsList = (devices as ArrayList<ThermoConnDevice>?)
                if (currentPeripheralsList != null)
                    {
                    for (i in currentPeripheralsList!!.indices)
                        {
                        val device = currentPeripheralsList!![i]
                        val deviceAddress = device.scannedDevice.device.address
                        // stringDevices grows by one entry per device, so this branch always adds,
                        // and indices stay aligned with the device list until the filtering below.
                        if (stringDevices.size < i + 1)
                            {
                            stringDevices.add(deviceAddress)
                        }
                        else
                            {
                            stringDevices[i] = deviceAddress
                            }
                        }
                    }
                // Null and empty addresses are removed after the loop, e.g. [A, null, ""] becomes
                // [A]. After that, positions in the result no longer match device indices.
                stringDevices.removeAll(setOf(null))
                stringDevices.removeAll(setOf(""))

                ret.put("devices", JSONArray(stringDevices))
                call!!.resolve(ret)
                }
            else
                call!!.reject("Get devices error")
            }
        }

    class initializeCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret= JSObject()
        override fun onResult(error: SDKError?, status: Any)
            {
            if (error == null)
                {
                // The status is sent as its text form under "value".
                ret.put("value", status.toString())
                call!!.resolve(ret)
                }
            else
                call!!.reject("SDK failed to initialize")
            }
        }

    class scanCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret= JSObject()
        override fun onResult(error: SDKError?, status: Any?)
            {
            if (error == null)
                {
                call!!.resolve()
                }
            else
                call!!.reject("Scanning Error")
            }
        }

    class sendCommandCallback : ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null

        override fun onResult(error: SDKError?, ret: Any?)
            {
            if (error == null)
                call?.resolve()
            else
                call?.reject("Error sending command")
            }
        }

    class stopScanCallback: ThermoConnInterface.FunctionCallbackListener
        {
        var call: PluginCall? = null
        var ret= JSObject()
        override fun onResult(error: SDKError?, status: Any?)
            {
            if (error == null)
                {
                call!!.resolve()
                }
            else
                call!!.reject("Stop Scanning Error")
            }
        }

    @PluginMethod                                    // request getting device status message
    fun getDeviceStatus(call: PluginCall)
        {
        // The result is mapped into a flat object by getDeviceStatusCallback.
        ThermoConnSDKInstance.getDeviceStatus(getDeviceStatusCallback().apply { this.call = call })
        }

    // window flags are changed on the main thread
    @PluginMethod
    fun enableWakeLock(call: PluginCall)
        {
        // The call resolves right away, before the posted flag change has run on the main thread.
        Handler(android.os.Looper.getMainLooper()).post(Runnable {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) })
        call.resolve()
        }

    @PluginMethod
    fun disableWakeLock(call: PluginCall)
        {
        // This clears the same flag as enableWakeLock, and likewise resolves without waiting for
        // the posted change.
        Handler(android.os.Looper.getMainLooper()).post(Runnable {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) })
        call.resolve()
        }

    /**
     * Writes to Logcat under the tag "T3" as "tag: message" and emits a "log" event with "key" and
     * "msg". For example, log("1024", "fwFileSize") logs "fwFileSize: 1024".
     */
    private fun log(message: String, tag: String = "default"){
        Log.println(Log.INFO, "T3", "$tag: $message")
        notifyListeners("log", JSObject().put("key", tag).put("msg", message))
        }
    }
