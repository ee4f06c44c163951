/*
 * Static helpers that read and write 1-, 2- and 4-byte integers at an offset in a byte array, in
 * either byte order, plus bit tests, bit packing, and hex and string conversion. MSB methods put
 * the most significant byte at offset, and LSB methods put it at the highest index. The signed
 * getters catch exceptions such as an out-of-range offset and return 0, logging through Tracer
 * except in getByteSigned. The integer setters and the unsigned getters have no such guard and let
 * the exception propagate.
 */
package com.brirerex.ble2;

public class ByteBufferManager {
	
/* ---------------------------------------------
	Protected data
--------------------------------------------- */

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();


/* ---------------------------------------------
	Signed values access 
--------------------------------------------- */
	static public short get2BytesSignedMSB(byte[] characteristicBytes, int offset)
	{
		short value = 0;
		try
		{
			// Masking each byte before combining them avoids sign extension, and the cast to short
			// restores the sign: bytes FF FE give -2, and 7F FF give 32767.
			value = (short) ((characteristicBytes[offset] & 0xFF) << 8 | (characteristicBytes[offset + 1] & 0xFF));
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.get2BytesSignedMSB():" + e.toString());
			value = 0; 
		}

		return value;
	}
	
	static public void set2BytesSignedMSB(byte[] characteristicBytes, int offset, short value)
	{
		// Writes the high byte first, so -2 becomes FF FE.
		characteristicBytes[offset] = (byte) ((value >> 8) & 0xFF);
		characteristicBytes[offset + 1] = (byte) ((value) & 0xFF);
	}

	static public short get2BytesSignedLSB(byte[] characteristicBytes, int offset)
	{
		short value = 0;
		try
		{
			// Same as the MSB form with the bytes swapped: FE FF at offset give -2.
			value = (short) ((characteristicBytes[offset] & 0xFF) | (characteristicBytes[offset + 1] & 0xFF) << 8);
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.get2BytesSignedLSB():" + e.toString());
			value = 0; 
		}
		return value;
	}
	
	static public void set2BytesSignedLSB(byte[] characteristicBytes, int offset, short value)
	{
		characteristicBytes[offset + 1] = (byte) ((value >> 8) & 0xFF);
		characteristicBytes[offset] = (byte) ((value) & 0xFF);
	}

	
/* ---------------------------------------------
	UNSigned values access 
--------------------------------------------- */

	static public int get2BytesUnsignedMSB(byte[] bytes, int offset)
	{
		int value = 0;
		// The result stays in 0..65535 because nothing casts it back to short, so FF FE gives
		// 65534.
		value = ((bytes[offset] & 0xFF) << 8);
		value = ((bytes[offset + 1] & 0xFF) | value);

		return value;
	}
	
	// MSB = Most significant byte first 
	static public void set2BytesUnsignedMSB(byte[] bytes, int offset, int value) { 
		// Only the low 16 bits are kept, so 70000 (0x11170) is written as 11 70.
		bytes[offset]=(byte) ((value >> 8 ) & 0xFF ) ;
		bytes[offset+1]=(byte) ((value ) & 0xFF ) ;
	}


	static public int get2BytesUnsignedLSB(byte[] bytes, int offset)
	{
		int value = 0;
		value = ((bytes[offset + 1] & 0xFF) << 8);
		// The byte at offset+1 is the high byte, so 34 12 reads as 0x1234, which is 4660.
		value = ((bytes[offset] & 0xFF) | value);

		return value;
	}

	// LSB = Most significant byte last
	static public void set2BytesUnsignedLSB(byte[] bytes, int offset, int value) {
		bytes[offset+1] = (byte) ((value >> 8) & 0xFF);
		bytes[offset] = (byte) ((value) & 0xFF);
	}
	
/* ---------------------------------------------
	Basic access 
--------------------------------------------- */

	/* Reads a signed 32 bits value, most significant byte first.
	 * Returns 0 if the bytes cannot be read.
	 */
	static public int get4BytesSignedMSB(byte[] bytes, int offset)
	{
		int value = 0;

		try
		{
			short b1 = bytes[offset];
			short b2 = bytes[offset + 1];
			short b3 = bytes[offset + 2];	
			short b4 = bytes[offset + 3];

			// Each byte is sign-extended into a short. The masks 0xFFFFFF, 0xFFFF and 0xFF clear
			// the copied sign bits of the lower three bytes, so only the top byte sets the sign.
			// Example: 80 00 00 01 gives -2147483647, and FF FF FF FF gives -1.
			value = ((b1 << 24 & 0xFFFFFFFF) | (b2 << 16 & 0xFFFFFF) | (b3 << 8 & 0xFFFF) | (b4 & 0xFF));
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.get4BytesSignedMSB():" + e.toString());
			value = 0; 
		}

		return value;
	}

