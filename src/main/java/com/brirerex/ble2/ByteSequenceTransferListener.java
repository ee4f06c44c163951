package com.brirerex.ble2;

/**
 * Receives the state changes and results of a ByteSequenceTransfer.
 */
public interface ByteSequenceTransferListener
{
	void handleBSTResponse(BSTResponse response);
}
