/*
 * Parses the serial number characteristic of the device's command service into a CSerialNumber.
 * updateValues reads the payload held in the inherited m_gattCharacteristic and replaces m_value
 * with the parsed result. getValue calls readFromMachine first and then returns m_value, which is
 * null until a non-empty payload has been parsed.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CSerialNumber;

import java.util.Arrays;

public class CharacSerialNumber extends AbstractCharacteristicHelper {
    public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_SERIALNUMBER;
    public static String SERVICE_UUID = CMDWearableGATTAttributes.CMDSERVICE;

    /**
     * Replaced by a new object on each non-empty payload and never set back to null in this class.
     */
    private CSerialNumber m_value = null;

    public CharacSerialNumber(){
        super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
    }

    @Override
    protected void updateValues() {
        if(m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSerialNumber.updateValues(): try to use a null characteristic");
            return;
        }

        byte[] value = getCharacteristicValues(m_gattCharacteristic);
        if(value == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSerialNumber.updateValues(): value received is null");
            return;
        }

        // An empty payload is logged, and m_value and m_readResponseReceived are left as they
        // were.
        if(value.length > 0)
        {
            try
            {
                // m_value is replaced before parsing, so if parsing throws, it holds a new object
                // whose serial keeps its default. The serial comes from the first 16 bytes.
                // Arrays.copyOfRange pads a shorter payload with zeros, so a 10-byte payload still
                // gives 16 bytes, the last 6 of them zero. trim() then strips leading and trailing
                // whitespace from the string.
                m_value = new CSerialNumber();
                // String
                m_value.serial = ByteBufferManager.getByteValueString(Arrays.copyOfRange(value, 0, 16)).trim();

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CharacSerialNumber.updateValues() : value updated" );

            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSerialNumber.updateValues() : exception "+e.getMessage());
            }

            // Set after the try block, so a payload that fails to parse still counts as a response
            // received.
            m_readResponseReceived = true;
        } else {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSerialNumber.updateValues() : Received a GATT characteristic with bad len");
        }
    }

    public CSerialNumber getValue(){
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
        return CharacSerialNumber.SERVICE_UUID + ":" + CharacSerialNumber.CHARACTERISTIC_UUID;
    }
}
