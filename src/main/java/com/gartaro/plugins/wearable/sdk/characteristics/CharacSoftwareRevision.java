/*
 * Parses the software revision characteristic of the device information service into a
 * CSoftwareRevision. updateValues turns the payload of the inherited m_gattCharacteristic into a
 * new object stored in m_value. getValue calls readFromMachine and then returns m_value, which
 * stays null until a non-empty payload has been parsed.
 */
package com.gartaro.plugins.wearable.sdk.characteristics;

import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;
import com.gartaro.plugins.wearable.sdk.GATTattributes.CMDWearableGATTAttributes;
import com.gartaro.plugins.wearable.sdk.models.CSoftwareRevision;

import java.util.Arrays;

public class CharacSoftwareRevision extends AbstractCharacteristicHelper {
    public static String CHARACTERISTIC_UUID = CMDWearableGATTAttributes.CHAR_SOFTWARE_REVISION;
    public static String SERVICE_UUID = CMDWearableGATTAttributes.DEVICE_INFO;
    /**
     * Only updateValues assigns this, and only when the payload has at least one byte.
     */
    private CSoftwareRevision m_value = null;

    public CharacSoftwareRevision(){
        super(SERVICE_UUID, CHARACTERISTIC_UUID, false, true, false);
    }

    @Override
    protected void updateValues() {
        if(m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSoftwareRevision.updateValues(): try to use a null characteristic");
            return;
        }

        // A null result is logged and returns at once, before m_readResponseReceived is touched.
        byte[] value = getCharacteristicValues(m_gattCharacteristic);
        if(value == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSoftwareRevision.updateValues(): value received is null");
            return;
        }

        if(value.length > 0)
        {
            try
            {
                // The version is taken from the first 20 bytes. A shorter payload is zero-padded
                // to 20 by Arrays.copyOfRange, a longer one is cut at 20, and the text is trimmed.
                // Because m_value is assigned first, an exception here leaves an object whose
                // version was never set.
                m_value = new CSoftwareRevision();
                // String
                m_value.version = ByteBufferManager.getByteValueString(Arrays.copyOfRange(value, 0, 20)).trim();

                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "CharacSoftwareRevision.updateValues() : value updated" );

            } catch (Exception e) {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSoftwareRevision.updateValues() : exception "+e.getMessage());
            }

            // Reached whether or not the try block threw; only the empty-payload branch skips it.
            m_readResponseReceived = true;
        } else {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "CharacSoftwareRevision.updateValues() : Received a GATT characteristic with bad len");
        }
    }

    public CSoftwareRevision getValue(){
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
        return CharacSoftwareRevision.SERVICE_UUID + ":" + CharacSoftwareRevision.CHARACTERISTIC_UUID;
    }
}
