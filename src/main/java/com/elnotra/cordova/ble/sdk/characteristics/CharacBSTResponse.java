/*
 * Binds the BST response characteristic of BST_SERVICE to the base helper, and is the only helper
 * shown with the flag combination false, true, false.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;

public class CharacBSTResponse extends AbstractCharacteristicHelper {

    public static String SERVICE_UUID = DeviceGATTAttributes.BST_SERVICE;
    public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_BST_RESPONSE;

    private byte[] m_value;

    public CharacBSTResponse() {
        super(SERVICE_UUID, CHARACTERISTIC_UUID,false, true, false);
    }

    @Override
    protected void updateValues() {
        // A null characteristic is logged and leaves m_readResponseReceived untouched. Otherwise
        // the read is marked answered, and the received bytes are not parsed.
        if (m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "[FUJI] CharacBSTResponse.updateValues(): try to use a null characteristic");
            return;
        }
        m_readResponseReceived = true;
    }
}
