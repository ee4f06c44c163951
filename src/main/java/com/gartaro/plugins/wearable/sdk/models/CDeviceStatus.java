/*
 * Holds one device status snapshot: mode, state, battery and charger fault readings, measurement
 * mode, and the latest temperature and heart-rate values. Six nested enums each pair a constant
 * with its numeric code and build a code-to-constant map in a static block. Their valueOf(int)
 * methods differ in how they handle a code that is not listed. Fields hold their Unknown constants
 * and zeros until a caller sets them, and toString joins them into one line.
 */
package com.gartaro.plugins.wearable.sdk.models;

import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

public class CDeviceStatus {
    /**
     * Unknown is 0xFF and None is 0x00, so a zero code reads as None, not Unknown.
     */
    public enum DeviceModeEnum {
        Unknown(0xFF),
        None(0x00),
        PCBTest(0x01),
        FunctionTest(0x02),
        User(0x03),
        Research(0x04);

        private int m_value;
        /**
         * Built once when the enum class is initialised, after every constant exists; each enum
         * below follows the same pattern.
         */
        private static final Map<Integer, DeviceModeEnum> MAP_BY_VALUE = new HashMap<Integer, DeviceModeEnum>();
        static {
            for (DeviceModeEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        DeviceModeEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static DeviceModeEnum valueOf(int i) {
            try {
                // Any code that is not listed, such as 5 or a negative code, maps to Unknown.
                if(!MAP_BY_VALUE.containsKey(i))
                    return Unknown;
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * Unlike most enums here, Unknown has code 0x00, and the codes run from 0x00 to 0x0A with no
     * gaps.
     */
    public enum DeviceStateEnum {
        Unknown(0x00),
        Init(0x01),
        Standby(0x02),
        Searching(0x03),
        Measuring(0x04),
        Bluetooth(0x05),
        Fota(0x06),
        FotaSucceed(0x07),
        Testing(0x08),
        Config(0x09),
        Error(0x0A);

        private int m_value;
        private static final Map<Integer, DeviceStateEnum> MAP_BY_VALUE = new HashMap<Integer, DeviceStateEnum>();
        static {
            for (DeviceStateEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        DeviceStateEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static DeviceStateEnum valueOf(int i) {
            try {
                // The map holds 11 entries, so any code above 10 returns the entry for 0x00, which
                // is Unknown. For example, 0x0B gives Unknown and 0x0A gives Error. Because the
                // codes are contiguous, every code from 0 to 10 finds its own constant.
                if(i > MAP_BY_VALUE.size() - 1)
                    return MAP_BY_VALUE.get(0x00);
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * None is 0x00, and Unknown is 0xFF, the starting value of the psuTsFault field.
     */
    public enum PsuTsFaultEnum {
        Unknown(0xFF),
        None(0x00),
        OutOfRange(0x01),
        Cold(0x02),
        Hot(0x03),
        Empty(0x04);

        private int m_value;
        private static final Map<Integer, PsuTsFaultEnum> MAP_BY_VALUE = new HashMap<Integer, PsuTsFaultEnum>();
        static {
            for (PsuTsFaultEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        PsuTsFaultEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static PsuTsFaultEnum valueOf(int i) {
            try {
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * Ok is code 0x00, so a zero byte reads as Ok; only a code missing from the map gives Unknown.
     */
    public enum BatteryHealthEnum {
        Unknown(0xFF),
        Ok(0x00),
        Warning(0x01),
        Limit(0x02);

        private int m_value;
        private static final Map<Integer, BatteryHealthEnum> MAP_BY_VALUE = new HashMap<Integer, BatteryHealthEnum>();
        static {
            for (BatteryHealthEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        BatteryHealthEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static BatteryHealthEnum valueOf(int i) {
            try {
                // An unlisted code turns into Unknown instead of null.
                BatteryHealthEnum val = MAP_BY_VALUE.get(i);
                if(val == null)
                    val = Unknown;
                return val;
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * Full is code 0x00, and the codes rise by one up to Empty at 0x04; Unknown is 0xFF.
     */
    public enum BatteryStatusEnum {
        Unknown(0xFF),
        Full(0x00),
        Good(0x01),
        Low(0x02),
        Critical(0x03),
        Empty(0x04);

        private int m_value;
        private static final Map<Integer, BatteryStatusEnum> MAP_BY_VALUE = new HashMap<Integer, BatteryStatusEnum>();
        static {
            for (BatteryStatusEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        BatteryStatusEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static BatteryStatusEnum valueOf(int i) {
            try {
                // Any code that is not listed, such as 5 or a negative code, maps to Unknown.
                if(!MAP_BY_VALUE.containsKey(i))
                    return Unknown;
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * Unknown is 0x00, so a zero code and the field default give the same constant.
     */
    public enum MeasureModeEnum {
        Unknown(0x00),
        TemperatureMotion(0x01),
        TemperatureMotionPPG(0x02);

        private int m_value;
        private static final Map<Integer, MeasureModeEnum> MAP_BY_VALUE = new HashMap<Integer, MeasureModeEnum>();
        static {
            for (MeasureModeEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        MeasureModeEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        public static MeasureModeEnum valueOf(int i) {
            try {
                return MAP_BY_VALUE.get(i);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
            }
            return Unknown;
        }
    }

    /**
     * Each enum field starts at its Unknown constant and each number at zero, so an unfilled
     * snapshot prints as Unknown values and zeros.
     */
    public DeviceModeEnum deviceMode = DeviceModeEnum.Unknown;
    public long deviceTime = 0;
    public DeviceStateEnum state = DeviceStateEnum.Unknown;
    public int batteryVoltage = 0;
    public int batteryPercent = 0;
    public PsuTsFaultEnum psuTsFault = PsuTsFaultEnum.Unknown;
    public BatteryHealthEnum batteryHealth = BatteryHealthEnum.Unknown;
    /**
     * A primitive boolean with no initialiser, so it starts false.
     */
    public boolean logsToRead;
    public MeasureModeEnum measurementMode = MeasureModeEnum.Unknown;
    public float tempSen = 0;
    public float tempMBO = 0;
    public float heartRate = 0;

    @Override
    public String toString() {
        // The line is built by appending "name = value ," for each field, so a fresh snapshot
        // begins "deviceMode = Unknown ,deviceTime = 0 ,". Once the final separator is cut, it
        // ends "heartRate = 0.0".
        String returnVal = "";

        returnVal += "deviceMode = " + deviceMode + " ,";
        returnVal += "deviceTime = " + deviceTime + " ,";
        returnVal += "state = " + state + " ,";
        returnVal += "batteryVoltage = " + batteryVoltage + " ,";
        // The label printed is batteryLevel while the field is batteryPercent, so log text shows
        // the label, not the field name.
        returnVal += "batteryLevel = " + batteryPercent + " ,";
        returnVal += "psuTsFault = " + psuTsFault + " ,";
        returnVal += "batteryHealth = " + batteryHealth + " ,";
        returnVal += "measurementMode = " + measurementMode + " ,";
        returnVal += "tempSen = " + tempSen + " ,";
        returnVal += "tempMBO = " + tempMBO + " ,";
        returnVal += "heartRate = " + heartRate + " ,";

        // remove the trailing " ,"
        return returnVal.substring(0, returnVal.length() - 2);
    }
}
