/*
 * Collects the SN packets of one batch in ascending id order and reports which ids, up to a last
 * expected index, are still absent. addSN inserts each packet at its sorted position and rejects
 * duplicate ids. getMissingIntervals walks ids 0 through the last index to build gap ranges.
 * getData concatenates every packet's bytes in list order. A private lock guards the list, and the
 * last index defaults to 255 until setLastIndexToComplete changes it.
 */
package com.brirerex.ble2;

import java.util.ArrayList;

public class BSTBatch
{
    /**
     * Kept sorted by id with no repeated ids, because addSN inserts in order and refuses
     * duplicates.
     */
    private ArrayList<BSTSnData> m_lSNs = new ArrayList<BSTSnData>();
    /**
     * Default 255 means ids 0 to 255 are expected, or 256 packets.
     */
    private int m_lastIndexToComplete = 256-1;
    private Object m_locker = new Object();

    public BSTBatch()
    {
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBatch(): Create a batch awaiting for " + m_lastIndexToComplete + " default SN to complete...");
    }

    public boolean hasEnoughSNs()
    {
        synchronized (m_locker)
        {
            // Because duplicates are rejected, size counts distinct ids: with a last index of 4,
            // five packets make this true.
            return (m_lSNs.size() > this.m_lastIndexToComplete);
        }
    }

    public void setLastIndexToComplete(int lastIndex)
    {
        // Written outside the lock, unlike the list accesses.
        m_lastIndexToComplete = lastIndex;
        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BSTBatch(): Batch SN awaiting configured with " + m_lastIndexToComplete + " to complete...");
    }

    public byte[] getData()
    {
        synchronized (m_locker)
        {
            // First pass sums lengths so the result array is allocated once, and the second pass
            // copies each packet in sorted order.
            int nbBytes = 0;
            for (int i=0; i<m_lSNs.size(); i++)
            {
                nbBytes += m_lSNs.get(i).getData().length;
            }
            byte result[] = new byte[nbBytes];
            int currentPos = 0;
            for (int i=0; i<m_lSNs.size(); i++)
            {
                System.arraycopy(m_lSNs.get(i).getData(), 0, result, currentPos, m_lSNs.get(i).getData().length);
                currentPos += m_lSNs.get(i).getData().length;
            }
            return result;
        }
    }

    public BSTSnData getSnData(int snId)
    {
        synchronized (m_locker)
        {
            BSTSnData result;
            for (int i=0; i<m_lSNs.size(); i++)
            {
                result = m_lSNs.get(i);
                if (result.getId() == snId) return result;
            }
            return null;
        }
    }

    public int getSnDataCount()
    {
        synchronized (m_locker)
        {
            return m_lSNs.size();
        }
    }

    public BSTSnData insertSnData(byte[] rawData)
    {
        BSTSnData newDataSN = new BSTSnData(rawData);
        return addSN(newDataSN);
    }

    // Add the provided SN if it does not exists in the list
    public BSTSnData addSN(BSTSnData sn)
    {
        synchronized (m_locker)
        {
            if (m_lSNs.size() == 0)
            {
                m_lSNs.add(sn);
                return sn;
            }
            // We do not need to check all array. locate where to insert the new SN if it does not exists
            for (int i=0; i<(sn.getId()+1) && i<m_lSNs.size(); i++)
            {
                BSTSnData current = m_lSNs.get(i);
                if (current.getId() == sn.getId())
                    return null; // missing SN already received
                else if (current.getId() > sn.getId())
                {
                    m_lSNs.add(i, sn);
                    return sn;
                }
            }
            m_lSNs.add(sn);
            return sn;
        }
    }

    public ArrayList<BSTInterval> getMissingIntervals()
    {
        ArrayList<BSTInterval> result = new ArrayList<>();

        int checkPosition = 0;
        int intervalStart = -1;
        // With a last index of 4 and ids {0,2}: id 1 opens a gap that id 2 closes as [1,1], and 3
        // opens another that stays open to the end, giving [[1,1],[3,4]].
        while (checkPosition <= this.m_lastIndexToComplete)
        {
            BSTSnData current = getSnData(checkPosition);

            // Start a new section not received
            if (current == null)
            {
                if (intervalStart == -1)
                    intervalStart = checkPosition;
            }
            // End section not received
            if (current != null && intervalStart != -1)
            {
                result.add(new BSTInterval(intervalStart, checkPosition - 1));
                intervalStart = -1;
            }
            checkPosition++;
        }
        // Close an interval still open when the end of the search is reached
        if (intervalStart != -1)
        {
            result.add(new BSTInterval(intervalStart, this.m_lastIndexToComplete));
        }

        return result;
    }

    public boolean isFull()
    {
        // Full means no id from 0 to the last index is missing, even if extra ids beyond it were
        // stored.
        return (getMissingIntervals().size() == 0);
    }
}
