/*
 * Describes one device command as a CommandsEnum code plus a data byte array, which defaults to
 * four zero bytes. Each enum constant carries its numeric code, and a static map built from
 * values() lets valueOf(int) turn a received code back into a constant.
 */
package com.gartaro.plugins.wearable.sdk.models;

import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

public class CCommands {
    /**
     * Codes fit in one byte. none is 0x00, and unknown is 0xFF, the default for a new CCommands.
     */
    public enum CommandsEnum {
        unknown(0xFF),
        none(0x00),
        setTime(0x01),
        factoryReset(0x02),
        fOTA(0x03),
        startMeasurement(0x04),
        stopMeasurement(0x05),
        setDeviceMode(0x06),
        setWakeupThreshold(0x07),
        setStepThreshold(0x08),
        setMeasureMode (0x09),
        startColorConfig(0x0A),
        stopColorConfig(0x0B),
        sendColor(0x0C),
        shipMode(0x0D),
        deviceReset(0xF1),
        tDEReset(0xF2),
        startFT(0xF3),
        stopFT(0xF4);

        private int m_value;
        /**
         * Filled by the static block, which runs only after every constant exists. The codes are
         * distinct, so no entry overwrites another.
         */
        private static final Map<Integer, CommandsEnum> MAP_BY_VALUE = new HashMap<Integer, CommandsEnum>();
        static {
            for (CommandsEnum e : values()) {
                MAP_BY_VALUE.put(e.getValue(), e);
            }
        }

        CommandsEnum(int val) { m_value = val; }

        public int getValue() {
            return m_value;
        }

        /**
         * Overloads the built-in valueOf(String) with a lookup by numeric code; for example,
         * valueOf(0x04) gives startMeasurement.
         */
        public static CommandsEnum valueOf(int i) {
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

    public CommandsEnum command = CommandsEnum.unknown;
    public byte[] data = new byte[4];

    public CCommands() {

    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes the caller makes to it
     * show up in data.
     */
    public CCommands(CommandsEnum command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    @Override
    public String toString() {
        String returnVal = "";

        returnVal += "command = " + command + " ,";
        returnVal += "data = " + data + " ,";

        // remove the trailing " ,"
        return returnVal.substring(0, returnVal.length() - 2);
    }
}
