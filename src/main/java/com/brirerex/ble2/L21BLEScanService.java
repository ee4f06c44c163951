package com.brirerex.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs at most one BLE scan at a time and keeps the devices found by the latest scan.
 */
public class L21BLEScanService
{

    /**
     * Binder giving access to this service.
     */
    public class BLEScanBinder extends Binder
    {
        /**
         * Returns this same instance, so everyone holding the binder shares one scan state and
         * device list.
         */
        public L21BLEScanService getService()
        {
            return L21BLEScanService.this;
        }
    }

    /**
     * <b>SCAN_PERIOD</b> Stop scanning after X millisecs.
     */
    public static final int  SCAN_PERIOD       = 10000;

    /**
     * <b>SCAN_STATE_IDLE = 0</b> Scanning is stopped.
     */
    public static final int  SCAN_STATE_IDLE       = 0;

    /**
     * <b>SCAN_STATE_SCANNING = 1</b> Scanning is started.
     */
    public static final int  SCAN_STATE_SCANNING        = 1;

    public interface DeviceDiscoveryListener
    {
        // Called when scanning has been started.
        void onScanStarted();

        // Called when scanning has stopped, after the scan period or on scan failure.
        void onScanStopped();

        // Called when scanning is requested to be stopped and actually stopped.
        void onScanInterrupted();

        // Called when a new device is discovered.
        void onDeviceDiscovered(BluetoothDevice bleDevice, int rssi, byte[] advertisingData);
    }

    /**
     * Use to stop scanning after SCAN_PERIOD millisecs.
     */
    private Handler                     m_stopScanHandler = null;

    /**
     * Bluetooth adapter, the intermediate object to scan for other bluetooth devicss
     */
    private BluetoothAdapter            m_bleAdptr        = null;
    /**
     * Scanning callback that will notify of discovered devices and scan completion
     */
    private ScanCallback                m_bleScanCallback = null;
    /**
     * Indicates the current state of this object.
     */
    private int                         m_state           = SCAN_STATE_IDLE;

    /**
     * Notify discovered devices and state of scanning to this listener.
     */
    private DeviceDiscoveryListener     m_deviceDiscoveryListener = null;

    /**
     * This is where discovered devices will be added.
     */
    private ArrayList<BluetoothDevice> m_bleDevices      = new ArrayList<>();

