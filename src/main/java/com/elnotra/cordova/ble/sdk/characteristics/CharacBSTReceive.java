/*
 * Binds the BST receive characteristic of BST_SERVICE to the base helper, with the same three
 * flags as CharacBSTRandom and CharacBSTSendStatus.
 */
package com.elnotra.cordova.ble.sdk.characteristics;

import com.elnotra.cordova.ble.sdk.GATTattributes.DeviceGATTAttributes;
import com.brirerex.ble2.AbstractCharacteristicHelper;
import com.brirerex.ble2.Tracer;

public class CharacBSTReceive extends AbstractCharacteristicHelper {

    public static String SERVICE_UUID = DeviceGATTAttributes.BST_SERVICE;
    public static String CHARACTERISTIC_UUID = DeviceGATTAttributes.CHAR_BST_RECEIVE;

    private byte[] m_value;

    public CharacBSTReceive() {
        super(SERVICE_UUID, CHARACTERISTIC_UUID,true, true, false);
    }

    @Override
    protected void updateValues() {
        // Returns early when no characteristic is bound, without setting the response flag.
        // Otherwise it only marks the read answered and decodes nothing.
        if (m_gattCharacteristic == null) {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "[FUJI] CharacBSTReceive.updateValues(): try to use a null characteristic");
            return;
        }
        m_readResponseReceived = true;
    }
}
