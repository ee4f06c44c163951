/*
 * Holds the device's hardware configuration: which heart-rate sensor is fitted and which
 * temperature sensors are present. The heart-rate sensor is an HRSensorTypeEnum looked up by code.
 * The temperature sensors are two flags that BTemperatureSensors.setValue fills from one byte.
 * rFU1 and rFU2 are plain shorts with no logic attached.
 */
package com.gartaro.plugins.wearable.sdk.models;

import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

public class CDeviceConfig {
    /**
     * invalid is code 0x00. unknown is 0xFF and is the hRSensor default until a value is set.
     */
    public enum HRSensorTypeEnum {
        unknown(0xFF),
        invalid(0x00),
        tI_AFE4410(0x01),
        mAXIM_32664(0x02),
        pIXART_PAH8136(0x03);

        private int m_value;
        private static final Map<Integer, HRSensorTypeEnum> MAP_BY_VALUE = new HashMap<Integer, HRSensorTypeEnum>();
        static {
            for (HRSensorTypeEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        HRSensorTypeEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static HRSensorTypeEnum valueOf(int i) {
            try {
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return unknown;
        }
    }

    public HRSensorTypeEnum hRSensor = HRSensorTypeEnum.unknown;

    /**
     * A non-static inner class, so each instance belongs to an enclosing CDeviceConfig; the
     * temperatureSensor field creates one per config.
     */
    public class BTemperatureSensors {
        public boolean tI_TMP117 = false;
        public boolean mAXIM_30208 = false;

        /**
         * Flag positions 0 and 1 of the byte, as getBitValue reads them, map to the two sensors.
         * Other positions are ignored, so a byte with both of those set marks both sensors
         * present.
         */
        public void setValue(byte value){
            tI_TMP117 = ByteBufferManager.getBitValue(value,0);
            mAXIM_30208 = ByteBufferManager.getBitValue(value,1);
        }
    }
    public BTemperatureSensors temperatureSensor = new BTemperatureSensors();
    public short rFU1 = 0;
    public short rFU2 = 0;

    @Override
    public String toString() {
        String returnVal = "";

        returnVal += "hRSensor = " + hRSensor + " ,";
        returnVal += "temperatureSensor = " + temperatureSensor + " ,";
        returnVal += "rFU1 = " + rFU1 + " ,";
        returnVal += "rFU2 = " + rFU2 + " ,";
        // remove the trailing " ,"
        return returnVal.substring(0, returnVal.length() - 2);
    }
}
