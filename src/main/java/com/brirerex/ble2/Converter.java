/*
 * Static helpers convert between byte arrays, short arrays, lists of Byte and hexadecimal text,
 * and check whether a string is an integer. The encoders split each byte into its high and low
 * 4-bit halves and look each half up in hexArray, so one byte always yields two output entries.
 * The decoders go the other way, reading pairs of hex digits with Character.digit. The class keeps
 * no mutable state.
 */
package com.brirerex.ble2;

import java.util.ArrayList;
import java.util.List;

public class Converter
{
	/*	Conversion byte[] <--> short[]*/
	public static short[] byteArrayToShortArray(byte[] buffer)
	{
		if (buffer == null)
			return null;
		short[] values = new short[buffer.length];

		for (int i = 0 ; i < buffer.length ; i++)
			values[i] = (short) (buffer[i] & 0xFF);

		return values;
	}

	public static byte[] shortArrayToByteArray(short[] values)
	{
		if (values == null)
			return null;
		byte[] buffer = new byte[values.length];

		for (int i = 0 ; i < values.length ; i++)
			buffer[i] = (byte) values[i];

		return buffer;
	}

	/*		Type conversion		*/
	public static String bytesToByteString(byte[] bytes)
	{
		// An empty array gives null here, not an empty string.
		if ((bytes == null) || (bytes.length == 0))
			return null;
		char[] chars = new char[bytes.length * 2];

		for (int j = 0 ; j < bytes.length ; j++)
		{
			// The mask keeps v in 0..255, so v >>> 4 and v & 0x0F are both valid indexes 0..15;
			// byte -2 gives v = 254, which looks up entries 15 then 14.
			int v = bytes[j] & 0xFF;
			chars[j * 2] = (char) hexArray[v >>> 4];
			chars[j * 2 + 1] = (char) hexArray[v & 0x0F];
		}

		return new String(chars);
	}

	public static String byteArrayToHex(byte[] a, int size)
	{
		// size is not checked against a.length, so it must not exceed it or a[i] throws; size 0
		// returns an empty string.
		if ((a == null) || (a.length == 0) || (size < 0))
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < size; i++)
			sb.append(String.format("%02x", a[i]&0xff));

		return sb.toString();

	}

	public static String byteToHex(byte b)
	{
		return "" + String.format("%02x", b&0xff);
	}

	public static byte[] byteListToByteArray(List<Byte> bytes) 
	{
		// A null list throws NullPointerException here.
		int cnt = bytes.size();
		byte[] buffer = new byte[cnt];

		for (int i = 0 ; i < cnt ; i++)
			buffer[i] = bytes.get(i);

		return buffer;
	}

	public static List<Byte> byteArrayToByteList(byte[] buffer)
	{
		int cnt = buffer.length;
		List<Byte> bytes = new ArrayList<Byte>();

		for (int i = 0 ; i < cnt ; i++)
			bytes.add(buffer[i]);

		return bytes;
	}

	public static String bytesToByteString(List<Byte> bytes)
	{
		// Unlike the array overload, an empty list returns an empty string rather than null.
		char[] chars = new char[bytes.size() * 2];

		for ( int j = 0 ; j < bytes.size() ; j++ )
		{
			int v = bytes.get(j) & 0xFF;
			chars[j * 2] = (char) hexArray[v >>> 4];
			chars[j * 2 + 1] = (char) hexArray[v & 0x0F];
		}
		return new String(chars);
	}

	public static String byteListToString(List<Byte> bytes)
	{
		char[] chars = new char[bytes.size()];
		for(int i = 0; i < bytes.size(); i++)
		{
			byte b = bytes.get(i);
			// Casting byte to char sign-extends, so bytes 0x80..0xFF become chars U+FF80..U+FFFF
			// rather than U+0080..U+00FF.
			chars[i] = (char)b;
		}
		return (new String(chars));
	}

	public static  List<Byte> byteStringToByteList(String byteString)
	{
		int len = byteString.length();
		List<Byte> bytes = new ArrayList<Byte>();

		// Expects an even length; an odd length makes charAt(i+1) throw, and "1F" gives (1 << 4) +
		// 15 = 31.
		for (int i = 0 ; i < len ; i += 2)
		{
			byte bvalue = (byte)((Character.digit(byteString.charAt(i), 16) << 4)+ Character.digit(byteString.charAt(i+1), 16));
			bytes.add(bvalue);
		}
		return bytes;
	}

	public static List<Byte> encodeInHEXASCII(Byte v)
	{
		List<Byte> bytes = new ArrayList<Byte>();
		int value = v.intValue() & 0xFF;
		bytes.add(hexArray[value >>> 4]);
		bytes.add(hexArray[value & 0x0F]);
		return bytes;
	}

	public static Byte decodeFromHEXASCII(List<Byte> values)
	{
		// Each Byte is unboxed and widened to int, so Character.digit reads it as a code point;
		// only the first two elements are used.
		Byte v = (byte)((Character.digit(values.get(0), 16) << 4) + Character.digit(values.get(1), 16));
		return v;
	}

	public static List<Byte> encodeBytesInHEXASCII(List<Byte> values)
	{
		List<Byte> bytes = new ArrayList<Byte>();
		for(int i = 0; i<values.size(); i++)
		{
			int value = values.get(i).intValue() & 0xFF;
			bytes.add(hexArray[value >>> 4]);
			bytes.add(hexArray[value & 0x0F]);
		}
		return bytes;
	}

	public static List<Byte> decodeBytesFromHEXASCII(List<Byte> values)
	{
		List<Byte> result = new ArrayList<Byte>();
		// Reads elements in pairs, so an odd size throws IndexOutOfBoundsException on the last
		// get(i+1).
		for(int i = 0; i < values.size(); i+=2)
			result.add((byte)((Character.digit(values.get(i), 16) << 4) + Character.digit(values.get(i+1), 16)));
		return result;
	}

	/**
	 * Indexed by a 4-bit value 0..15 and shared by every encoder except byteArrayToHex and
	 * byteToHex, so editing it changes all their output.
	 */
	protected final static byte[] hexArray = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};

	/////////////////////////////////////////////
	///Check if string is integer
	public static boolean isInteger(String s)
	{
		return isInteger(s, 10);
	}

	public static boolean isInteger(String s, int radix)
	{
		// A null string throws NullPointerException.
		if(s.isEmpty())
			return false;
		for(int i = 0; i < s.length(); i++)
		{
			// A minus sign is accepted only at index 0 and not on its own: "-" is false, "-12" is
			// true and "1-2" is false. Length is not limited, so a digit string too large for int
			// still counts as true.
			if(i == 0 && s.charAt(i) == '-')
			{
				if(s.length() == 1)
					return false;
				else 
					continue;
			}		
			if(Character.digit(s.charAt(i), radix) < 0)
				return false;
		}
		return true;
	}		
}
