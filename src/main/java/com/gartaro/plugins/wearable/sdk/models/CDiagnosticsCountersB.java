/*
 * Plain data holder for a second block of diagnostic counters. It holds four accumulated totals as
 * long, counts of temperature, wrist and PPG measurements, average readings for stable and
 * unstable phases, and a 30-byte reserved array. Callers set the public fields directly, and
 * toString lists them on one line.
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CDiagnosticsCountersB {
    /**
     * The four totals are long and start at zero; this class fixes no unit for them.
     */
    public long standbyTotalTime = 0;
    public long searchingTotalTime = 0;
    public long measUnstableTotalTime = 0;
    public long measStableTotalTime = 0;
    public int tempMeasSearching = 0;
    public int tempMeasUnstable = 0;
    public int tempMeasStable = 0;
    public int wristMeas = 0;
    public int pPGMeas = 0;
    public int ambAvgStable = 0;
    public int irRatioAvgStable = 0;
    public int anbAvgUnstable = 0;
    public int irRatioAvgUnstable = 0;
    /**
     * Allocated at 30 bytes, all zero, and never resized here.
     */
    public byte[] rFU = new byte[30];

    @Override
    public String toString() {
        // Entries appear in declaration order, so the output starts with standbyTotalTime and ends
        // with the rFU entry.
        String returnVal = "";

        returnVal += "standbyTotalTime = " + standbyTotalTime + " ,";
        returnVal += "searchingTotalTime = " + searchingTotalTime + " ,";
        returnVal += "measUnstableTotalTime = " + measUnstableTotalTime + " ,";
        returnVal += "measStableTotalTime = " + measStableTotalTime + " ,";
        returnVal += "tempMeasSearching = " + tempMeasSearching + " ,";
        returnVal += "tempMeasUnstable = " + tempMeasUnstable + " ,";
        returnVal += "tempMeasStable = " + tempMeasStable + " ,";
        returnVal += "wristMeas = " + wristMeas + " ,";
        returnVal += "pPGMeas = " + pPGMeas + " ,";
        returnVal += "ambAvgStable = " + ambAvgStable + " ,";
        returnVal += "irRatioAvgStable = " + irRatioAvgStable + " ,";
        returnVal += "anbAvgUnstable = " + anbAvgUnstable + " ,";
        returnVal += "irRatioAvgUnstable = " + irRatioAvgUnstable + " ,";
        returnVal += "rFU = " + rFU + " ,";

        // remove the trailing " ,"
        return returnVal.substring(0, returnVal.length() - 2);
    }
}
