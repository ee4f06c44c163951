/*
 * Reads and writes the user name characteristic of the user configuration service. Unlike the
 * serial and revision helpers, its constructor passes true as the last flag, and it adds setValue.
 * setValue packs the name into a 13-byte buffer, writes it with writeToMachine and caches the
 * CUsername only when that call returns true. updateValues parses a received payload back into
 * m_value, and getValue calls readFromMachine before returning it.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CUsername;

import java.util.Arrays;

public class CharacUsername extends AbstractCharacteristicHelper {
    public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_USERNAME;
    public static String SERVICE_UUID = CMDWearableGATTAttributes.USERCONFIG;

    /**
     * Set either by a successful setValue, which stores the caller's own object, or by
     * updateValues, which stores a new one.
     */
    private CUsername m_value = null;

    public CharacUsername(){
        super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, true);
    }

    /**
     * Returns false when writeToMachine returns false and also when anything throws. A null value
     * or a null m_gattCharacteristic raises a NullPointerException, which is caught, logged and
     * turned into false.
     */
    public boolean setValue(CUsername value) {
        // Java fills a new array with zeros, so the 13-byte field starts blank before the name is
        // written at offset 0.
        byte[] array = new byte[13];
        try {
            // Name
            ByteBufferManager.setByteValueString(array, 0, value.name);

            m_gattCharacteristic.setValue(array);
            boolean success = writeToMachine();

            // m_value is left unchanged when writeToMachine returns false.
            if(success) {
                m_value = value;
            }
            return success;

        } catch (Exception e) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacUsername.setValue():"+e.toString());
            return false;
        }
    }

    @Override
    protected void updateValues() {
        if(m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacUsername.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] value = getCharacteristicValues(m_gattCharacteristic);
        if(value == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacUsername.updateValues(): value received is null");
            return;
        }

        if(value.length > 0)
        {
            try
            {
                // Reads the first 13 bytes, the same size setValue writes, zero-padded by
                // Arrays.copyOfRange if the payload is shorter. Unlike the serial and revision
                // helpers, the string is stored without trim().
                m_value = new CUsername();
                // String
                m_value.name = ByteBufferManager.getByteValueString(Arrays.copyOfRange(value, 0, 13));

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CharacUsername.updateValues() : value updated" );

            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacUsername.updateValues() : exception "+e.getMessage());
            }

            // Set even if parsing threw, as in the other helpers.
            m_readResponseReceived = true;
        } else {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacUsername.updateValues() : Received a GATT characteristic with bad len");
        }
    }

    public CUsername getValue(){
        readFromMachine();
        return m_value;
    }

    /**
     * Formats the service and characteristic UUIDs as a readable string.
     *
     * @return formatted string.
     */
    @Override
    public String toString() {
        return CharacUsername.SERVICE_UUID + ":" + CharacUsername.CHARACTERISTIC_UUID;
    }
}
