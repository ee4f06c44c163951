/*
 * Holds one sequence-numbered data chunk: an id, a flag byte and a payload with padding removed.
 * It is built either from parts or from a received 20-byte frame laid out as id, flags and 18 data
 * bytes, and getRawBuffer writes it back in that layout. Padding fills unused payload bytes with
 * copies of the pad count, so the last byte tells how many bytes to drop.
 */
package com.brirerex.ble2;

import java.util.Arrays;

public class BSTSnData 
{
	private int m_id ;
	private int m_flag ;					
	private byte[] m_data = null ;
	
	/* ----------------------------------------------------------- 
	   Constructor 
   	   ----------------------------------------------------------- */

	public BSTSnData(int id, int flag, byte[] data_in) {
		// Without the padding flag the caller's array is stored by reference; with it,
		// removePadding strips the trailing pad bytes.
		m_id = id ;
		m_flag = flag;
		
		if ( (m_flag & BSTProtocol.FLAG_MASK_PADDING_FLAG) != 0 ) {
			m_data = removePadding( data_in, data_in.length ) ;
		}
		else {
			m_data = data_in;
		}
	}

	/**
	 * Expects a PACKET_SIZE frame, because index 19 is read as the pad count whenever the END flag
	 * is set.
	 */
	public BSTSnData(byte[] buffer) {
		
		m_id = buffer[0] & 0xFF ;
		m_flag = buffer[1] & 0xFF ;
		
		if ( (m_flag & BSTProtocol.FLAG_MASK_END_SN) != 0 ) {
			
			boolean flagPaddingCoherent = false ;
			
			// Padding is removed only when it is consistent: a pad count of at most 18 whose last
			// that-many bytes all equal it. Example: 15 data bytes followed by 3,3,3 at indices
			// 17..19 pass and leave 15 bytes, and a count of 0 passes with nothing removed.
			int paddingSize = buffer[BSTProtocol.RCV_PAYLOAD_SIZE+1] & 0xFF ;
			if ( paddingSize <= BSTProtocol.RCV_PAYLOAD_SIZE ) {  
				flagPaddingCoherent = true ;
				for ( int i=0; i<paddingSize; i++ ) {
					if ( (buffer[BSTProtocol.RCV_PAYLOAD_SIZE+1-i] & 0xFF) != paddingSize ) {
						flagPaddingCoherent = false ;
						break;
					}
				} 

			}
			
			
			if ( flagPaddingCoherent ) {
			
				// remove padding 
				byte[] data_un_pad = new byte[buffer.length-2] ;
				System.arraycopy(buffer, 2, data_un_pad, 0, buffer.length-2) ;
				m_data = removePadding( data_un_pad, data_un_pad.length ) ;
			}
			else {
				
				// copy packet directly without removing so-called padding 
				m_data = new byte[buffer.length-2] ;
				System.arraycopy(buffer, 2, m_data, 0, buffer.length-2) ;
			}
		}
		else {
			// copy packet directly 
			m_data = new byte[buffer.length-2] ;
			System.arraycopy(buffer, 2, m_data, 0, buffer.length-2) ;
		}
	}

	/* ----------------------------------------------------------- 
	   Members access 
   	   ----------------------------------------------------------- */
	
	public int getId() { return (m_id) ; } 
	public boolean hasPaddingFlag() { return ( (m_flag & BSTProtocol.FLAG_MASK_PADDING_FLAG) !=0) ; }
	public boolean hasEndFlag() { return ( (m_flag & BSTProtocol.FLAG_MASK_END_SN) !=0) ; }
	public byte[] getData() { return m_data; } 
	
	
	/* ----------------------------------------------------------- 
	   Packet formating and padding  
   	   ----------------------------------------------------------- */
	
	public byte[] getRawBuffer(boolean isEndSN, boolean isAlternate) {
		
		// Payloads over 18 bytes cannot fit after the id and flag bytes, so null is returned
		// instead of a packet.
		if ( m_data.length> BSTProtocol.SND_PAYLOAD_SIZE ) {
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTSnData.getRawBuffer(): Bad buffer size! Too long!" );
			return null ;
		}
				
		byte[] buffer = new byte[BSTProtocol.PACKET_SIZE] ;
		// Only the low 8 bits of the id are sent, so id 300 goes out as 44.
		buffer[0] = (byte) (m_id & 0xFF) ; // cast it to byte... 

		// Parameter flags are added to the current Data flag 
		buffer[1] = (byte) ( m_flag & 0xFF) ;
		// The extra flags are OR-ed into the packet only and m_flag keeps its value, so
		// hasEndFlag() does not reflect isEndSN.
		if (isEndSN) {
			buffer[1] |= BSTProtocol.FLAG_MASK_END_SN ;	
		}
		
		if (isAlternate) {
			buffer[1] |= BSTProtocol.FLAG_MASK_ALTERNATE_FLAG ;	
		}
		
		System.arraycopy(m_data, 0, buffer, 2, m_data.length) ; // positions 0 and 1 are for id and flags
		
		// Each unused byte holds the pad count: 15 data bytes leave indices 17..19 set to 3, and
		// an empty payload fills indices 2..19 with 18.
		if ( BSTProtocol.SND_PAYLOAD_SIZE != m_data.length ) {
			// Manage padding
			int paddingSize = BSTProtocol.SND_PAYLOAD_SIZE - m_data.length ;  
			
			for ( int i=m_data.length+2; i< buffer.length ; i++) {
				buffer[i] = (byte) paddingSize ;
			}
		}
		
		return buffer;
	}
	

	/**
	 * Counts above 18 are treated as data and the array is returned as it is; otherwise that many
	 * bytes are cut from the end.
	 */
	private byte[] removePadding(byte[] rawData, int nDataSize) {
		
		// last byte contains the padding length 
		int nPadding = rawData[nDataSize-1] & 0xFF ;
		if ( nPadding < 0 || nPadding > BSTProtocol.RCV_PAYLOAD_SIZE ) {
			// No padding -> return what we have
			return rawData ;
		}
		else {
			return Arrays.copyOf(rawData, nDataSize-nPadding);
		}
	}
}
