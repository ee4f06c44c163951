/*
 * Wraps one GATT characteristic for blocking reads and writes and for handling notifications. The
 * constructor parses the service and characteristic UUID strings, and setBleLevel must then supply
 * the BluetoothGatt and characteristic before readFromMachine or writeToMachine can issue
 * commands. Those two methods start the GATT call under a lock shared by every helper. They then
 * poll a volatile response flag until it is raised, the timeout elapses or the interface reports a
 * lost link. Successful read completions and matching notifications stamp the last-read time and
 * hand off to the subclass through updateValues.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Calendar;
import java.util.UUID;

/**
 * Utilities allowing Read/Write/Notification/Indication for a specific GATT characteristic via it bluetooth connection
 */
public abstract class AbstractCharacteristicHelper implements OnNotificationListener, OnReadListener, OnWriteListener
{
    /**
     * Raw UUID strings kept so initialize can parse them into the UUID fields below.
     */
    protected String m_strServiceUUID = "";
    protected String m_strCharacteristicUUID = "";
    /**
     * Stays null if its string is not a valid UUID, and m_initialized then stays false.
     */
    protected UUID m_serviceUUID = null;
    protected UUID m_characteristicUUID = null;

    /**
     * The read and write flags gate readFromMachine and writeToMachine, which refuse to run when
     * their flag is false.
     */
    protected boolean m_useReadListener = false;
    protected boolean m_useWriteListener = false;
    protected boolean m_useNotifications = false;
    /**
     * Defaults to false and is not assigned anywhere in this class.
     */
    protected boolean m_useIndications = false;

    /**
     * Set only when both UUID strings parse; initialize parses the service first, so a bad
     * characteristic string can leave m_serviceUUID set while this stays false.
     */
    protected boolean m_initialized = false;
    /**
     * Volatile because a callback thread raises these flags while the calling thread spins reading
     * them.
     */
    protected volatile boolean m_readResponseReceived = false;
    protected volatile boolean m_writeResponseReceived = false;

    /**
     * Wall-clock milliseconds of the last successful exchange, 0 until the first one.
     */
    protected long m_lastReadUpdate = 0;
    protected long m_lastWriteUpdate = 0;

    // Lock shared by all helpers so that only one GATT command runs at a time
    public static Object StaticBusyLocker = new Object();

    /**
     * These stay null until setBleLevel is called.
     */
    protected BluetoothGattCharacteristic m_gattCharacteristic;
    protected BLEInterface m_bleInterfaceReference;
    protected BluetoothGatt m_bluetoothGatt;

    /**
     * Milliseconds, shared by all helpers; 30000 lets a command wait up to 30 seconds.
     */
    public static int READ_TIMEOUT = 30000;
    public static int WRITE_TIMEOUT = 30000;

    public AbstractCharacteristicHelper(String strServiceUUID, String strCharacteristicUUID, boolean useNotifications, boolean useReads, boolean useWrites)
    {
        m_strServiceUUID = strServiceUUID;
        m_strCharacteristicUUID = strCharacteristicUUID;
        m_useNotifications = useNotifications;
        m_useReadListener = useReads;
        m_useWriteListener = useWrites;

        // Parsing runs here, so the UUID getters and isInitialized are meaningful as soon as the
        // object exists.
        initialize();
    }

