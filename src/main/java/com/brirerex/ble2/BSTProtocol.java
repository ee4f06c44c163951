/*
 * Builds the 20-byte command packets sent to the device and turns the first byte of each response
 * frame into a BSTCommandType. buildCMDPacket fills a fresh zeroed buffer for each call, with the
 * command code at index 0 and, for INIT and DONE, a time-derived byte at the last index.
 * parseMessage checks its inputs and dispatches on the response code, sending RSP_INIT and
 * RSP_NEXT to private parsers that append numbers to the caller's list. It maps a failed parse to
 * UNDEFINED, except for the not-ready RSP_NEXT case. The size constants are shared with BSTSnData,
 * whose data packets put an id byte and a flag byte before 18 payload bytes.
 */
package com.brirerex.ble2;

import java.util.ArrayList;
import java.util.Calendar;

public class BSTProtocol {
	
	// Protocol commands
	public static final byte PROTOCOL_UNDEF				= (byte)0xFF; 
	public static final byte PROTOCOL_CMD_INIT			= 0x01; 
	public static final byte PROTOCOL_RSP_INIT			= 0x11; 
	public static final byte PROTOCOL_CMD_NEXT			= 0x02; 
	public static final byte PROTOCOL_RSP_NEXT			= 0x12; 
	public static final byte PROTOCOL_RSP_NONE			= 0x13; 
	public static final byte PROTOCOL_CMD_GET			= 0x04; 
	public static final byte PROTOCOL_CMD_DONE			= 0x05; 
	public static final byte PROTOCOL_CMD_ERR			= 0x0F;
	
	// Protocol Data Flags
	public static final byte FLAG_MASK_END_SN			= 0x01; // bit0 to 1 if end of File is the last SN of the batch
	public static final byte FLAG_MASK_ALTERNATE_FLAG	= 0x02; // bit1 is to manage alternate flow
	public static final byte FLAG_MASK_PADDING_FLAG		= 0x04; // bit2 is to manage "padding" frames
	
	// Protocol DSS sub type
	public static final byte PROTOCOL_DSS_NEXT			= 0x01; 
	public static final byte PROTOCOL_DSS_GET			= 0x02; 
	public static final byte PROTOCOL_DSS_ERR			= PROTOCOL_CMD_ERR; 
	
	// length of chunk
	public static final int PACKET_SIZE					= 20; 
	/**
	 * One command byte leaves 19 payload bytes, so index 19 is the last one, and it is where INIT
	 * and DONE put their time byte.
	 */
	public static final int CMD_PAYLOAD_SIZE			= PACKET_SIZE-1; 
	/**
	 * Data packets use two bytes for id and flags (see BSTSnData), which leaves 18 bytes for data
	 * and padding in either direction.
	 */
	public static final int SND_PAYLOAD_SIZE			= PACKET_SIZE-2; 
	public static final int RCV_PAYLOAD_SIZE			= PACKET_SIZE-2; 
	public static final int MAX_GET_MISSING_SN			= 9; 

	/**
	 * buildCMDPacket handles only the four CMD_ values, and parseMessage returns only UNDEFINED,
	 * RSP_INIT, RSP_NEXT, RSP_NEXT_NOT_READY or RSP_NONE.
	 */
	static public enum BSTCommandType {
		UNDEFINED ,
		CMD_INIT ,
		RSP_INIT ,
		CMD_NEXT ,
		RSP_NEXT ,
		RSP_NEXT_NOT_READY ,
		RSP_NONE , 
		CMD_GET , 
		CMD_DONE , 
		RSP_GET , 
		TYPE_LAST;
	}
	
/* 	------------------------------------------------------- 
 	  Commands Building 
   	------------------------------------------------------- */
	
