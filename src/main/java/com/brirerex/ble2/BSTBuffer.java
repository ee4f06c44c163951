package com.brirerex.ble2;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class takes care of managing the batches of SN packets of a byte sequence transfer
 */
public class BSTBuffer
{
    /**
     * Each SN packet is 20 bytes: id in byte 0, flags in byte 1 and 18 payload bytes. 18 * 255 =
     * 4590 allows payload ids 0 to 254 before the batch is closed.
     */
    private int m_maxBatchLengthInBytes = BSTProtocol.SND_PAYLOAD_SIZE * 255; // Absolute maximum size in bytes
    private ArrayList<BSTBatch> m_lBatches = new ArrayList<>();
    private BSTBatch m_currentBatch = null;
    private long m_lastActivityTime = 0;

    public BSTBuffer()
    {
        m_currentBatch = new BSTBatch();
        m_lBatches.add(m_currentBatch);
    }

    /**
     * Take provided buffer and try to create batches to send to machine
     * @param buffer
     * @param size must be non zero and not greater than the buffer length
     * @return true if batches were created and the first one is selected
     */
    public boolean initFromSendBuffer(byte[] buffer, int size)
    {
        boolean result = false;

        if (buffer == null || buffer.length < size || size == 0)
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.initFromSendBuffer(): bad parameter. Buffer size!");
        else
        {
            try
            {
                m_lBatches.clear();
                m_currentBatch = new BSTBatch();
                m_lBatches.add(m_currentBatch);

                // With the default 4590 bytes: 4590 / 18 - 1 = 254.
                int maxSN = (m_maxBatchLengthInBytes / BSTProtocol.SND_PAYLOAD_SIZE)-1 /*Because SN counts from 0 to 254 (255 values)*/;

                int currentPos = 0;
                int remaining = size;

                while (remaining > 0)
                {
                    byte newSN[] = new byte[BSTProtocol.PACKET_SIZE];
                    int nbSNInBatch = m_currentBatch.getSnDataCount();
                    // The id is the number of SNs already in the batch, so ids run 0, 1, 2 and so
                    // on without gaps. It is written in a single byte.
                    newSN[0] = (byte)(nbSNInBatch & 0xFF);
                    // On reaching the last payload id the batch is closed, and a new batch
                    // restarts ids at 0 if more data follows.
                    if (nbSNInBatch == maxSN) // last possible SN for this batch
                    {
                        // Remove EOT flag from current SN
                        newSN[1] = 0; // Note that this will not bypass a transmission error
                        if (size - currentPos < BSTProtocol.SND_PAYLOAD_SIZE)
                        {
                            int nbBytesToCopy = size - currentPos;
                            byte bytesToFulFill = (byte)(BSTProtocol.SND_PAYLOAD_SIZE-nbBytesToCopy);
                            // Fulfill data with padding bytes set to padding size
                            if (bytesToFulFill > 0 /*this may be the case if the last SN is exactly fully used*/)
                            {
                                // Flags 5 mark this SN as the end of transmission; isLastSN()
                                // tests bit 0 of this byte.
                                newSN[1] = (byte)5;
                                // Each padding byte holds the padding count, so the receiver can
                                // strip them. E.g. 7 payload bytes leave 11 padding bytes of value
                                // 11.
                                for ( int i = 2+nbBytesToCopy; i < BSTProtocol.PACKET_SIZE; i++)
                                    newSN[i] = bytesToFulFill;
                            }
                            // Add the payload data to send
                            System.arraycopy(buffer, currentPos, newSN, 2, nbBytesToCopy);
                            //Build SN packet and add it
                            m_currentBatch.insertSnData(newSN);
                        }
                        else
                        {
                            System.arraycopy(buffer, currentPos, newSN, 2, BSTProtocol.SND_PAYLOAD_SIZE);
                            //Build SN packet and add it
                            m_currentBatch.insertSnData(newSN);
                            // Close the batch with an EOT SN packet holding 18 bytes of padding
                            byte eotSN[] = new byte[BSTProtocol.PACKET_SIZE];
                            eotSN[0] = (byte)(m_currentBatch.getSnDataCount() & 0xFF);
                            eotSN[1] = (byte)5;
                            for ( int i = 2; i < BSTProtocol.PACKET_SIZE; i++)
                                eotSN[i] = BSTProtocol.SND_PAYLOAD_SIZE;
                            m_currentBatch.insertSnData(eotSN);
                            // Declare last index to complete
                            m_currentBatch.setLastIndexToComplete(eotSN[0]);
                        }

                        // remaining still counts the 18 bytes just packed, so a value above 18
                        // means data is left for another batch.
                        if (remaining > BSTProtocol.SND_PAYLOAD_SIZE)
                        {
                            // We still have data to send. End current batch and create a new one
                            m_currentBatch = new BSTBatch();
                            m_lBatches.add(m_currentBatch);
                        }
                        else
                        {
                            // Do not allow to finish with a new empty batch to send
                            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer ends with an empty batch. Ignore it");
                        }
                    }
                    else
                    {
                        if (remaining > BSTProtocol.SND_PAYLOAD_SIZE)
                        {
                            // Stay below limit in the buffer: full SN
                            // Remove EOT flag from current SN
                            newSN[1] = 0; // Note that this will not bypass a transmission error
                            System.arraycopy(buffer, currentPos, newSN, 2, BSTProtocol.SND_PAYLOAD_SIZE);
                            //Build SN packet and add it
                            m_currentBatch.insertSnData(newSN);
                        }
                        else
                        {
                            // End of buffer: fulfill with padding to be able to detect EOT and MISSING
                            int nbBytesToCopy = remaining;
                            System.arraycopy(buffer, currentPos, newSN, 2, nbBytesToCopy);
                            // E.g. for a 40-byte buffer, ids 0 and 1 take 36 bytes, and id 2 takes
                            // 4 bytes plus 14 padding bytes of value 14 with flags 5.
                            byte bytesToFulFill = (byte)(BSTProtocol.SND_PAYLOAD_SIZE-nbBytesToCopy);
                            // Fulfill data with padding bytes set to padding size
                            if (bytesToFulFill > 0 /*this may be the case if the last SN is exactly fully used*/)
                            {
                                newSN[1] = (byte)5;
                                for ( int i = 2+nbBytesToCopy; i < BSTProtocol.PACKET_SIZE; i++)
                                    newSN[i] = bytesToFulFill;
                                //Build SN packet and add it
                                m_currentBatch.insertSnData(newSN);
                                // Declare last index to complete
                                m_currentBatch.setLastIndexToComplete(newSN[0]);
                            }
                            else
                            {
                                //Build SN packet and add it
                                m_currentBatch.insertSnData(newSN);
                                // Force to send an EOT Empty SN packet with 18 byte of padding
                                newSN = new byte[BSTProtocol.PACKET_SIZE];
                                // A tail of exactly 18 bytes leaves no room for padding, so the
                                // end is marked by an extra SN of pure padding.
                                newSN[0] = (byte)(m_currentBatch.getSnDataCount() & 0xFF);
                                newSN[1] = (byte)5;
                                for ( int i = 2; i < BSTProtocol.PACKET_SIZE; i++)
                                    newSN[i] = BSTProtocol.SND_PAYLOAD_SIZE;
                                m_currentBatch.insertSnData(newSN);
                                // Declare last index to complete
                                m_currentBatch.setLastIndexToComplete(newSN[0]);
                            }
                        }
                    }
                    // Every pass consumes 18 input bytes. On the last pass remaining drops to zero
                    // or below and ends the loop.
                    currentPos += BSTProtocol.SND_PAYLOAD_SIZE;
                    remaining -= BSTProtocol.SND_PAYLOAD_SIZE;
                }

                // Set current batch as selected to send
                result = selectFirstBatchToSend();
            }
            catch (Exception e)
            {
                // After an exception, the batches built so far stay in the list and the method
                // returns false.
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.initFromSendBuffer(): " + e.toString());
            }
        }
        return result;
    }

