/*
 * Holds a measurement state and the latest temperature reading. The enum maps integer codes to
 * states through a table that is filled once, when the enum class initializes, and toString prints
 * both fields on one line.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

public class CMeasurementStatus
{
    public StateEnum state = StateEnum.unknown;
    public int latestTemperature = 0;

    /**
     * Each constant keeps the integer code passed to its constructor: 0 to 3 and 7, with 255 for
     * unknown.
     */
    public enum StateEnum
    {
        unknown(255),
        idle(0),
        waitingForRise(1),
        inProgress(2),
        success(3),
        maxHold(7);

        private static final Map<Integer, StateEnum> MAP_BY_VALUE = new HashMap<Integer, StateEnum>();

        static
        {
            for (StateEnum keyToValue : values())
            {
                MAP_BY_VALUE.put(keyToValue.getValue(), keyToValue);
            }
        }

        private int m_value;

        StateEnum(int i)
        {
            this.m_value = i;
        }

        public int getValue()
        {
            return m_value;
        }

        /**
         * Looks the code up in MAP_BY_VALUE, so 2 gives inProgress and 7 gives maxHold; if the
         * lookup throws, the exception is logged through Tracer and unknown is returned.
         */
        public static StateEnum valueOf(int value)
        {
            try
            {
                return MAP_BY_VALUE.get(value);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
                return StateEnum.unknown;
            }
        }
    }

    public String toString()
    {
        String strReturn= "";
        strReturn += "state = " + state + " ,";
        strReturn += "latestTemperature = " + latestTemperature + " ,";

        // Cuts the trailing " ," after the last field, giving for example "state = idle
        // ,latestTemperature = 0".
        return strReturn.substring(0, strReturn.length() - 2);
    }
}
