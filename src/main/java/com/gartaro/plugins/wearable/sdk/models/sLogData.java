/*
 * Decodes a raw log dump from the wearable into JSON for Capacitor. parseLogs slices the bytes
 * into fixed-size records, reads each header into an sBlockHeader and its readings into an
 * sBlockData, and groups consecutive records sharing a timestamp under one sLogData. Each finished
 * group becomes a JSObject via toObject, which nests the block objects under "hours"; nothing is
 * kept between calls.
 */
package com.gartaro.plugins.wearable.sdk.models;

import com.getcapacitor.JSObject;
import com.brirerex.ble2.ByteBufferManager;
import com.brirerex.ble2.Tracer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class sLogData {
    /**
     * Taken from the header of the group's first record; every block in hours was read from a
     * record with this same timestamp.
     */
    public long timestamp = 0;
    public ArrayList<sBlockData> hours = new ArrayList<sBlockData>();

    @Override
    public String toString() {
        // Produces JSON-shaped text; the list part relies on ArrayList.toString calling
        // sBlockData.toString on each element, giving e.g. [{...}, {...}].
        String desc = "";
        desc += "{\"timestamp\":" + timestamp + ",";
        desc += "\"hours\":" + hours.toString();
        desc += "}";

        return desc;
    }

    public JSObject toObject() {
        JSObject result = new JSObject();

        result.put("timestamp", timestamp);

        JSONArray hoursArray = new JSONArray();
        for (sBlockData block : hours) {
            hoursArray.put(block.toObject());
        }
        result.put("hours", hoursArray);

        return result;
    }

    /**
     * Returns one JSON object per run of consecutive records with equal timestamps. rawData must
     * not be null, since its length is read first; an empty or shorter-than-one-record buffer
     * yields an empty array.
     */
    public static JSONArray parseLogs(byte[] rawData, Boolean withVoltage) {
        // Record layout: byte 4 is the index, bytes 5-8 the timestamp, and with voltage two extra
        // bytes at 9-10 push every later field up by 2, so a record is 351 bytes instead of 349.
        int cbLogBuffer = withVoltage ? 351 : 349;

        // Bounds for a voltage record: heart rates 11..34 (12 x 2 bytes), max/min at 35 and 37,
        // temperatures 39..278 (60 x 4), motion 279..350 (12 x 6), ending exactly at 351; without
        // voltage each is 2 lower.
        int cb0GB = withVoltage ? 11 : 9;

        int cb2G_1 = withVoltage ? 39 : 37;
        int cb2G_2 = withVoltage ? 39 + 240 : 37 + 240;
        int cb2PMD_1 = withVoltage ? 39 + 240 : 37 + 240;
        int cb2PMD_2 = withVoltage ? 39 + 240 + 72 : 37 + 240 + 72;

        int cb1G_1 = withVoltage ? 35 : 33;

        JSONArray logsData = new JSONArray();
        sLogData currentHour = null;

        // Integer division drops a trailing partial record, e.g. 710 bytes with voltage gives 2
        // records and the last 8 bytes are ignored.
        int bufferCount = rawData.length / cbLogBuffer;
        for (int i = 0; i < bufferCount; i++) {
            sBlockData block = new sBlockData();
            sBlockHeader header = new sBlockHeader();
            // The copies make each field region start at offset 0, so the loops below index from
            // the field start rather than the record start.
            byte[] logBuffer = Arrays.copyOfRange(rawData, i * cbLogBuffer, (i + 1) * cbLogBuffer);
            byte[] data0GB = Arrays.copyOfRange(logBuffer, cb0GB, cb1G_1);
            byte[] data2G = Arrays.copyOfRange(logBuffer, cb2G_1, cb2G_2);
            byte[] data2PMD = Arrays.copyOfRange(logBuffer, cb2PMD_1, cb2PMD_2);

            // Bytes 0-3 of each record are never read.
            header.timestamp = ByteBufferManager.get4BytesUnsignedMSB(logBuffer, 5);
            header.index = ByteBufferManager.getByteUnsigned(logBuffer, 4);

            // create new log if receive new block
            if (currentHour == null) {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,
                        "[CMDWearable - BST]: First log block:" + header.timestamp);
                currentHour = new sLogData();
                currentHour.timestamp = header.timestamp;
            } else if (currentHour.timestamp != header.timestamp) {
                // A changed timestamp closes the current group, appending its JSObject to the
                // result, and opens a new one; a timestamp that reappears after a different one
                // starts a separate group rather than merging with the earlier.
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "[CMDWearable - BST]: new log block - old:"
                        + currentHour.timestamp + " new:" + header.timestamp + " i:" + header.index);
                // Add current log to logsData array
                if (currentHour != null) {
                    Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,
                            "[CMDWearable - BST]: store log block:" + currentHour.timestamp);
                    logsData.put(currentHour.toObject());
                }
                currentHour = new sLogData();
                currentHour.timestamp = header.timestamp;
            } else {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,
                        "[CMDWearable - BST]: continue log :" + header.timestamp + " i:" + header.index);
            }

            block.index = header.index;
            // Max comes before min in the record: max at cb1G_1, min two bytes after it.
            block.heartRateMax = ByteBufferManager.get2BytesUnsignedMSB(logBuffer, cb1G_1);
            block.heartRateMin = ByteBufferManager.get2BytesUnsignedMSB(logBuffer, cb1G_1 + 2);

            // 2 possibilities : intVoltage comes or not
            if (withVoltage) {
                // Without voltage the field stays 0 and toObject still emits it.
                block.voltage = ByteBufferManager.get2BytesUnsignedMSB(logBuffer, 9);
            }

            // Process heartRates data
            for (int j = 0; j < 12; j++) {
                // Twelve 2-byte unsigned values; 0xFFFF marks a missing reading and is dropped, so
                // heartRates may hold fewer than 12 entries and a position no longer tells which
                // slot it came from.
                int heartRate = ByteBufferManager.get2BytesUnsignedMSB(data0GB, j * 2);

                // Set by the Appliance when no heartrate found, we don't keep them
                if (heartRate != 0xFFFF) {
                    block.heartRates.add(heartRate);
                }
            }

            // Process skinTemps/ambientTemps data
            for (int j = 0; j < 60; j++) {
                int offset = j * 4;
                // Each of the 60 slots is a signed skin value then a signed ambient value, so the
                // missing marker reads as -1. The two checks are independent, so skinTemps and
                // ambientTemps can end up with different lengths.
                int skinTemp = ByteBufferManager.get2BytesSignedMSB(data2G, offset);
                // Set by the Appliance when no temp found, we don't keep them
                if (skinTemp != -1) {
                    block.skinTemps.add(skinTemp);
                }

                offset += 2;
                int ambientTemp = ByteBufferManager.get2BytesSignedMSB(data2G, offset);
                // Set by the Appliance when no temp found, we don't keep them
                if (ambientTemp != -1) {
                    block.ambientTemps.add(ambientTemp);
                }
            }

            // Process Arm HealthStat data
            for (int j = 0; j < 12; j++) {
                int offset = j * 6;

                sMotionData hour = new sMotionData();
                hour.armMovement = ByteBufferManager.get2BytesUnsignedMSB(data2PMD, offset);
                hour.armTap = ByteBufferManager.get2BytesUnsignedMSB(data2PMD, offset + 2);
                hour.armRotation = ByteBufferManager.get2BytesUnsignedMSB(data2PMD, offset + 4);

                // Set by the Appliance when no Health Stats found, we don't keep
                // them
                if (hour.armMovement != 0xFFFF || hour.armTap != 0xFFFF || hour.armRotation != 0xFFFF) {
                    // A slot is dropped only when all three values are 0xFFFF; if only one or two
                    // are, those 0xFFFF values are kept, so the three arm lists always stay the
                    // same length.
                    block.armMovements.add(hour.armMovement);
                    block.armTaps.add(hour.armTap);
                    block.armRotations.add(hour.armRotation);
                }
            }

            currentHour.hours.add(block);
        }

        // Flushes the last group, which the loop itself never appends; skipped when no record was
        // read.
        if (currentHour != null) {
            Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,
                    "[CMDWearable - BST]: store current log block :" + currentHour.timestamp);
            logsData.put(currentHour.toObject());
        }

        Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "[CMDWearable - BST]: logsData count :" + logsData.length());
        if (logsData.length() > 0) {
            // Logging only: get(0) declares JSONException, which is printed here and leaves the
            // returned array unchanged.
            try {
                Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,
                        "[CMDWearable - BST]: logsData content :" + logsData.get(0).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return logsData;
    }

    // Holds one log block retrieved on the device
    public static class sBlockData {
        /**
         * Copied from byte 4 of the record header.
         */
        public int index = 0;
        public int voltage = 0;
        public ArrayList<Integer> heartRates = new ArrayList<>();
        public long heartRateMin = 0;
        public long heartRateMax = 0;
        public ArrayList<Integer> skinTemps = new ArrayList<>();
        public ArrayList<Integer> ambientTemps = new ArrayList<>();
        public ArrayList<Integer> armTaps = new ArrayList<>();
        public ArrayList<Integer> armRotations = new ArrayList<>();
        public ArrayList<Integer> armMovements = new ArrayList<>();

        @Override
        public String toString() {
            String desc = "";
            desc += "{\"index\":" + index + ",";
            desc += "\"voltage\":" + voltage + ",";
            desc += "\"heartRates\":" + heartRates.toString() + ",";
            desc += "\"heartRateMin\":" + heartRateMin + ",";
            desc += "\"heartRateMax\":" + heartRateMax + ",";
            desc += "\"skinTemps\":" + skinTemps.toString() + ",";
            desc += "\"ambientTemps\":" + ambientTemps.toString() + ",";
            desc += "\"armTaps\":" + armTaps.toString() + ",";
            desc += "\"armRotations\":" + armRotations.toString() + ",";
            desc += "\"armMovements\":" + armMovements.toString();
            desc += "}";

            return desc;
        }

        /**
         * Each list is wrapped with the org.json collection constructor, becoming a JSON array of
         * numbers in list order.
         */
        public JSObject toObject() {
            JSObject result = new JSObject();

            result.put("index", index);
            result.put("voltage", voltage);
            result.put("heartRates", new JSONArray(heartRates));
            result.put("heartRateMin", heartRateMin);
            result.put("heartRateMax", heartRateMax);
            result.put("skinTemps", new JSONArray(skinTemps));
            result.put("ambientTemps", new JSONArray(ambientTemps));
            result.put("armTaps", new JSONArray(armTaps));
            result.put("armRotations", new JSONArray(armRotations));
            result.put("armMovements", new JSONArray(armMovements));
            return result;
        }
    }

    /**
     * Filled only inside parseLogs; its timestamp decides grouping and its index is copied into
     * the block.
     */
    public static class sBlockHeader {
        public long timestamp;
        public int index;

        public sBlockHeader() {
            timestamp = 0;
            index = 0;
        }

        @Override
        public String toString() {
            String desc = "";
            desc += "{\"timestamp\":" + timestamp + ",";
            desc += "\"index\":" + index;
            desc += "}";

            return desc;
        }

        public JSObject toObject() {
            JSObject result = new JSObject();

            result.put("timestamp", timestamp);
            result.put("index", index);

            return result;
        }
    }

    /**
     * Scratch holder for one 6-byte motion slot; parseLogs copies its fields into the per-block
     * lists and keeps no reference to it.
     */
    public static class sMotionData {
        public int armTap;
        public int armRotation;
        public int armMovement;

        public sMotionData() {
            armTap = 0;
            armRotation = 0;
            armMovement = 0;
        }

        @Override
        public String toString() {
            String desc = "";
            desc += "{\"armTap\":" + armTap + ",";
            desc += "\"armRotation\":" + armRotation + ",";
            desc += "\"armMovement\":" + armMovement;
            desc += "}";

            return desc;
        }

        public JSObject toObject() {
            JSObject result = new JSObject();

            result.put("armTap", armTap);
            result.put("armRotation", armRotation);
            result.put("armMovement", armMovement);

            return result;
        }
    }
}
