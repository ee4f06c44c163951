/*
 * Reads and writes the four-byte brightness configuration in the USERCONFIG service. setValue()
 * packs a CBrightnessConfig into bytes and writes it. updateValues() decodes the bytes the base
 * class delivers into a fresh object, and getValue() asks for a read before returning the cached
 * one. m_value changes only on a successful write or a decoded read.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.elnotra.cordova.ble.sdk.models.CBrightnessConfig;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

public class CharacBrightnessConfig extends AbstractCharacteristicHelper {

    public static String SERVICE_UUID = DeviceGATTAttributes.USERCONFIG;
    public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_BRIGHTNESSCONFIG;

    private CBrightnessConfig m_value = null;

    public CharacBrightnessConfig() {
        super(SERVICE_UUID, CHARACTERISTIC_UUID,false, true, true);
    }

    public boolean setValue(final CBrightnessConfig _value) {

        // The byte order is screen at 0, onOffButton at 1, settingsButton at 2 and logsButton at
        // 3, the same offsets that updateValues() reads.
        byte[] val = new byte[4];
        try {
            // Set Brightness Config Characteristic
            // Fill the structure and write to the machine.
            ByteBufferManager.setByteUnsigned(val, 0, _value.screen);
            ByteBufferManager.setByteUnsigned(val, 1, _value.onOffButton);
            ByteBufferManager.setByteUnsigned(val, 2, _value.settingsButton);
            ByteBufferManager.setByteUnsigned(val, 3, _value.logsButton);

            m_gattCharacteristic.setValue(val);

            // The cache takes the new object only when writeToMachine() reports success. A null
            // argument or an unbound characteristic throws inside the try, so the method returns
            // false.
            if (writeToMachine()) {
                m_value = _value;
                return true;
            }
        } catch(Exception e) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacBrightnessConfig.setValue():" + e.toString());
        }

        return false;
    }

    @Override
    protected void updateValues() {
        if (m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacBrightnessConfig.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] val = getCharacteristicValues(m_gattCharacteristic);
        // An empty value returns before m_readResponseReceived is set. A failed parse, by
        // contrast, still sets the flag below.
        if (val.length <= 0) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacBrightnessConfig.updateValues() : Received a GATT characteristic with bad len");
            return;
        }
        try  {
            // m_value is replaced before parsing, so an exception leaves a partly filled config
            // cached.
            m_value = new CBrightnessConfig();

            // Extract Brightness Config from bytes
            m_value.screen = ByteBufferManager.getByteUnsigned(val, 0);
            m_value.onOffButton = ByteBufferManager.getByteUnsigned(val, 1);
            m_value.settingsButton = ByteBufferManager.getByteUnsigned(val, 2);
            m_value.logsButton = ByteBufferManager.getByteUnsigned(val, 3);

            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CharacBrightnessConfig.updateValues() : value updated");

        } catch (Exception e) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacBrightnessConfig.updateValues() : exception " + e.getMessage());
        }
        m_readResponseReceived = true;
    }

    /**
     * It stays null until a write succeeds or updateValues() decodes a value.
     */
    public CBrightnessConfig getValue() {
        readFromMachine();
        return m_value;
    }

    public String toString() {
        return SERVICE_UUID + ":" + CHARACTERISTIC_UUID;
    }

}