    /**
     * Only the list is emptied. m_currentBatch keeps its old batch, so selectFirstBatchToSend()
     * fails and progress reads 0 until the next build.
     */
    public void clear()
    {
        m_lBatches.clear();
    }

    /**
     *
     * @return The progress in % [0% - 100%]
     */
    public int getSendProgress()
    {
        int result = 0;

        int nbBatches = m_lBatches.size();
        for (int i=0; i<nbBatches; i++)
        {
            if (m_currentBatch == m_lBatches.get(i))
            {
                // Index of the current batch over the count. With 3 batches, the second gives 33
                // and the last 66; 100 is never reached while a batch is selected.
                result = (int)(((float)(i*100)/(float)nbBatches));
                break;
            }
        }
        return result;
    }

    /**
     * Read only by the next initFromSendBuffer(). value / 18 - 1 becomes the last payload id,
     * which is written in a single byte.
     */
    public void setMaxBatchLengthInBytes(int value)
    {
        m_maxBatchLengthInBytes = value;
    }

    public BSTBatch getCurrentBatch()
    {
        return m_currentBatch;
    }

    /**
     *
     * @return true if any batch exists and the first one is selected as current
     */
    public boolean selectFirstBatchToSend()
    {
        if (m_lBatches.size() == 0)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "ByteSequenceTransfert.selectFirstBatchToSend(): empty batch list");
            return false;
        }
        m_currentBatch = m_lBatches.get(0);
        return true;
    }

    /**
     * Function to select next batch to send
     * @return true if a next batch was selected
     */
    public boolean selectNextBatchToSend()
    {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.selectNextBatchToSend(): get next...");
        boolean result = false;
        // Batches are compared by identity. Returns false both at the last batch and when the
        // current batch is no longer in the list.
        for (int i=0; i<m_lBatches.size();i++)
        {
            if (m_lBatches.get(i) == m_currentBatch)
            {
                if (i<m_lBatches.size()-1)
                {
                    m_currentBatch = m_lBatches.get(i+1);
                    result = true;
                    Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.selectNextBatchToSend(): next found. Batch index " + (i+1) + "/" + m_lBatches.size());
                }
                else
                    Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.selectNextBatchToSend(): No next found (last one)...");
                return result;
            }
        }
        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.selectNextBatchToSend(): current batch not found or empty batch list!");

        return result;
    }

    /**
     * Use this method to add a new batch at the end of this object batches whole sequence
     */
    public void startNewBatch()
    {
        m_currentBatch = new BSTBatch();
        m_lBatches.add(m_currentBatch);
    }

    /**
     * Identity comparison. Returns false on an empty list.
     */
    public boolean isLastBatch(BSTBatch batch)
    {
        if (m_lBatches.size() == 0) return false;
        return batch == m_lBatches.get(m_lBatches.size()-1);
    }

    public boolean isFirstBatch(BSTBatch batch)
    {
        if (m_lBatches.size() == 0) return false;
        return batch == m_lBatches.get(0);
    }

    public long getLastActivityTime()
    {
        return m_lastActivityTime;
    }

    public void resetActivityTime()
    {
        m_lastActivityTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Called to append new received data to the receive buffer
     * @param data will check if it is a new data sequence or add to the existing one
     */
    public void receiveSnData(byte[] data)
    {
        if (m_currentBatch == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.insertSnData(): receive data before creating the buffer!");
            return;
        }
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.insertSnData(): SN <==== " + Converter.bytesToByteString(data));
        // A duplicate id is refused by the batch and only logged. The activity time is refreshed
        // either way.
        BSTSnData newDataSN = m_currentBatch.insertSnData(data);
        if (newDataSN != null)
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.insertSnData(): received SN id " + newDataSN.getId());
        else
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.insertSnData(): could not add the SN data");

        m_lastActivityTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Only inspects the packet; callers still insert it with receiveSnData(). data must hold at
     * least 2 bytes.
     */
    public boolean isLastSN(byte[] data)
    {
        if (m_currentBatch == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BSTBuffer.isLastSN(): receive data before creating the buffer!");
            return false;
        }

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.isLastSN(): SN <==== " + Converter.bytesToByteString(data));
        boolean isLast = false;
        // Bit 0 of the flag byte marks end of transmission. The sender writes 5, which has it set.
        if ((data[1] & BSTProtocol.FLAG_MASK_END_SN) != 0) isLast = true;
        if (isLast)
        {
            // Masked to 0..255. The id of the EOT packet becomes the batch's last index to
            // complete.
            int lastSnId = data[0]&0xFF;
            m_currentBatch.setLastIndexToComplete(lastSnId);
        }
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBuffer.isLastSN(): SN isLast " + isLast);


        return isLast;
    }

    public ArrayList<BSTInterval> getMissingIntervals()
    {
        if (m_currentBatch == null)
            return null;
        return m_currentBatch.getMissingIntervals();
    }

    /**
     * Joins all batches in list order, each one in SN id order.
     */
    public byte[] getContent()
    {
        int nbBytes = 0;
        ArrayList<Byte> content = new ArrayList<Byte>();
        for (int i=0; i<m_lBatches.size();i++)
        {
            BSTBatch current = m_lBatches.get(i);
            byte currentData[] = current.getData();
            for (int j=0; j<currentData.length; j++)
            {
                content.add(currentData[j]);
            }
        }
        nbBytes = content.size();
        byte[] result = new byte[nbBytes];
        for (int i=0; i<nbBytes; i++)
        {
            result[i] = content.get(i);
        }
        return result;
    }
}
