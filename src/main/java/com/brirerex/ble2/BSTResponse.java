/*
 * Immutable value object that carries one event of a BSTResponseType kind, with a result flag,
 * connection state, version, byte array and size, all set in the constructor and read back through
 * getters.
 */
package com.brirerex.ble2;

public class BSTResponse 
{
	public enum BSTResponseType {ConnectionState, BytesReceived, BytesSent, SendProgress, Error} ; 
	
	private BSTResponseType m_type ;
	private boolean			m_result ;		
	private int				m_connState ;
	private int				m_version ;
	private byte []			m_bytes ;
	private int				m_size ;
	

	/**
	 * Values meant to be compared with getConnState(); the constructor itself accepts any int.
	 */
	public static final int BST_RESP_STATE_DISCONNECTED = 0;
	public static final int BST_RESP_STATE_CONNECTED = 1;

	
	
	public BSTResponse (BSTResponseType type, boolean result, int conn, int ver, byte[] bytes, int size) 
	{
		this.m_type = 		type;
		this.m_result = 	result;
		this.m_connState =  conn ;
		this.m_version = 	ver ;
		this.m_bytes = 		bytes;
		this.m_size = 		size; 
	}

	public BSTResponseType getType() { return m_type; }
	public boolean getResult() { return m_result; }
	public int getConnState() { return (m_connState) ; }
	public int getVersion() { return (m_version) ; }
	/**
	 * Returns the same array the constructor received, so changes made through it are visible to
	 * every holder of this response.
	 */
	public byte[] getBytes() { return m_bytes; }
	public int getSize() { return m_size; }
}
