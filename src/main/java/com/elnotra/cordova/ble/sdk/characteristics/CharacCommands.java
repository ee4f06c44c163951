/*
 * Writes a command byte and its data to the COMMANDS characteristic of DEVICESERVICE. Reads are
 * never decoded, so getValue() returns the last command written successfully, or null if there is
 * none.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CCommands;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacCommands extends AbstractCharacteristicHelper {

    public static String SERVICE_UUID = DeviceGATTAttributes.DEVICESERVICE;
    public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_COMMANDS;

    private CCommands m_value = null;

    public CharacCommands() {
        super(SERVICE_UUID, CHARACTERISTIC_UUID,false, false, true);
    }

    public boolean setValue(final CCommands _value) {

        // Byte 0 holds the command code cut to 8 bits, and bytes 1 to 4 hold data. For example, a
        // two-entry data array fills bytes 1 and 2 and leaves bytes 3 and 4 at zero.
        byte[] val = new byte[5];
        try {
            val[0] = (byte)_value.command.getValue();
            for (int i = 0; i < _value.data.length; i++) {
                ByteBufferManager.setByteSigned(val, (i + 1), _value.data[i]);
            }

            m_gattCharacteristic.setValue(val);

            if (writeToMachine()) {
                m_value = _value;
                return true;
            }
        } catch(Exception e) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCommands.setValue():" + e.toString());
        }

        return false;
    }

    @Override
    protected void updateValues() {
        // No bytes are parsed and m_readResponseReceived is never set here, so a read leaves
        // m_value unchanged.
        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacCommands.updateValues() : Received a GATT characteristic with bad len");
    }

    public CCommands getValue() {
        readFromMachine();
        return m_value;
    }

    public String toString() {
        return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
    }

}