	static public void set4BytesSignedMSB(byte[] bytes, int offset, int value){
		// Writes the int from its top byte down, so -1 becomes FF FF FF FF.
		bytes[offset] = (byte) ((value >> 24) & 0xFF);
		bytes[offset+1] = (byte) ((value >> 16) & 0xFF);
		bytes[offset+2] = (byte) ((value >> 8) & 0xFF);
		bytes[offset+3] = (byte) ((value) & 0xFF);
	}
	
	static public int get4BytesSignedLSB(byte[] bytes, int offset)
	{
		int value = 0;
		try
		{
			// Combines the bytes as get4BytesSignedMSB does, but takes the byte at offset+3 as the
			// most significant one.
			short b1 = bytes[offset+3];
			short b2 = bytes[offset+2];
			short b3 = bytes[offset+1];	
			short b4 = bytes[offset+0];

			value = ((b1 << 24 & 0xFFFFFFFF) | (b2 << 16 & 0xFFFFFF) | (b3 << 8 & 0xFFFF) | (b4 & 0xFF));
		}
		catch (Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.get4BytesSignedMSB():" + e.toString());
			value = 0; 
		}

		return value;
	}

	static public void set4BytesSignedLSB(byte[] bytes, int offset, int value){
		bytes[offset+3] = (byte) ((value >> 24) & 0xFF);
		bytes[offset+2] = (byte) ((value >> 16) & 0xFF);
		bytes[offset+1] = (byte) ((value >> 8) & 0xFF);
		bytes[offset] = (byte) ((value) & 0xFF);
	}
	
	static public long get4BytesUnsignedMSB(byte[] bytes, int offset){
		// Every part is masked into a long, so the result covers 0..4294967295 and FF FF FF FF
		// gives 4294967295 rather than -1. The top byte is masked to 0xFF before the shift, and
		// the complement mask then keeps bits 24 and up.
		long l4 = bytes[offset+3] & 0x00FFL ;
		long l3 = ( bytes[offset+2] << 8 & 0x00FF00L ) ;
		long l2 = ( bytes[offset+1] << 16 & 0x00FF0000L ) ;
		long l1 = ( (bytes[offset] & 0xFFL) << 24 & ~0xFFFFFFL ) ;
		
		return ( l1 | l2 | l3 | l4 ) ;
	}
	
	static public void set4BytesUnsignedMSB(byte[] bytes, int offset, long value) {
		bytes[offset]=(byte) ((value >> 24 ) & 0xFF ) ;
		bytes[offset+1]=(byte) ((value >> 16  ) & 0xFF ) ;
		bytes[offset+2]=(byte) ((value >> 8   ) & 0xFF ) ;
		bytes[offset+3]=(byte) ((value        ) & 0xFF ) ;
	}


	static public long get4BytesUnsignedLSB(byte[] bytes, int offset){
		// Mirror of get4BytesUnsignedMSB with the least significant byte at offset, so 01 00 00 80
		// gives 2147483649.
		long l4 = bytes[offset] & 0x00FFL ;
		long l3 = ( bytes[offset+1] << 8 & 0x00FF00L ) ;
		long l2 = ( bytes[offset+2] << 16 & 0x00FF0000L ) ;
		long l1 = ( (bytes[offset+3] & 0xFFL) << 24 & ~0xFFFFFFL ) ;
		
		return ( l1 | l2 | l3 | l4 ) ;
	}
	
	static public void set4BytesUnsignedLSB(byte[] bytes, int offset, long value) {
		bytes[offset+3]=(byte) ((value >> 24 ) & 0xFF ) ;
		bytes[offset+2]=(byte) ((value >> 16  ) & 0xFF ) ;
		bytes[offset+1]=(byte) ((value >> 8   ) & 0xFF ) ;
		bytes[offset]=(byte) ((value        ) & 0xFF ) ;
	}
	
	
	static public byte getByteSigned(byte[] bytes, int offset)
	{
		byte value = 0;
		try
		{
			value = bytes[offset];
		}
		catch (Exception e)
		{
			// A failure here returns 0 without logging, so a 0 result cannot be told apart from a
			// stored 0.
			value = 0; 
		}

		return value;
	}

	
	static public void setByteSigned(byte[] bytes, int offset, byte value) {
		bytes[offset]=value;		
	}
	
	
	/* Get an unsigned byte as a 16 bits value
	 */
	static public short getByteUnsigned(byte[] bytes, int offset)
	{
		short signed = bytes[offset];
		// Masking keeps the value in 0..255, so 0xFF reads as 255 instead of -1.
		short unsigned = (short) (signed & 0xFF);

		return unsigned;
	}