    /** Do basic init on service and characteristic UUIDs */
    private void initialize()
    {
        try
        {
            // UUID.fromString throws on a malformed string, which the catch below logs instead of
            // failing construction.
            m_serviceUUID = UUID.fromString(m_strServiceUUID);
            m_characteristicUUID = UUID.fromString(m_strCharacteristicUUID);
            m_initialized = true;
        }
        catch (Exception e)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.initialize():" + e.toString());
        }
    }

    /**
     * This overload leaves m_bleInterfaceReference as it was, so if it is still null the wait
     * loops ignore connection state and stop only on response or timeout.
     */
    public void setBleLevel(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic)
    {
        this.m_bluetoothGatt = bluetoothGatt;
        this.m_gattCharacteristic = gattCharacteristic;
    }

    public void setBleLevel(BLEInterface bleInterface, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic)
    {
        this.m_bleInterfaceReference = bleInterface;
        this.m_bluetoothGatt = bluetoothGatt;
        this.m_gattCharacteristic = gattCharacteristic;
    }

    public BluetoothGattCharacteristic getBleCharacteristic()
    {
        return this.m_gattCharacteristic;
    }

    public UUID getServiceUUID()
    {
        return m_serviceUUID;
    }

    public UUID getCharacteristicUUID()
    {
        return m_characteristicUUID;
    }

    public boolean useNotifications()
    {
        return m_useNotifications;
    }

    public boolean useIndications()
    {
        return m_useIndications;
    }

    /**
     * Returns the value array the Android stack holds on the given characteristic, which may be
     * null when none has been set.
     */
    protected byte[] getCharacteristicValues(BluetoothGattCharacteristic characteristic)
    {
        return characteristic.getValue();
    }

    public long getLastReadUpdate()
    {
        return m_lastReadUpdate;
    }

    public long getLastWriteUpdate()
    {
        return m_lastWriteUpdate;
    }

    /**
     * Blocks the caller for up to READ_TIMEOUT ms and returns true only if the response flag was
     * raised before the wait ended.
     */
    public boolean readFromMachine()
    {
        boolean readOK = false;

        try
        {
            // These checks run before taking the shared lock, so a misconfigured helper never
            // delays other helpers.
            if (m_gattCharacteristic == null)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine(): Trying to readFromMachine() a null characteristic. Please check your initialization results.");
                return false;
            }
            if (!m_useReadListener)
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():Trying to readFromMachine() a non readable characteristic");
                return false;
            }
            // Init flag and call Gatt method
            m_readResponseReceived = false;
            // serialize all GATT commands
            synchronized (StaticBusyLocker)
            {
                // A false return means the stack did not start the request, so no callback is
                // expected and waiting would only burn the timeout.
                if (!m_bluetoothGatt.readCharacteristic(m_gattCharacteristic))
                {
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine(): characteristic read failed");
                    // The sleep happens inside the shared lock, so every other helper also pauses
                    // for this second before it can issue its next command.
                    try { Thread.sleep(1000);} catch (Exception e){} // Wait a bit if gatt fails
                    return false;
                }
                else
                {
                    // Loop waiting for read response to be received
                    try
                    {
                        long startTime = Calendar.getInstance().getTimeInMillis();

                        // Exits on the first of three events: the flag is raised, READ_TIMEOUT ms
                        // pass since startTime (30000 by default), or a non-null interface reports
                        // it is not connected.
                        while (!m_readResponseReceived && ((Calendar.getInstance().getTimeInMillis() - startTime) < READ_TIMEOUT )
                                && (m_bleInterfaceReference == null || (m_bleInterfaceReference != null && m_bleInterfaceReference.isConnected())) )
                        {
                            // One millisecond between polls keeps the loop from spinning flat out
                            // while still reacting quickly.
                            Thread.sleep(1); // avoid 100% CPU
                        }
                        if (!m_readResponseReceived)
                            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine(): GATT PANIC No response received!"); // SEVERE ERROR: GATT FAILED
                    }
                    catch (Exception e)
                    {
                        // An interruption of the sleep lands here, and the outcome is then decided
                        // by the flag alone.
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():readFromMachine aborded. " + e.toString());
                    }
                }
                // Update timestamp on success
                if (m_readResponseReceived)
                {
                    // The timestamp is taken after the wait, so it marks when the response was
                    // seen rather than when the request went out.
                    readOK = true;
                    m_lastReadUpdate = Calendar.getInstance().getTimeInMillis();
                }
                else
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():" + m_characteristicUUID + " readFromMachine failed. No response"); // SEVERE ERROR: GATT FAILED
            }
        }
        catch (Exception e)
        {
            // Any other exception, such as one from a null BluetoothGatt, is logged and the method
            // returns false.
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.readFromMachine():" + e.toString());
        }
        return readOK;
    }

    /**
     * The caller or subclass must put the value on the characteristic first, since a null value is
     * refused without calling the stack; unlike the read path, exceptions outside the wait loop
     * are not caught here.
     */
    public boolean writeToMachine()
    {
        boolean writeOK = false;

        if (m_gattCharacteristic == null)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():Trying to writeToMachine() a null characteristic. Please check your initialization results.");
            return false;
        }
        if (!m_useWriteListener)
        {
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():Trying to writeToMachine() a non writable characteristic");
            return false;
        }
        // Init flag and call Gatt method
        m_writeResponseReceived = false;
        // serialize all GATT commands
        synchronized (StaticBusyLocker)
        {
            // Only write a characteristic that has a value set
            if (m_gattCharacteristic.getValue() == null || !m_bluetoothGatt.writeCharacteristic(m_gattCharacteristic))
            {
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine(): characteristic write failed");
                try { Thread.sleep(1000);} catch (Exception e){} // Wait a bit if gatt fails
                // Returns before the flag check below, so a refused write logs only the failure
                // above.
                return false;
            }
            else
            {
                // Loop waiting for write response to be received
                try
                {
                    long startTime = Calendar.getInstance().getTimeInMillis();
                    // Same exit rules as the read loop, using WRITE_TIMEOUT; onWriteCompleted
                    // setting the flag is what ends it early.
                    while (!m_writeResponseReceived && ((Calendar.getInstance().getTimeInMillis() - startTime) < WRITE_TIMEOUT )
                            && (m_bleInterfaceReference == null || (m_bleInterfaceReference != null && m_bleInterfaceReference.isConnected())) )
                    {
                        Thread.sleep(1); // avoid 100% CPU
                    }
                    if (!m_writeResponseReceived)
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine(): GATT PANIC No response received!"); // SEVERE ERROR: GATT FAILED
                }
                catch (Exception e)
                {
                    // An interrupted sleep ends the wait, and success is then judged by the flag
                    // alone.
                    Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():writeToMachine aborded. "  + e.toString());
                }
            }
        }
        // Update timestamp on success
        if (m_writeResponseReceived)
        {
            // The flag is read after the lock is released, since it can only turn true, never back
            // to false, until the next call resets it.
            writeOK = true;
            m_lastWriteUpdate = Calendar.getInstance().getTimeInMillis();
        }
        else
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.writeToMachine():writeToMachine failed. No response");
        return writeOK;
    }

    /** All Characteristic updates implemented by each child */
    protected abstract void updateValues();

    public boolean isInitialized()
    {
        return m_initialized;
    }

    /**
     * A failed status is only logged, and updateValues runs on whichever thread delivers this
     * callback.
     */
    public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onReadCompleted():GATT read failed with status : " + status);
        else
        {
            // An identity check: the characteristic must be the very object passed to setBleLevel,
            // not just one with the same UUID.
            if (characteristic == m_gattCharacteristic)
            {
                m_lastReadUpdate = Calendar.getInstance().getTimeInMillis();
                updateValues();
            }
            else
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onReadCompleted() : Received a bad GATT characteristic");
        }

    }

    public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onWriteCompleted(): GATT write failed");
        else
        {
            // Raising the flag here is what releases writeToMachine from its polling loop.
            if (characteristic == m_gattCharacteristic)
                m_writeResponseReceived = true;
            else
                Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onWriteCompleted() : Received a bad GATT characteristic");
        }

    }

    /**
     * Notifications carry no status, so any callback for the bound characteristic counts as fresh
     * data and refreshes the last-read time.
     */
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic)
    {
        if (characteristic == m_gattCharacteristic)
        {
            m_lastReadUpdate = Calendar.getInstance().getTimeInMillis();
            updateValues();
        }
        else
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "AbstractCharacteristicHelper.onNotificationReceived() : Received a bad GATT characteristic");
    }
}