    /**
     * This is the runnable invoked after X millisecs of scanning.
     * Takes care of stopping scanning earlier than its internal algorightm.
     */
    private final Runnable m_stopScanRunnable = new Runnable()
    {
        // Runs scanPeriod milliseconds after the start. It reports onScanStopped, while a manual
        // stop reports onScanInterrupted.
        @Override
        public void run()
        {
            // Stop scanning !
            endScanDevices();
            // Inform listener if not null
            if (m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanStopped();
        }
    };


    private final IBinder m_binder = new BLEScanBinder();


    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a thread that has one, and the delayed stop runs on that thread.
     */
    public L21BLEScanService()
    {
        // Create handler that will be used to stop scanning.
        m_stopScanHandler = new Handler();
        // Create the scan callback
        m_bleScanCallback = new ScanCallback()
        {
            /**
             * Callback when a BLE advertisement has been found.
             *
             * @param callbackType Determines how this callback was triggered. Could be one of
             *            {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES},
             *            {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or
             *            {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
             * @param result A Bluetooth LE scan result.
             * **/
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                BluetoothDevice bDevice = result.getDevice();
                int             rssi    = result.getRssi();

                // Get the raw bytes of the scan record (advertising data)
                byte[]          advert  = result.getScanRecord().getBytes();

                // Log device discovered
                Tracer.getInstance().addLog(Tracer.TraceType.INFO, "Scan result device discovered : " + bDevice.getAddress());

                // If bluetooth device not in the list already, add it
                if (!m_bleDevices.contains(bDevice))
                    m_bleDevices.add(bDevice);
                // Notify device discovered !
                if (m_deviceDiscoveryListener != null)
                    m_deviceDiscoveryListener.onDeviceDiscovered(bDevice, rssi, advert);
            }

            /**
             * Callback when scan could not be started.
             *
             * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
             */
            @Override
            public void onScanFailed(int errorCode)
            {
                switch(errorCode)
                {
                    case SCAN_FAILED_ALREADY_STARTED:
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Scan already started");
                        break;
                    case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "App cannot register. Scan failed");
                        break;
                    case SCAN_FAILED_INTERNAL_ERROR:
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Scan failed with internal error");
                        break;
                    case SCAN_FAILED_FEATURE_UNSUPPORTED:
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Power optimized scan not supported");
                        break;
                    default:
                        Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "Unknown scan error");
                        break;
                }
                // Whatever the error, scanning is definitly stopped
                m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
                m_state = SCAN_STATE_IDLE;
                // Inform listener if not null
                if (m_deviceDiscoveryListener != null)
                    m_deviceDiscoveryListener.onScanStopped();
            }
        };
        // Every notification checks for null, so events are dropped until
        // setDeviceDiscoveryListener is called.
        m_deviceDiscoveryListener = null;
    }

    /**
     * Starts Bluetooth scanning.
     * Scanning can stop automatically after X millisecuts if duration > 0.
     * <p>
     * This method returns a boolean value if scanning has been started correctly or not.
     * If that's the case, it returns true otherwise false.
     *
     * @param scanPeriod Period of scanning in milliseconds. If 0, no limitation.
     *
     * @param uuids UUID to use to filter servics to discover
     * @return <b>true</b> if scanning has been requested and is starting up.
     */
    public boolean scanDevices(UUID[] uuids, long scanPeriod)
    {
        // A scan with scanPeriod of 0 or less never stops by itself and must be ended with
        // interruptScanDevices.
        try
        {
            // If already scanning, deny
            if (m_state == SCAN_STATE_SCANNING)
                return false;
            // Clear all devices of previous scanning
            m_bleDevices.clear();
            // Get the bluetooth LE scanner
            BluetoothLeScanner bleScanner = m_bleAdptr.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off, so starting is refused.
            if (bleScanner != null)
            {
                //---- Prepare scanning settings
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // An empty filter list gives an unfiltered scan, so a null or empty uuids array
                // reports every advertising device.
                List<ScanFilter> sFilters = new ArrayList<>();
                // Filter devices and only get L21 !
                if ((uuids != null) && (uuids.length > 0))
                {
                    for(UUID ssUuid : uuids)
                    {
                        // Each UUID gets its own filter, and a result matching any one of them is
                        // reported.
                        ScanFilter sf = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ssUuid)).build();
                        sFilters.add(sf);
                    }
                }

                // Start scanning !
                bleScanner.startScan(sFilters, scanSettings, m_bleScanCallback);
                // The state is set only after startScan returns, so if that call throws, the
                // object stays idle and can be started again.
                m_state = SCAN_STATE_SCANNING;

                // If waiting time specified, stop scanning after.
                if (scanPeriod > 0)
                    m_stopScanHandler.postDelayed(m_stopScanRunnable, scanPeriod);
                // Inform listener if not null.
                if (m_deviceDiscoveryListener != null)
                    m_deviceDiscoveryListener.onScanStarted();
                // True only means the scan was requested. A later start failure still arrives
                // through onScanFailed, which reports onScanStopped.
                return true;
            }
            else
            {
                // Something wrong about the BluetoothLeScanner. Cancel scanning start !
                return false;
            }
        }
        catch(Exception pe)
        {
            // Exceptions such as a missing permission, or a null adapter because init was not
            // called, are logged here and end in a false result with the state left idle.
            Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "L21BLEScanService.scanDevices():" + pe.toString());
        }
        return false;
    }

    /**
     * This method stops the scanning task.
     */
    private void endScanDevices()
    {
        // Cancel automatic stopping scan
        m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
        // Retrieve the bluetooth wrappet to stop scanning
        BluetoothLeScanner bleScanner = m_bleAdptr.getBluetoothLeScanner();
        if (bleScanner != null)
            bleScanner.stopScan(m_bleScanCallback);
        m_state = SCAN_STATE_IDLE;
    }

    /**
     * This method allows to stop immediately scanning.
     */
    public void interruptScanDevices()
    {
        // Requires init to have been called, because a null adapter throws here and nothing
        // catches it.
        endScanDevices();
        // Inform listener if not null !
        if (m_deviceDiscoveryListener != null)
            m_deviceDiscoveryListener.onScanInterrupted();
    }

    /**
     * Returns if device scanning is started.
     *
     * @return If scanning for BLE devices.
     */
    public boolean isScanning()
    {
        // Reports false when Bluetooth is off, even if the state still says scanning.
        return( (m_bleAdptr.getBluetoothLeScanner() != null) && (m_state == SCAN_STATE_SCANNING) );
    }

    /**
     * Retrieve the list of discovered devices.
     *
     * @return All BLE devices.
     */
    public ArrayList<BluetoothDevice> getBleDevices()
    {
        // The live list is returned and is cleared when the next scan starts.
        return m_bleDevices;
    }

    /**
     * This method is called once for initialization.
     *
     * @param bleAdapter The adapter used by the application.
     */
    public void init(BluetoothAdapter bleAdapter)
    {
        // Must be called before any scan method, since they all use the adapter.
        m_bleAdptr = bleAdapter;
    }

    /**
     * This routine allows to register a listener that will notify callback methods for dev discovering.
     *
     * @param listenerDiscovery The interface that will receive the notification messages.
     */
    public void setDeviceDiscoveryListener(DeviceDiscoveryListener listenerDiscovery)
    {
        m_deviceDiscoveryListener = listenerDiscovery;
    }
}