	static public void setByteUnsigned(byte[] bytes, int offset, short value) {
		// Keeps the low 8 bits, so 256 is stored as 0 and 300 as 44.
		bytes[offset]=(byte) ( value & 0xFF) ;		
	}

	
	
/* ---------------------------------------------
	String access 
--------------------------------------------- */

	static public String getByteValueString(byte[] bytes)
	{
		String stemp = "";
		// Converts byte by byte with no charset decoding, stopping at the first zero byte or at
		// the end of the array. Bytes of 0x80 and above become chars U+FF80..U+FFFF, so text
		// written by setByteValueString reads back unchanged only when it is ASCII.
		for (byte b : bytes)
		{
			char c = (char) b;
			if (c != '\0')
			{
				stemp += c; 
			}
			else 
				break;
		}
		return stemp; 
	}
	
	static public void setByteValueString(byte[] bytes, int offset, String value) {
		try {
			// Copies the UTF-8 bytes at offset without adding a terminating zero. If they do not
			// fit, System.arraycopy throws before copying, and the exception is logged and not
			// rethrown.
			byte[] rawBytes = value.getBytes("UTF-8") ;
			System.arraycopy(rawBytes, 0, bytes, offset, rawBytes.length) ;
		}
		catch (Exception e) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.setByteValueString():" + e.toString());
			return ; 
		}
	}
	

/* ---------------------------------------------
	Bit access 
--------------------------------------------- */

	/* To call for bitPosition = [0;7] 
	 */
	static public boolean getBitValue(byte allBits, int bitPosition) {
		// Positions outside 0..7 return false instead of throwing. Math.pow(2, bitPosition) gives
		// the single-bit mask, and because allBits is sign-extended, bit 7 still reads correctly.
		// Example: 0x05 at position 2 gives true.
		if (bitPosition<0 || bitPosition >7)
			return false ;
		else
			return (allBits & (long) Math.pow(2, bitPosition)) != 0 ; 
	}
	
	static public boolean getBitValue(short allBits, int bitPosition) {
		if (bitPosition<0 || bitPosition >15)
			return false ;
		else
			return (allBits & (long) Math.pow(2, bitPosition)) != 0 ; 
	}	
	
	/**
	 * At position 31 the long mask 2^31 still matches a negative int, because sign extension keeps
	 * bit 31 set.
	 */
	static public boolean getBitValue(int allBits, int bitPosition) {
		if (bitPosition<0 || bitPosition >31)
			return false ;
		else
			return (allBits & (long) Math.pow(2, bitPosition)) != 0 ; 
	}	
	
	static public boolean getBitValue(long allBits, int bitPosition) {
		// Uses a shift because (long) Math.pow(2, 63) clamps to Long.MAX_VALUE instead of reaching
		// the sign bit.
		if (bitPosition<0 || bitPosition >63)
			return false ;
		else
			return (allBits & (1L << bitPosition)) != 0 ; 
	}
		
		
/* ---------------------------------------------
	Hexadecimal data access 
--------------------------------------------- */

	/* Convert a hex encoded string into its byte sequence.
	 * Returns null if the string length is odd.
	 */
	static public byte[] HexStringToBytes(String s)
	{
		// Odd lengths cannot be split into digit pairs, so null is returned.
		if (s.length() % 2 != 0)
			return null;
		else
		{
			byte[] data = new byte[s.length() / 2];
			for (int i = 0; i < s.length(); i += 2)
			{
				// Each pair gives the high nibble, then the low one. Character.digit accepts
				// either case, so 0aFF yields 0x0A and 0xFF.
				byte b = (byte) ((Character.digit(s.charAt(i), 16) << 4)
						+ Character.digit(s.charAt(i + 1), 16));
				data[i / 2] = b;
			}
			return data;
		}
	}
	
	public static String BytesToHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking to 0..255 lets v >>> 4 and v & 0x0F index the digit table directly, so 0x0A,
			// 0xFF becomes 0AFF.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

