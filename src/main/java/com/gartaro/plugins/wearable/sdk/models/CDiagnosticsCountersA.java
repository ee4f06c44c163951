/*
 * Plain data holder for one block of device diagnostic counters: charge dates and counts, error
 * and event counts, watchdog and USB reset counts, and three 10-byte reserved arrays. It does no
 * parsing or checking of its own; callers set the public fields directly, and toString prints them
 * on one line.
 */
package com.gartaro.plugins.wearable.sdk.models;

public class CDiagnosticsCountersA {
    /**
     * Date fields are long, and durations and counts are int. All start at zero, so a fresh
     * instance reports no recorded events.
     */
    public long lastChargeDate = 0;
    public int lastChargeDuration = 0;
    public long lastFullChargeDate = 0;
    public int chargesCount = 0;
    public int fullChargesCount = 0;
    /**
     * Each reserved array is allocated at 10 bytes, all zero, and this class never resizes it.
     */
    public byte[] rFU1 = new byte[10];
    public int hotBatteryEvents = 0;
    public int rTCSyncEvents = 0;
    public int pSUErrorEvents = 0;
    public int tempSENErrors = 0;
    public int tempMBOErrors = 0;
    public int pPGSensorErrors = 0;
    public byte[] rFU2 = new byte[10];
    /**
     * The two watchdog reset counters are shorts, so each holds values from -32768 to 32767 only.
     */
    public short stateMachineWDGResets = 0;
    public short supervisionWDGResets = 0;
    public int uSBResets = 0;
    public int shipmodeEntry = 0;
    public byte[] rFU3 = new byte[10];

    @Override
    public String toString() {
        // Fields are printed in declaration order with the same "name = value ," pattern, so the
        // output starts with lastChargeDate and ends with the rFU3 entry.
        String returnVal = "";

        returnVal += "lastChargeDate = " + lastChargeDate + " ,";
        returnVal += "lastChargeDuration = " + lastChargeDuration + " ,";
        returnVal += "lastFullChargeDate = " + lastFullChargeDate + " ,";
        returnVal += "chargesCount = " + chargesCount + " ,";
        returnVal += "fullChargesCount = " + fullChargesCount + " ,";
        returnVal += "rFU1 = " + rFU1 + " ,";
        returnVal += "hotBatteryEvents = " + hotBatteryEvents + " ,";
        returnVal += "rTCSyncEvents = " + rTCSyncEvents + " ,";
        returnVal += "pSUErrorEvents = " + pSUErrorEvents + " ,";
        returnVal += "tempSENErrors = " + tempSENErrors + " ,";
        returnVal += "tempMBOErrors = " + tempMBOErrors + " ,";
        returnVal += "pPGSensorErrors = " + pPGSensorErrors + " ,";
        returnVal += "rFU2 = " + rFU2 + " ,";
        returnVal += "stateMachineWDGResets = " + stateMachineWDGResets + " ,";
        returnVal += "supervisionWDGResets = " + supervisionWDGResets + " ,";
        returnVal += "uSBResets = " + uSBResets + " ,";
        returnVal += "shipmodeEntry = " + shipmodeEntry + " ,";
        returnVal += "rFU3 = " + rFU3 + " ,";

        // remove the trailing " ,"
        return returnVal.substring(0, returnVal.length() - 2);
    }
}