	public static byte[] buildCMDPacket(BSTCommandType cmdType, byte[] payload ) {

		// Java zero-fills the array, so every byte not set below is 0; a CMD_NEXT packet is 0x02
		// followed by 19 zeros.
		byte[] buffer = new byte[PACKET_SIZE] ;
		
		switch (cmdType) {
			
			case CMD_INIT : 
				buffer[0] = PROTOCOL_CMD_INIT ;
				// The remainder by 0xFF lies in 0..254 before the cast; for example, a time of
				// 1000 ms gives 235, stored as byte 0xEB.
				buffer[CMD_PAYLOAD_SIZE] = (byte)  (Calendar.getInstance().getTimeInMillis() % 0xFF ) ;
				break ;
	
			case CMD_NEXT : 
				buffer[0] = PROTOCOL_CMD_NEXT ;
				// NOTE we don't put the time here. 
				break ;
				
			case CMD_GET :  
				// The payload is limited to 18 bytes and lands at indices 1..18, so index 19 stays
				// 0; an empty payload yields a GET packet with only the command byte set.
				if ( payload == null || payload.length > SND_PAYLOAD_SIZE ) {
					return null ;
				}
				buffer[0] = PROTOCOL_CMD_GET ;
				for ( int i=0; i<payload.length ; i++) {
					buffer[i+1] = payload[i] ;
				}
				// NOTE we don't put the time here. 
				break ;
				
			case CMD_DONE : 
				buffer[0] = PROTOCOL_CMD_DONE ;
				buffer[CMD_PAYLOAD_SIZE] = (byte)  (Calendar.getInstance().getTimeInMillis() % 0xFF ) ;
				break ;
			
			default : 
				return null ;
		}
		return buffer;
	}

/* 	------------------------------------------------------- 
	  Response parsing
  	------------------------------------------------------- */

	public static BSTCommandType parseMessage(byte[] frame, ArrayList<Integer> lResult) {

		// Appends decoded values to lResult without clearing it. A RSP_NEXT with maxSN 0 returns
		// RSP_NEXT_NOT_READY, and 0 is still appended.
		boolean result = false ;
		
		// Manage no data receive 
		if (frame == null || frame.length == 0 ) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTProtocol.parseMessage(): receive empty frame" );
			return BSTCommandType.UNDEFINED ;
		}
		if (lResult == null ) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTProtocol.parseMessage(): receive empty list lResult" );
			return BSTCommandType.UNDEFINED ; 
		}
		
		// Widening the byte sign-extends it. All response codes are below 0x80, so they match
		// directly, while any first byte of 0x80 or more becomes negative and falls to default.
		int commandId = frame[0] ;
		
		BSTCommandType retType = BSTCommandType.UNDEFINED;
		switch ( commandId ) {
			case PROTOCOL_RSP_INIT : 
				result = parseResponseInit(frame, lResult) ;
				retType = BSTCommandType.RSP_INIT;
				break ;
			
			case PROTOCOL_RSP_NEXT :
				result = parseResponseNext( frame, lResult) ;
				if (result) {
					retType = BSTCommandType.RSP_NEXT;
				}
				else {
					retType = BSTCommandType.RSP_NEXT_NOT_READY;
					// Forcing success stops the final check from turning the not-ready answer into
					// UNDEFINED, so callers can tell it apart from an unknown frame.
					result = true ;
				}
				break ;
			
			case PROTOCOL_RSP_NONE :
				retType = BSTCommandType.RSP_NONE;
				result = true ;
				break ;
			
			// Unknown codes leave result false and lResult untouched, so the method returns
			// UNDEFINED.
			default:
				break;
		}
		
		if ( result ) {
			return retType;
		}
		else {
			return BSTCommandType.UNDEFINED ;
		}
	}

	/**
	 * Reads two big-endian 16-bit counts from bytes 1..4 and appends them receive limit first, so
	 * the frame must hold at least 5 bytes. Example: bytes 01 2C 00 14 give 300, then 20.
	 */
	private static boolean parseResponseInit(byte[] frame, ArrayList<Integer> lResult ) 
	{
		int rcvBatchMax = ((frame[1] & 0xFF) << 8 ) + (frame[2] & 0xFF ) ;		
		int sndBatchMax = ((frame[3] & 0xFF) << 8 ) + (frame[4] & 0xFF ) ;		
		
		lResult.add( rcvBatchMax );
		lResult.add( sndBatchMax );
		
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTProtocol.parseResponseInit() : RCV max Batch size = "+rcvBatchMax+" SND max Batch size = "+sndBatchMax+" bytes");
		
		return true ;		
	}

	private static boolean parseResponseNext(byte[] frame, ArrayList<Integer> lResult ) 
	{
		// Masking yields an unsigned count of 0..255, so a byte of 0xC8 reads as 200 rather than
		// -56.
		int maxSN = frame[1] & 0xFF ;
		lResult.add( maxSN );
		if (maxSN == 0) {
			// maxSN == 0 means the FW is not ready yet
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTProtocol.parseResponseNext() : maxSN received 0. FW not ready! Ask Next again...");
			return false ;
		}
		
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTProtocol.parseResponseNext() : maxSN = "+maxSN );
		return true ;		
	}

}
