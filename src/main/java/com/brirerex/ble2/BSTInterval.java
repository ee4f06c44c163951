/*
 * Inclusive range of ids, as built by getMissingIntervals.
 */
package com.brirerex.ble2;

public class BSTInterval
{
    public int start, end;

    public BSTInterval(int _start, int _end)
    {
        start = _start;
        end = _end;
    }

}
