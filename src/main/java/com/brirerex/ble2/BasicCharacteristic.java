/*
 * Keeps the last value read from one GATT characteristic and renders it as text. Each constructor
 * also overwrites the static UUID fields, so they hold the UUIDs of the most recently built
 * instance.
 */
package com.brirerex.ble2;

public class BasicCharacteristic extends AbstractCharacteristicHelper 
{
	public static String SERVICE_UUID = "" ; 
	public static String CHARACTERISTIC_UUID = "" ;
	
	private byte[] m_values = null ;
	
	public BasicCharacteristic(String serviceUUID, String characteristicUUID, boolean useNotifications, boolean useReads, boolean useWrites) {
		super(serviceUUID, characteristicUUID, useNotifications, useReads, useWrites);
		SERVICE_UUID = serviceUUID ;
		CHARACTERISTIC_UUID = characteristicUUID ;
	}
	
	@Override
	protected void updateValues()  {
		if (m_gattCharacteristic == null) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BasicCharacteristic.updateValues(): try to use a null characteristic" );
			return ;
		}
		
		// m_values is replaced even by a null read, while the read-received flag is set only after
		// a non-null one.
		byte[] tmpValues = getCharacteristicValues(m_gattCharacteristic) ;
		m_values = tmpValues ;
		if (tmpValues != null ) {	
			m_readResponseReceived = true ;
		}
		else {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BasicCharacteristic.updateValues() : Received a GATT characteristic with bad len" );
		}
		 
	}
	
	@Override
	public String toString() {
		
		String retString = m_strCharacteristicUUID+": " ; 
		if (m_values != null) {
			for (byte value :  m_values) {
				// Each byte becomes one char, and bytes of 0x80 and above sign-extend to
				// U+FF80..U+FFFF.
				retString += (char) value ;
			}
		}
		return retString; 
	}
}
