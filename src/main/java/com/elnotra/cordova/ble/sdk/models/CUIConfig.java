/*
 * Pairs a display language with five UI flags that are packed into, and unpacked from, a single
 * byte. LanguageEnum maps integer codes to languages through a table that is filled when the enum
 * initializes. BConfig reads and writes its flags at bit positions 0 to 4 through
 * ByteBufferManager.
 */
package com.elnotra.cordova.ble.sdk.models;

import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.HashMap;
import java.util.Map;

public class CUIConfig {
	public CUIConfig()
	{
		this.config = new BConfig();
		this.language = LanguageEnum.unknown;
	}
	/**
	 * Takes a config built by the caller. Because BConfig is an inner class, creating one needs an
	 * enclosing CUIConfig, as in outer.new BConfig().
	 */
	public CUIConfig(BConfig config, LanguageEnum language)
	{
		this.config = config;
		this.language = language;
	}
	public BConfig config;
	public LanguageEnum language;

	public enum LanguageEnum {
		/**
		 * The codes run from english 0 to portuguese 3, with 255 for unknown, so valueOf(1) gives
		 * swedish.
		 */
		unknown(255), english(0), swedish(1), spanish(2), portuguese(3);
		private int m_value;
		public void setValue(int value) {this.m_value = value;}

        LanguageEnum(int i)
        {
            this.m_value = i;
        }

        public int getValue()
        {
            return m_value;
        }

		/**
		 * Returns the constant that MAP_BY_VALUE holds for the code; if the lookup throws, the
		 * exception is logged through Tracer and unknown is returned.
		 */
		public static LanguageEnum valueOf(int value)
        {
            try
            {
                return MAP_BY_VALUE.get(value);
            }
            catch (Exception e)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "exception "+e.getMessage());
                return LanguageEnum.unknown;
            }
        }

        private static final Map<Integer, LanguageEnum> MAP_BY_VALUE = new HashMap<Integer, LanguageEnum>();

        static {
            for (LanguageEnum keyToValue : values()) {
                MAP_BY_VALUE.put(keyToValue.getValue(), keyToValue);
            }
        }
	};

	/**
	 * A non-static inner class, so each BConfig keeps a reference to the CUIConfig that created
	 * it.
	 */
	public class BConfig {
        public boolean uIConfigFlags_LightFeedback;
		public boolean uIConfigFlags_SoundFeedback;
		public boolean uIConfigFlags_DateDayFirst;
		public boolean uIConfigFlags_TempFahrenheit;
		public boolean uIConfigFlags_LeftHandMode;
		public BConfig()
		{
			uIConfigFlags_LightFeedback = false;
			uIConfigFlags_SoundFeedback = false;
			uIConfigFlags_DateDayFirst = false;
			uIConfigFlags_TempFahrenheit = false;
			uIConfigFlags_LeftHandMode = false;
		}

        /**
         * Sets each flag from one bit of the byte, at positions 0 to 4 in field order, so bits 5
         * to 7 of the input are not read.
         */
        public void setValue(byte data)
        {
            uIConfigFlags_LightFeedback = ByteBufferManager.getBitValue(data, 0);
            uIConfigFlags_SoundFeedback = ByteBufferManager.getBitValue(data, 1);
            uIConfigFlags_DateDayFirst = ByteBufferManager.getBitValue(data, 2);
            uIConfigFlags_TempFahrenheit = ByteBufferManager.getBitValue(data, 3);
            uIConfigFlags_LeftHandMode = ByteBufferManager.getBitValue(data, 4);
        }

        public byte getValue()
        {
            // Passes the flags in the same order that setValue reads them, with the three
            // remaining positions set to false.
            return ByteBufferManager.setByteValue(uIConfigFlags_LightFeedback, uIConfigFlags_SoundFeedback, uIConfigFlags_DateDayFirst, uIConfigFlags_TempFahrenheit, uIConfigFlags_LeftHandMode, false, false, false);
        }
	};
}
