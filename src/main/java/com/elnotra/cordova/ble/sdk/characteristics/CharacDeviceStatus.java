/*
 * Decodes the DEVICESTATUS characteristic of DEVICESERVICE into a CDeviceStatus. The base class
 * calls updateValues() with each received value, and each call rebuilds m_value. getValue()
 * returns that cached object and asks for a read only while m_lastReadUpdate is still zero.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CDeviceStatus;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacDeviceStatus extends AbstractCharacteristicHelper {

    public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;
    public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_DEVICESTATUS;

    private CDeviceStatus m_value = null;

    public CharacDeviceStatus() {
        super(SERVICE_UUID, CHARACTERISTIC_UUID, true, true, false);
    }

    @Override
    protected void updateValues() {
        if (m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDeviceStatus.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] val = getCharacteristicValues(m_gattCharacteristic);
        // An empty value returns before m_readResponseReceived is set, so the read is not marked
        // as answered.
        if (val.length <= 0) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDeviceStatus.updateValues() : Received a GATT characteristic with bad len");
            return;
        }
        try  {
            // The layout read below spans ten bytes: timeStamp in bytes 0 to 3, state in 4,
            // batteryLevel in 5 and 6, flags in 7, batteryStatus in 8 and deviceMode in 9. The
            // multi-byte fields use the LSB helpers.
            m_value = new CDeviceStatus();

            // Extract Device Status bytes
            m_value.timeStamp = ByteBufferManager.get4BytesUnsignedLSB(val, 0);
            // Enum codes go through each valueOf(int). Any exception is logged and leaves this
            // fresh m_value partly filled, yet the read is still marked answered.
            m_value.state = CDeviceStatus.StateEnum.valueOf(ByteBufferManager.getByteUnsigned(val, 4));
            m_value.batteryLevel = ByteBufferManager.get2BytesUnsignedLSB(val, 5);
            m_value.flags.setValue((byte)ByteBufferManager.getByteUnsigned(val, 7));
            m_value.batteryStatus = CDeviceStatus.BatteryStatusEnum.valueOf(ByteBufferManager.getByteUnsigned(val, 8));
            m_value.deviceMode = CDeviceStatus.DeviceModeEnum.valueOf(ByteBufferManager.getByteUnsigned(val, 9));

            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CharacDeviceStatus.updateValues() : value updated");

        } catch (Exception e) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacDeviceStatus.updateValues() : exception " + e.getMessage());
        }
        m_readResponseReceived = true;
    }

    public CDeviceStatus getValue() {
        // Check if we already performed at least one read on this characteristic
        if (m_lastReadUpdate == 0) {
            // Perform a readFromMachine if we never read from machine before, in order to have the current value.
            // After this initial read, no additional read is performed as this characteristic sends
            // notifications.
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "First get request for this notifying characteristic DeviceStatus. A read from machine will be performed.");
            readFromMachine();
        }
        // Later calls return the last decoded value without reading, and the result stays null
        // until a value has been decoded.
        return m_value;
    }

    public String toString() {
        return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
    }

}