/* ---------------------------------------------
	Value computation  
--------------------------------------------- */

	/* From bits value to 16 bits value 
	 */
	static public short set2BytesValue(boolean bit0,boolean bit1,boolean bit2,boolean bit3,
			boolean bit4,boolean bit5,boolean bit6,boolean bit7,
			boolean bit8,boolean bit9,boolean bit10,boolean bit11,
			boolean bit12,boolean bit13,boolean bit14,boolean bit15) {
		// Each flag adds its own power of two, so bitN sets bit N. With bit15 set the cast gives a
		// negative short: bit0 plus bit15 gives -32767.
		int val = 	(bit0?1:0) 
						+ 		((bit1?1:0)<<1) 
						+ 		((bit2?1:0)<<2) 
						+ 		((bit3?1:0)<<3)
						+		((bit4?1:0)<<4)
						+ 		((bit5?1:0)<<5) 
						+ 		((bit6?1:0)<<6) 
						+ 		((bit7?1:0)<<7)
						+		((bit8?1:0)<<8)
						+		((bit9?1:0)<<9)
						+		((bit10?1:0)<<10)
						+		((bit11?1:0)<<11)
						+		((bit12?1:0)<<12)
						+		((bit13?1:0)<<13)
						+		((bit14?1:0)<<14)
						+		((bit15?1:0)<<15);
		return (short) val;
	}
	
	/* From bits value to 32 bits value 
	 */
	static public int set4BytesValue(boolean bit0,boolean bit1,boolean bit2,boolean bit3,
			boolean bit4,boolean bit5,boolean bit6,boolean bit7,
			boolean bit8,boolean bit9,boolean bit10,boolean bit11,
			boolean bit12,boolean bit13,boolean bit14,boolean bit15,
			boolean bit16,boolean bit17,boolean bit18,boolean bit19,
			boolean bit20,boolean bit21,boolean bit22,boolean bit23,
			boolean bit24,boolean bit25,boolean bit26,boolean bit27,
			boolean bit28,boolean bit29,boolean bit30,boolean bit31) {
		// 1 << 31 is Integer.MIN_VALUE. Every term is a distinct bit, so the sum equals a bitwise
		// OR even with wrap-around, and bit31 alone gives -2147483648.
		int val = 	(bit0?1:0) 
						+ 		((bit1?1:0)<<1) 
						+ 		((bit2?1:0)<<2) 
						+ 		((bit3?1:0)<<3)
						+		((bit4?1:0)<<4)
						+ 		((bit5?1:0)<<5) 
						+ 		((bit6?1:0)<<6) 
						+ 		((bit7?1:0)<<7)
						+		((bit8?1:0)<<8)
						+		((bit9?1:0)<<9)
						+		((bit10?1:0)<<10)
						+		((bit11?1:0)<<11)
						+		((bit12?1:0)<<12)
						+		((bit13?1:0)<<13)
						+		((bit14?1:0)<<14)
						+		((bit15?1:0)<<15)
						+		((bit16?1:0)<<16)
						+ 		((bit17?1:0)<<17) 
						+ 		((bit18?1:0)<<18) 
						+ 		((bit19?1:0)<<19)
						+		((bit20?1:0)<<20)
						+ 		((bit21?1:0)<<21) 
						+ 		((bit22?1:0)<<22) 
						+ 		((bit23?1:0)<<23)
						+		((bit24?1:0)<<24)
						+		((bit25?1:0)<<25)
						+		((bit26?1:0)<<26)
						+		((bit27?1:0)<<27)
						+		((bit28?1:0)<<28)
						+		((bit29?1:0)<<29)
						+		((bit30?1:0)<<30)
						+		((bit31?1:0)<<31) ;
		return val;
	}
	
	
	
	static public short setBitValueShort(short base, short bit, boolean value )
	{
		// bit is treated as a mask: it is added when none of its bits are set and subtracted when
		// all are. Base 0x0005 with bit 0x0002 and true gives 0x0007, and a mask only partly
		// present, such as 0x0003 on base 0x0001, leaves base unchanged.
		short newValue = base;
		if ((base & bit) == 0)
		{
			if (value)
			{
				newValue = (short) (base + bit);
			}
		}
		else if ((base & bit) == bit)
		{
			if (!value)
			{
				newValue = (short) (base - bit);
			} 
		}

		return newValue;
	}
	static public byte setByteValue(boolean bit0,boolean bit1,boolean bit2,boolean bit3,
			boolean bit4,boolean bit5,boolean bit6,boolean bit7) {
		// Same packing for 8 bits: bit7 alone gives 128, which the cast turns into -128.
		int val = 	(bit0?1:0) 
						+ 		((bit1?1:0)<<1) 
						+ 		((bit2?1:0)<<2) 
						+ 		((bit3?1:0)<<3)
						+		((bit4?1:0)<<4)
						+ 		((bit5?1:0)<<5) 
						+ 		((bit6?1:0)<<6) 
						+ 		((bit7?1:0)<<7);
		return (byte) val;
	}
}
