/*
 * Turns the callback-driven Android BLE GATT client into blocking calls. Each request (connect,
 * service discovery, descriptor write, MTU, RSSI, disconnect) resets a pair of volatile flags,
 * issues the call, then sleeps in a loop until mGattCallback sets a flag or a timeout passes. A
 * session runs in this order: initialize, connectToDevice (connect, then discover services, then
 * bind AbstractCharacteristicHelper objects and enable notifications), then characteristic traffic
 * and an optional ByteSequenceTransfer, then disconnectDevice and dispose. Read, write and
 * notification callbacks are routed to the helper bound to that characteristic and also to the
 * transfer object when one exists. DeviceConnectionListener objects hear about connection changes
 * and finished discovery.
 */
package com.brirerex.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * One GATT connection is tracked at a time, in m_bluetoothGatt. Connection callbacks that come
 * from any other handle are disconnected and closed without touching the state flags.
 */
public class BLEInterface
{
	
	/**
	 * Set by initialize. connectToDeviceOnly(String) dereferences it, so initialize must have
	 * returned true first.
	 */
	private BluetoothAdapter m_bluetoothAdapter;
	/**
	 * Notified on connect success, on each disconnection callback and after service discovery. It
	 * is walked by index on whichever thread raised the event.
	 */
	private List<DeviceConnectionListener> m_lListeners = new ArrayList<DeviceConnectionListener>();
	/**
	 * Null until initialize. It is used for every permission check, for connectGatt and for
	 * registering the adapter-state receiver.
	 */
	private Context m_parentContext = null;
	public static int REQUEST_ENABLE_BT = 123; 
	/**
	 * Milliseconds that the polling loops in initialize, discoverServicesOnly, disconnectDevice,
	 * getConnectedDeviceRSSI and changeMTU wait. It is static and not final, so changing it
	 * affects every instance.
	 */
	static public int CALLBACK_TIMEOUT = 10000;
	/**
	 * Wait limit for connectToDeviceOnly(String). The BluetoothDevice overload waits a literal
	 * 40000 ms instead.
	 */
	static public int GATT_CONNECTION_TIMEOUT = 40000;
	/**
	 * UUID of the client characteristic configuration descriptor. It is parsed with
	 * UUID.fromString each time notifications or indications are enabled, then written with the
	 * enable value.
	 */
	static public String  CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	//-- Activation
	
	private boolean m_bluetoothActivated = false;
	
	//-- Communication
	private BluetoothGatt m_bluetoothGatt = null;
	//This to handle corner cases. When trying to connect we receive compulsory
	//MISCONNECTED on some android version and sometimes we need to wait for
	//a disconnected event to treat.
	private volatile boolean m_bluetoothGattConnectionStatusReceived = false;
	/**
	 * Becomes true only in the STATE_CONNECTED callback. It becomes false on a disconnection
	 * callback or in the cleanup after a failed connect. isConnected returns it as is.
	 */
	private volatile boolean m_bluetoothGattConnected = false;
	/**
	 * Holds the status argument of the latest connection callback and is reset to 0 before each
	 * connect or disconnect attempt. getLastStatusReceived exposes it so callers can see why a
	 * connection dropped or failed.
	 */
	private volatile int m_bluetoothGattLastStatusReceived = 0;
	//Services Discovery
	private ArrayList<BluetoothGattService> m_lServices = null;
	/**
	 * The "Received" flag means the discovery callback arrived. m_discoveredServices means it
	 * reported GATT_SUCCESS. discoverServicesOnly needs both to be true.
	 */
	private volatile boolean m_discoveredServicesReceived = false;
	private volatile boolean m_discoveredServices = false;
	/**
	 * Set by discoverServicesOnly. mapCharacteristics reads it to decide whether to enable
	 * notifications, and registerNotificationsOnly reads it to refuse a second registration.
	 */
	private boolean m_autoRegisterNotifications = false;
	// Descriptors
	private volatile boolean m_writeDescriptorReceived = false;
	//MTU Management
	private volatile boolean m_requestMtuReceived = false;
	/**
	 * Set only by a successful onMtuChanged. m_requestMtuReceived is set by any MTU answer, so
	 * changeMTU can stop waiting on a failure too.
	 */
	private volatile boolean m_requestMtuOk = false;
	/**
	 * 23 bytes is the default BLE ATT MTU. The field keeps the last successful negotiated value
	 * across connections until the next successful onMtuChanged.
	 */
	private int m_mtuSize = 23;
	//RSSI
	private volatile boolean m_requestRSSIReceived = false;
	/**
	 * Preset to 0 before each request and overwritten only by a successful RSSI callback.
	 */
	private volatile int m_lastRSSIread = 0;
	//Characteristics
	private ArrayList<AbstractCharacteristicHelper> m_lCharacteristics = null;
	/**
	 * Created by startBST. While it is non-null, every read, write and notification callback is
	 * also forwarded to it. stopBST calls disconnect on it but leaves the field set.
	 */
	private ByteSequenceTransfer m_bst = null;
	/**
	 * When true, each disconnection callback calls requestRefreshDeviceCache before the handle is
	 * closed.
	 */
	private boolean m_needForceRefreshOnDisconnection = false;
	/**
	 * One-shot flag. forceRefreshServicesAtDiscoverServiceForDFU sets it, and the next matching
	 * onServicesDiscovered refreshes the cache and clears it.
	 */
	private boolean m_willDoFirmwareUpdate = false;

	/**
	 * Read only by connectToDevice(String), which tries this value first and then its opposite.
	 */
	private boolean m_autoConnect = false;

	// BroadcastReceiver for Bluetooth adapter state changes.

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		// Handles only ACTION_STATE_CHANGED. Every state is logged, and only STATE_TURNING_OFF
		// triggers a disconnection.
		@Override
		public void onReceive(Context context, Intent intent) 
		{

			String action = intent.getAction();
			//Bluetooth actions
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// A missing extra yields BluetoothAdapter.ERROR, which matches no case and falls
				// to the empty default.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch(state)
				{
					case BluetoothAdapter.STATE_OFF:
						Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLUETOOTH OFF");
					break;
					
					case BluetoothAdapter.STATE_ON:
						Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLUETOOTH ON");
					break;
					
					case BluetoothAdapter.STATE_TURNING_OFF:
						Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLUETOOTH TURNED OFF");
						// disconnectDevice() waits for the callback, so it runs off the main thread.
						new Thread(() -> disconnectDevice()).start();
					break;
					
					case BluetoothAdapter.STATE_TURNING_ON:
						Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLUETOOTH TURNED ON");
					break;
					
					// Any other state value is ignored.
					default:
					}
			}
		}
	};

	
	/**
	 * The same callback object is passed to both connectGatt calls. It writes the volatile flags
	 * that the blocking methods poll and hands characteristic data to helpers and the transfer
	 * object.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (gatt != null)
			{
				// A callback arriving while no handle is held is treated as stray. That handle is
				// disconnected and closed, and none of the state flags change.
				if(m_bluetoothGatt == null)
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onConnectionStateChange():Receive a BluetoothGatt callback with a null bluetoothGatt!");
					gatt.disconnect();
					gatt.close();
					return;
				}
				// A handle from an earlier attempt that still reports is closed, so only the
				// current connection can change the flags.
				if(gatt != m_bluetoothGatt)
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onConnectionStateChange():Receive a mismatch BluetoothGatt");
					gatt.disconnect();
					gatt.close();
					return;
				}
			}

			// connected is set before "status received". A connect loop that stops on either flag
			// therefore always sees connected as true by the time it tests it.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				m_bluetoothGattLastStatusReceived = status;
				m_bluetoothGattConnected=true;
				m_bluetoothGattConnectionStatusReceived = true;
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "BLEInterface.onConnectionStateChange():STATE_CONNECTED. You now need to discover services!");
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				// The refresh runs before close below, because requestRefreshDeviceCache invokes
				// refresh on m_bluetoothGatt.
				if (m_needForceRefreshOnDisconnection)
				{
					requestRefreshDeviceCache();
				} 
				m_bluetoothGattLastStatusReceived = status;
				// Cleared so that a discovery result from the dropped connection cannot look valid
				// to later calls.
				m_discoveredServices = false;

				// connected is cleared before the "received" flag is set. disconnectDevice's loop
				// can end on either flag and then tests connected.
				m_bluetoothGattConnected=false;
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onConnectionStateChange():STATE_DISCONNECTED status="+ status + " newState="+ newState);
				m_bluetoothGattConnectionStatusReceived = true;
				// The disconnection callback itself closes the current handle, and the field is
				// nulled below. A new connectGatt call is needed for any further connection.
				if (m_bluetoothGatt != null)
				{
					m_bluetoothGatt.disconnect();
					m_bluetoothGatt.close();
				}
				if (gatt != null)
				{
					if (gatt != m_bluetoothGatt)
					{
						gatt.disconnect();
						gatt.close();
					}
				}
				// Each listener gets the device taken from the just-closed handle, or null when no
				// handle was held.
				for (int i = 0; i < m_lListeners.size(); i++)
				{
					DeviceConnectionListener listener = m_lListeners.get(i);
					if (m_bluetoothGatt != null)
					{
						listener.connectionChanged(m_bluetoothGatt.getDevice(), false);
					}
					else
					{
						listener.connectionChanged(null, false);
					}
				}
				// Once nulled, getDevice returns null and changeMTU fails early. Any further
				// callback from the old handle hits the null-handle guard above.
				m_bluetoothGatt = null;
			}
		}

		
		
		@Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onServicesDiscovered():");
			// Results from handles other than the current one are only logged, so a waiting
			// discoverServicesOnly keeps waiting until its timeout.
			if(gatt == m_bluetoothGatt)
			{
				if(m_willDoFirmwareUpdate)
				{
					requestRefreshDeviceCache();
					m_willDoFirmwareUpdate = false;
				}

				// The list is stored before the volatile flags are written. A thread that then
				// reads either flag as set also sees this list, by the Java memory model's
				// volatile ordering.
				m_lServices = (ArrayList<BluetoothGattService>) m_bluetoothGatt.getServices();
				m_discoveredServices = status == BluetoothGatt.GATT_SUCCESS;
				m_discoveredServicesReceived = true;
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.onServicesDiscovered():Receive a mismatch BluetoothGatt");
			}
	    }
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			// A helper is called only on success, but the transfer object below gets every result,
			// failed ones included, together with the status.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicRead():Read response success received on characteristic " + characteristic.getUuid());
				// The helper is found by object identity with the characteristic bound in
				// mapCharacteristics. Characteristics without a bound helper are skipped.
				AbstractCharacteristicHelper helper =getAbstractCharacteristicHelper(characteristic);
				if(helper!= null)
				{
					helper.onReadCompleted(characteristic, null, status);
				}
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.onCharacteristicRead():Read response failed with status " + status+ " on characteristic " + characteristic.getUuid());
			}
			if( m_bst!=null)
			{
				m_bst.onReadCompleted(characteristic, null, status);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
		{
			// Same routing as reads: success goes to the bound helper, and every outcome goes to
			// the transfer object.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicWrite():Write response success received on characteristic " + characteristic.getUuid());
				AbstractCharacteristicHelper helper =getAbstractCharacteristicHelper(characteristic);
				if(helper!= null)
				{
					helper.onWriteCompleted(characteristic, null, status);
				}
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.onCharacteristicWrite():Write response failed with status " + status+ " on characteristic " + characteristic.getUuid());
			}
			if(m_bst!=null)
			{
				m_bst.onWriteCompleted(characteristic, null, status);
			}
		}

		// Notifications and indications both arrive here with no status. They go to the bound
		// helper and, if one exists, to the transfer object.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicChanged():Notification received on " + characteristic.getUuid().toString());
			AbstractCharacteristicHelper helper =getAbstractCharacteristicHelper(characteristic);
			if(helper!= null)
			{
				helper.onNotificationReceived(characteristic);
			}
			if(m_bst!=null)
			{
				m_bst.onNotificationReceived(characteristic);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
	    {
			// Only a successful answer updates m_mtuSize. The value reported by the stack is
			// stored, which can differ from the size requested.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.onCharacteristicWrite():Write response success received");
				m_requestMtuOk = true;
				m_mtuSize = mtu;
				
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.onMtuChanged():MTU change request failed");
			}
			// Set on success and on failure, so changeMTU stops waiting as soon as any answer
			// arrives.
			m_requestMtuReceived = true;
	    }
		@Override
	    public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
		{
			// On failure m_lastRSSIread keeps the 0 preset by getConnectedDeviceRSSI, which is
			// what that method then returns.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				m_lastRSSIread = rssi;
			}
			m_requestRSSIReceived = true;
	    }

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Only a successful write sets the flag. A failed write leaves the waiting loop to run
			// its full 500 ms and then return false.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				m_writeDescriptorReceived = true;
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,   "BLEInterface.onDescriptorWrite(): Can't register to notification!");
			}
		}
	
    };
    
    /**
     * Stores the helper list, fetches the adapter, asks the user to enable Bluetooth if needed,
     * and waits for it. It registers the state receiver only on success. The calling thread sleeps
     * for up to CALLBACK_TIMEOUT. A null list makes mapCharacteristics create one helper per
     * discovered characteristic.
     */
    public boolean initialize(Context a_parentActivity, ArrayList<AbstractCharacteristicHelper>  a_lCharacteristics)
    {
    	try
    	{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.initialize()");
			// Kept by reference. mapCharacteristics binds these same helper objects in place and
			// getCharacteristics returns this list.
			m_lCharacteristics = a_lCharacteristics;

    		m_parentContext = a_parentActivity;
    		// If getSystemService returns null, the dereference below throws, and the catch turns
    		// that into false.
    		final BluetoothManager bluetoothManager = (BluetoothManager) a_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
    		m_bluetoothAdapter = bluetoothManager.getAdapter();
			if (m_bluetoothAdapter == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize(): No Bluetooth adapter");
				return false;
			}

			if(!m_bluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that
				// is not an Activity.
				enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// This pair of checks recurs throughout the class. From API level S,
				// BLUETOOTH_CONNECT must be granted. Below S, BLUETOOTH_ADMIN is checked. A
				// missing permission returns false before any Bluetooth call.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize():Missing permission!");
					return false;
				}
				else
				{
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
					{
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "MainActivity.initialize():Missing permission!");
						return false;
					}

					m_parentContext.startActivity(enableBtIntent);
				}
			}
			// The adapter state is checked every 100 ms. With CALLBACK_TIMEOUT at 10000 that is
			// about 100 checks. If the adapter is already on, the loop body never runs.
			long startDate = Calendar.getInstance().getTimeInMillis();
			while((m_bluetoothAdapter.isEnabled() == false ) && (Calendar.getInstance().getTimeInMillis() - startDate < CALLBACK_TIMEOUT))
			{
				Thread.sleep(100);
			}
			
			if (m_bluetoothAdapter.isEnabled() == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize():Bluetooth not enabled");
				return false;
			}
		
			//Create a Bluetooth intent filter for receiving adapter state change events
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		
			//Register this listener
			m_parentContext.registerReceiver(mReceiver, filter);

			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.initialize():"+e.toString());
			return false;
		}

    }

    /**
     * Only unregisters the adapter receiver and does not disconnect or close GATT.
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so after a failed initialize this returns false through the catch.
     */
    public boolean dispose()
    {
    	try {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "BLEInterface.disposing");
			// Unregister the adapter state receiver.
			m_parentContext.unregisterReceiver(mReceiver);
			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.dispose():"+ e.toString());
		}
    	return false;
    }
    
/*
 *      XX    XX   XX  XXXXXXX   XXXXXX  XXXXXX    XXXXX   XXXXXX 
 *      XX    XX   XX  XX       XX       XX   XX  XX   XX   XX   XX
 *      XX    XX   XX  XXXX     XX       XXXXXX   XX   XX   XXXXX    
 *      XX    XX   XX  XX       XX       XX  XX   XX   XX   XX
 *       XX  XX    XX  XXXXXXX   XXXXXX  XX   XX   XXXXX    XX
 */    

    public void addDeviceConnectionListener(DeviceConnectionListener a_listener)
    {
    	// contains uses equals, so adding a listener that is already present does nothing.
    	if(!m_lListeners.contains(a_listener))
    	{
    		m_lListeners.add(a_listener);
    	}
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeDeviceConnectionListener(DeviceConnectionListener a_listener)
    {
    	m_lListeners.remove(a_listener);
    }
    /**
     * Returns the live list. It is null if initialize received null and no discovery has mapped
     * characteristics yet.
     */
    public List <AbstractCharacteristicHelper> getCharacteristics()
	{
		return m_lCharacteristics;
	}
	/**
	 * Only affects the first attempt of connectToDevice(String). The retry there uses the opposite
	 * value.
	 */
	public void setAutoConnectFlag(boolean autoConnect)
	{
		m_autoConnect = autoConnect;
	}
	public Context GetParentContext()
	{
		return m_parentContext;
	}
/*
 *      XXXXXXX   XXXXXXX    XXXXX   XX   XX  XXXXXX   XX    XX  XXXXXXX   XXXXXXX
 *      XX        XX        XX   XX  XX   XX  XX  XX   XX    XX  XX        XX     
 *      XXXX      XXXX      XXXXXXX  XXX XXX  XXXXXX   XXXXXXXX  XXXX      XXXXX  
 *      XX        XX        XX   XX  XX X XX  XX       XX    XX  XX        XX     
 *      XX        XXXXXXX   XX   XX  XX   XX  XX       XX    XX  XXXXXXX   XXXXXXX
 */
    public boolean connectToDevice(BluetoothDevice a_bluetoothDevice) 
	{
		// There is no retry on this path. The connection always uses LE transport with autoConnect
		// false.
		boolean ok = connectToDeviceOnly(a_bluetoothDevice);  //This api will return false only if error occurred to connect to Gatt server 
		if(ok)// We don't care about discovering service or not at this moment. The goal of this api is to connect to a device then we return that connection status
		{
			discoverServicesOnly(true); 
		}
		return ok;
	}
	/**
	 * Tries m_autoConnect first, then the opposite value. For example, with the flag false, a
	 * direct attempt can wait up to GATT_CONNECTION_TIMEOUT (40000 ms) and then an autoConnect
	 * attempt up to another 40000 ms, so a failure can take about 80 s.
	 */
	public boolean connectToDevice(String macAddress)
	{
		m_bluetoothGattLastStatusReceived = 0;


		boolean ok = connectToDeviceOnly(macAddress, m_autoConnect);
		if (ok == false) {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.connectToDevice() ==========================================");
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.connectToDevice() retry with auto connect == " + !m_autoConnect);
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.connectToDevice() ==========================================");
			ok = connectToDeviceOnly(macAddress, !m_autoConnect);
		}
		if(ok) // We don't care about discovering service or not at this moment. The goal of this api is to connect to a device then we return that connection status
		{
			// The discovery result is discarded. Callers learn of it through
			// DeviceConnectionListener.serviceDiscovered or by inspecting getCharacteristics.
			discoverServicesOnly(true);
		}
		return ok;
	}

	/**
	 * Resets the connection and discovery flags before connectGatt, so a value left by an earlier
	 * connection cannot end the wait early. On success it notifies listeners on the calling
	 * thread. On failure it closes the handle so a later attempt starts clean.
	 */
	public boolean connectToDeviceOnly(BluetoothDevice device)
	{
		try
		{
			if (device == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly() directly null device!");
				return false;
			}

			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "BLEInterface.connectToDeviceOnly() directly " + device.getAddress());
			m_bluetoothGattLastStatusReceived = 0;

			m_bluetoothGattConnectionStatusReceived = false; //Wait until mGattCallback.onConnectionChanged() has been called
			//Reset discovery
			m_bluetoothGattConnected = false;
			m_discoveredServicesReceived = false;
			m_discoveredServices = false;

			// If we are in Android 12 and this permission is not given
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
				return false;
			// If we are in Android < 12 and this permission is not given
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
				return false;

			// TRANSPORT_LE selects the LE transport on dual-mode devices. autoConnect is false
			// here, so the stack attempts a direct connection.
			m_bluetoothGatt = device.connectGatt(m_parentContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

			// A null handle is only logged. No callback will arrive, so the wait below runs to its
			// limit and the method returns false.
			if (m_bluetoothGatt == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly():bluetooth GATT is null");
			}
			// Wait for callback,
			long startDate = Calendar.getInstance().getTimeInMillis();
			// Ends when connected, when any connection callback arrives (a disconnection
			// included), or after 40000 ms.
			while ((m_bluetoothGattConnected == false)&& (Calendar.getInstance().getTimeInMillis() - startDate < 40000) && !m_bluetoothGattConnectionStatusReceived)
			{
				Thread.sleep(100);
			}

			// This is reached both on timeout and when the callback reported a disconnection. In
			// the second case the callback has already closed and nulled the handle.
			if (m_bluetoothGattConnected == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly():bluetooth GATT connection Failed");

				// Cleanup to allow another future try
				if (m_bluetoothGatt != null)
				{
					// If we are in Android 12 and this permission is not given
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
						return false;
					// If we are in Android < 12 and this permission is not given
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
						return false;
					m_bluetoothGatt.disconnect();
					m_bluetoothGatt.close();
				}
				m_bluetoothGatt = null;
				// All flags are reset so that the next connect, discover or disconnect call does
				// not start from this failed attempt's state.
				m_bluetoothGattConnectionStatusReceived = false;
				m_bluetoothGattConnected = false;
				m_discoveredServicesReceived = false;
				m_discoveredServices = false;
				return false;
			}

			// Listeners hear of the connection on the thread that called connect, after the wait.
			// The callback thread does not notify them of connections.
			for (int i = 0; i < m_lListeners.size(); i++)
			{
				DeviceConnectionListener listener = m_lListeners.get(i);
				if (m_bluetoothGatt != null)
				{
					listener.connectionChanged(m_bluetoothGatt.getDevice(), true);
				}
				else
				{
					listener.connectionChanged(null, true);
				}
			}

			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.connectToDeviceOnly():"+ e.toString());
		}
		return false;
	}

	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address, and the catch turns
	 * that into false. No transport is given to connectGatt here, unlike the BluetoothDevice
	 * overload.
	 */
	public boolean connectToDeviceOnly(String macAddress, boolean autoConnect)
	{
		try
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "BLEInterface.connectToDeviceOnly() " + macAddress);
			m_bluetoothGattConnectionStatusReceived = false; //Wait until mGattCallback.onConnectionChanged() has been called
			//Reset discovery
			m_bluetoothGattConnected = false;
			m_discoveredServicesReceived = false;
			m_discoveredServices = false;

			// Device that we want to connect.
			final BluetoothDevice device = m_bluetoothAdapter.getRemoteDevice(macAddress);
			if (device == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly(): Device not found. Unable to connect");
				return false;
			}
			// If we are in Android 12 and this permission is not given
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly():Missing permission!");
				return false;
			}
			// If we are in Android < 12 and this permission is not given
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "MainActivity.connectToDeviceOnly():Missing permission!");
				return false;
			}

			m_bluetoothGatt = device.connectGatt(m_parentContext,autoConnect,mGattCallback);

			// Wait for callback,
			long startDate = Calendar.getInstance().getTimeInMillis();
			// Stops on the same three conditions as the other overload, but with
			// GATT_CONNECTION_TIMEOUT as the limit.
			while ((m_bluetoothGattConnected == false)&& (Calendar.getInstance().getTimeInMillis() - startDate < GATT_CONNECTION_TIMEOUT) && !m_bluetoothGattConnectionStatusReceived)
			{
				Thread.sleep(100);
			}
			
			if (m_bluetoothGattConnected == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDeviceOnly():bluetooth GATT connection Failed");

				//Cleanup to allow another future try
				if (m_bluetoothGatt != null)
				{
					m_bluetoothGatt.disconnect();
					m_bluetoothGatt.close();
				}
				m_bluetoothGatt = null;
				m_bluetoothGattConnectionStatusReceived = false;
				m_bluetoothGattConnected = false;
				m_discoveredServicesReceived = false;
				m_discoveredServices = false;
				return false;
			}
			
			for(int i = 0; i < m_lListeners.size(); i++)
	    	{
	    		DeviceConnectionListener listener = m_lListeners.get(i);
				if (m_bluetoothGatt != null)
				{
					listener.connectionChanged(m_bluetoothGatt.getDevice(), true);
				}
				else
				{
					listener.connectionChanged(null, true);
				}
	    	}

			return true;
		}

		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.connectToDeviceOnly():"+ e.toString());
		}
		return false;
	}

	/**
	 * Needs a live m_bluetoothGatt. If it is null, the dereference throws and the method returns
	 * false. The flags are not reset here, because connectToDeviceOnly clears them before every
	 * connection.
	 */
	public boolean discoverServicesOnly(boolean a_autoRegisterNotifications) 
	{
		try
		{
			// Stored before the permission checks, so mapCharacteristics and any later
			// registerNotificationsOnly see the value from this call even if discovery then fails.
			m_autoRegisterNotifications = a_autoRegisterNotifications;
			// If we are in Android 12 and this permission is not given
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.discoverServicesOnly():Missing permission!");
				return false;
			}
			// If we are in Android < 12 and this permission is not given
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "MainActivity.discoverServicesOnly():Missing permission!");
				return false;
			}

			// The boolean result is ignored. If the request is refused, no callback arrives and
			// the loop below runs to CALLBACK_TIMEOUT.
			m_bluetoothGatt.discoverServices();

			//Poll until receiving the result of the request
			long startDate = Calendar.getInstance().getTimeInMillis();
			while ((m_discoveredServices == false)&& (Calendar.getInstance().getTimeInMillis() - startDate < CALLBACK_TIMEOUT) && !m_discoveredServicesReceived)
			{
				Thread.sleep(100);
			}
			// For example, a callback with a non-success status sets received but not discovered,
			// so this returns false without mapping.
			if (m_discoveredServices == false || m_discoveredServicesReceived == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.connectToDevice():Failed to discover services");
				return false;
			}
			// Listeners are told about discovery even when mapping returns false, as long as the
			// handle is still present.
			boolean ok =  mapCharacteristics();

			for (int i = 0; i < m_lListeners.size(); i++)
			{
				DeviceConnectionListener listener = m_lListeners.get(i);
				if (m_bluetoothGatt != null)
				{
					listener.serviceDiscovered(m_bluetoothGatt.getDevice());
				}
			}
			return ok;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.discoverServices():"+ e.toString());
		}

		return false;
	}

	/**
	 * Two modes. With a provided helper list, each service, characteristic and helper combination
	 * is compared, and matching helpers are bound and optionally subscribed. With no list, one
	 * BasicCharacteristic is created per discovered characteristic. Returns false on a permission
	 * failure, a timed-out descriptor write or an exception.
	 */
	private boolean mapCharacteristics()
	{
		try {
			// If we are in Android 12 and this permission is not given
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.mapCharacteristics():Missing permission!");
				return false;
			}
			// If we are in Android < 12 and this permission is not given
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "MainActivity.mapCharacteristics():Missing permission!");
				return false;
			}

			Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLEInterface.mapCharacteristics(): Start of process");
			//Create helpers if not specified
			if(m_lCharacteristics!=null) // In this case we use the provided list of characteristics helpers
			{
				//For each service discovered
				for (int indexService = 0; indexService < m_lServices.size(); indexService++)
				{
					BluetoothGattService service = m_lServices.get(indexService);		

					//foreach characteristics of the service
					for (int indexCharac = 0; indexCharac < service.getCharacteristics().size(); indexCharac++)
					{
						BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(indexCharac); 
					
						//Look if one of the provided characteristic handlers match
						for (int indexHelper = 0; indexHelper < m_lCharacteristics.size();indexHelper++)
						{
							AbstractCharacteristicHelper helper =m_lCharacteristics.get(indexHelper);
							// Helpers with a null service or characteristic UUID are only logged.
							// equals(null) is false, so such helpers are never bound.
							if (helper.getServiceUUID() == null)
							{
								Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"BLEInterface.mapCharacteristics(): service not bounded "+ helper.getClass().toString());
							}
							else
							{
								 if (helper.getCharacteristicUUID() == null)
								 {
									Tracer.getInstance().addLog(Tracer.TraceType.ERROR,"BLEInterface.mapCharacteristics(): characteristic not bounded "+ helper.getClass().toString());
								 }
							}
							// A helper that matches no discovered characteristic stays unbound.
							// getAbstractCharacteristicHelper will never return it for a callback.
							if(service.getUuid().equals(helper.getServiceUUID()))
							{
								if(characteristic.getUuid().equals(helper.getCharacteristicUUID()))
								{
									//Initialize the helper
									helper.setBleLevel(m_bluetoothGatt,characteristic);
									
									//if we want to registerForANotification
									if(helper.useNotifications() && m_autoRegisterNotifications)
									{
										// A failed registration is silently ignored
										if(m_bluetoothGatt.setCharacteristicNotification(characteristic, true))
										{

											BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLEInterface.CLIENT_CHARACTERISTIC_CONFIG));
											if (descriptor != null)
											{
												descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
												// Cleared just before the write, so a flag from an
												// earlier descriptor write cannot satisfy this wait.
												m_writeDescriptorReceived = false;
												m_bluetoothGatt.writeDescriptor(descriptor);
												//Wait until the descriptor receive the write event
												long startDateWD = Calendar.getInstance().getTimeInMillis();
												// The wait polls every 10 ms for up to 500 ms. A
												// timeout returns false at once, leaving later
												// characteristics unmapped, while helpers already
												// bound stay bound.
												while ((m_writeDescriptorReceived == false)&& (Calendar.getInstance().getTimeInMillis() - startDateWD < 500))
												{
													Thread.sleep(10);
												}
												if (m_writeDescriptorReceived == false)
												{
													return false;
												}
											}
										}
									}
									// If a helper asks for both notifications and indications, the
									// descriptor is written twice: first with the notification
									// value, then with the indication value.
									if (helper.useIndications() && m_autoRegisterNotifications)
									{
										if (m_bluetoothGatt.setCharacteristicNotification(characteristic, true))
										{
											BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLEInterface.CLIENT_CHARACTERISTIC_CONFIG));
											if (descriptor != null)
											{
												descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
												m_writeDescriptorReceived = false;
												m_bluetoothGatt.writeDescriptor(descriptor);
												//Wait until the descriptor receive the write event
												long startDateWI = Calendar.getInstance().getTimeInMillis();
												while ((m_writeDescriptorReceived == false)&& (Calendar.getInstance().getTimeInMillis() - startDateWI < 500))
												{
													Thread.sleep(10);
												}
												if (m_writeDescriptorReceived == false)
												{
													return false;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else //We will create the characteristic helper
			{
				// The new list replaces the null field and stays set. A later discovery therefore
				// takes the provided-list branch and rebinds these helpers by UUID.
				m_lCharacteristics = new ArrayList<AbstractCharacteristicHelper>();
				//For each service discovered
				for (int indexService = 0; indexService < m_lServices.size(); indexService++)
				{
					BluetoothGattService service = m_lServices.get(indexService);

					//foreach characteristics of the service
					for (int indexCharac = 0; indexCharac < service.getCharacteristics().size(); indexCharac++)
					{
						BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(indexCharac);

						// The NOTIFY bit is tested in the property mask. For example, properties
						// 0x12 (PROPERTY_READ 0x02 | PROPERTY_NOTIFY 0x10) give needNotify true.
						boolean needNotify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
						// The two trailing constructor flags are passed as true for every
						// characteristic created here.
						BasicCharacteristic basicCharac = new BasicCharacteristic(service.getUuid().toString(), characteristic.getUuid().toString(), needNotify, true, true);
						// No descriptor is written in this branch, even when auto-registration was
						// requested. Subscribing afterwards requires
						// registerNotificationsOnly(true), because the guard there rejects a
						// non-forced call.
						basicCharac.setBleLevel(m_bluetoothGatt,characteristic);
						m_lCharacteristics.add(basicCharac);
					}
				}
			}
			Tracer.getInstance().addLog(Tracer.TraceType.INFO, "BLEInterface.mapCharacteristics(): Process ends successfully");
			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.mapCharacteristics(): "+ e.toString());
		}
		return false;
	}

	/**
	 * Walks m_lCharacteristics and enables notifications and indications on each helper that asks
	 * for them. It relies on mapCharacteristics having bound each helper. An unbound helper or a
	 * null list throws, and the catch returns false. It stops at the first descriptor write with
	 * no answer within 500 ms.
	 */
	public boolean registerNotificationsOnly(boolean a_force)
	{
		try
		{
			// This method only exists to handle notification when
			// we have disabled auto registration on services discovery
			// If we have done services discovery and auto register notification
			// Calling this method will be harmful (We will register twice on each notification)
			if (m_autoRegisterNotifications && !a_force)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.registerNotifications(): Discover services has been done with autoRegisterNofification flag set to true!");
				return false;
			}

			for(int indexCharac=0; indexCharac< m_lCharacteristics.size(); indexCharac++)
			{
				AbstractCharacteristicHelper characteristic = m_lCharacteristics.get(indexCharac);

				// Register for notification
				if(characteristic.useNotifications())
				{
					// If we are in Android 12 and this permission is not given
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
					{
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.registerNotifications():Missing permission!");
						return false;
					}
					// If we are in Android < 12 and this permission is not given
					if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
					{
						Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "MainActivity.registerNotifications():Missing permission!");
						return false;
					}
					// A failed registration is silently ignored
					if(m_bluetoothGatt.setCharacteristicNotification(characteristic.getBleCharacteristic(), true))
					{

						BluetoothGattDescriptor descriptor = characteristic.getBleCharacteristic().getDescriptor(UUID.fromString(BLEInterface.CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor != null)
						{
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							// Reset before each write for the same reason as in
							// mapCharacteristics: only this write's answer may end the wait.
							m_writeDescriptorReceived = false;
							m_bluetoothGatt.writeDescriptor(descriptor);
							//Wait until the descriptor receive the write event
							long startDateWD = Calendar.getInstance().getTimeInMillis();
							while ((m_writeDescriptorReceived == false) && (Calendar.getInstance().getTimeInMillis() - startDateWD < 500))
							{
								Thread.sleep(10);
							}
							if (m_writeDescriptorReceived == false)
							{
								return false;
							}
						}
					}
				}
				// No permission check precedes this branch. A helper that uses both modes gets its
				// descriptor written twice, with the indication value last.
				if(characteristic.useIndications())
				{
					if(m_bluetoothGatt.setCharacteristicNotification(characteristic.getBleCharacteristic(), true))
					{
						BluetoothGattDescriptor descriptor = characteristic.getBleCharacteristic().getDescriptor(UUID.fromString(BLEInterface.CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor != null)
						{
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							m_writeDescriptorReceived = false;
							m_bluetoothGatt.writeDescriptor(descriptor);
							//Wait until the descriptor receive the write event
							long startDateWI = Calendar.getInstance().getTimeInMillis();
							while ((m_writeDescriptorReceived == false)&& (Calendar.getInstance().getTimeInMillis() - startDateWI < 500))
							{
								Thread.sleep(10);
							}
							if (m_writeDescriptorReceived == false)
							{
								return false;
							}
						}
					}
				}
			}
			
			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.registerNotifications(): "+ e.toString());
		}
		return false;
	}
    
    /**
     * Calls disconnect on the current handle and waits. The disconnection callback closes and
     * nulls the handle and notifies listeners. Returns false when no handle exists, a permission
     * is missing, or the device still counts as connected after CALLBACK_TIMEOUT.
     */
    public boolean disconnectDevice()
    {
    	try 
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG,  "BLEInterface.disconnectDevice()");
			if(m_bluetoothGatt!=null)
			{
				m_bluetoothGattLastStatusReceived = 0;
				// Cleared so that only a fresh connection callback ends the wait below.
				m_bluetoothGattConnectionStatusReceived = false; //Wait until mGattCallback.onConnectionChanged() has been called

				// If we are in Android 12 and this permission is not given
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.disconnectDevice():Missing permission!");
					return false;
				}
				// If we are in Android < 12 and this permission is not given
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "MainActivity.disconnectDevice():Missing permission!");
					return false;
				}

				m_bluetoothGatt.disconnect();
				//Wait for callback
				long startDate = Calendar.getInstance().getTimeInMillis();
				// If the device was not flagged as connected to begin with, the loop is skipped
				// and the method returns true at once.
				while ((m_bluetoothGattConnected == true) && ((Calendar.getInstance().getTimeInMillis() - startDate < CALLBACK_TIMEOUT )) &&  !m_bluetoothGattConnectionStatusReceived)
				{
					Thread.sleep(100);
				}
				if (m_bluetoothGattConnected != false)
				{
					Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.disconnectDevice():Failed");
					return false;
				}
				return true;
			}
			else
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.disconnectDevice(): Bluetooth Gatt is null.");
				return false;
			}
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.disconnect():" +e.toString());
		}
		return false;
    }
    
    /**
     * Reflects only the volatile flag, which is changed by connection callbacks and by connect
     * cleanup.
     */
    public boolean isConnected()
    {
    	return m_bluetoothGattConnected;
    }

    /**
     * Returns 0 when not connected, when the stack refuses the request, on timeout, on a failed
     * read and on exceptions. Otherwise it returns the dBm value reported by the callback.
     */
    public int getConnectedDeviceRSSI()
    {
    	try
    	{
			if (!isConnected() || m_bluetoothGatt == null || m_bluetoothGatt.getDevice() == null)
			{
				return 0;
			}
			
			// These are reset before the request is issued, so that an early answer is kept.
			m_requestRSSIReceived = false;
			m_lastRSSIread = 0;
			// readRemoteRssi returns false when the request could not be started. In that case no
			// callback would come, so the method returns without waiting.
			if(!m_bluetoothGatt.readRemoteRssi())
			{
				return 0;
			}
			//Wait for callback
			long startDate = Calendar.getInstance().getTimeInMillis();
			while ((m_requestRSSIReceived == false) && (Calendar.getInstance().getTimeInMillis() - startDate < CALLBACK_TIMEOUT))
			{
				Thread.sleep(100);
			}
			if (m_requestRSSIReceived == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.getConnectedDeviceRSSI(): no response received");
				return 0;
			}

			// This is still the 0 preset if the callback reported a failure status.
			return m_lastRSSIread;
    	}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "BLEInterface.getConnectedDeviceRSSI():"+ e.toString());

		}
    	return 0;
    }
    
    public BluetoothDevice getDevice()
    {
    	if(m_bluetoothGatt!=null)
    	{
    		return m_bluetoothGatt.getDevice();
    	}
    	return null;
    }

	/**
	 * Returns true only once a successful onMtuChanged has arrived. Afterwards m_mtuSize holds the
	 * value the stack reported, which startBST compares against the size it requested. The flags
	 * are reset before the null check, so they never carry a previous request's answer.
	 */
	public boolean changeMTU(int a_maxSize)
	{
		try {
			m_requestMtuOk = false;
			m_requestMtuReceived = false;

			if (m_bluetoothGatt == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():bluetoothGatt is null. Check your connection state before calling this method.");
				return false;
			}

			// If we are in Android 12 and this permission is not given
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():Missing permission!");
				return false;
			}
			// If we are in Android < 12 and this permission is not given
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR,  "MainActivity.changeMTU():Missing permission!");
				return false;
			}

			// The boolean result of requestMtu is ignored. A refused request produces no callback,
			// and the loop runs to CALLBACK_TIMEOUT.
			m_bluetoothGatt.requestMtu(a_maxSize);
			//Wait for callback
			long startDate = Calendar.getInstance().getTimeInMillis();
			while ((m_requestMtuOk == false) && ((Calendar.getInstance().getTimeInMillis() - startDate < CALLBACK_TIMEOUT)) && !m_requestMtuReceived)
			{
				Thread.sleep(100);
			}
			if (m_requestMtuOk == false)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():Failed");
				return false;
			}
			return m_requestMtuOk;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.changeMTU():" +e.toString());
		}

		return false;
	}

	/**
	 * Returns the last successfully negotiated MTU, or 23 if none has succeeded.
	 */
	public int getMtuSize()
	{
    	return m_mtuSize;
	}

	/**
	 * Needs a live m_bluetoothGatt. Unlike most methods here it has no try block, so an exception
	 * reaches the caller. The boolean from requestConnectionPriority is ignored.
	 */
	public void requestPriority(int a_priority)
	{
		// If we are in Android 12 and this permission is not given
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")!=PackageManager.PERMISSION_GRANTED))
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.requestPriority():Missing permission!");
			return;
		}
		// If we are in Android < 12 and this permission is not given
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (m_parentContext.checkSelfPermission("android.permission.BLUETOOTH_ADMIN")!=PackageManager.PERMISSION_GRANTED))
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR,   "MainActivity.requestPriority():Missing permission!");
			return;
		}

		m_bluetoothGatt.requestConnectionPriority(a_priority);
	}

	public void forceRefreshServicesAtDisconnection(boolean a_needForceRefresh)
	{
		// Read by each later disconnection callback until it is set back to false.
		m_needForceRefreshOnDisconnection = a_needForceRefresh;
	}

	public void forceRefreshServicesAtDiscoverServiceForDFU()
	{
		// Consumed once, at the next discovery result for the current handle.
		m_willDoFirmwareUpdate = true;
	}

	/**
	 * Compares UUID strings case-insensitively and returns the first helper that matches, so a
	 * UUID shared by characteristics in two services resolves to the earlier helper.
	 * m_lCharacteristics must be non-null, and each helper must have a characteristic UUID.
	 */
	public AbstractCharacteristicHelper getCharacteristicHelper(String characuuid)
	{
		for(int i = 0 ; i < m_lCharacteristics.size();i++)
		{

			AbstractCharacteristicHelper helper =m_lCharacteristics.get(i);
			if(helper.getCharacteristicUUID().toString().toUpperCase().equals(characuuid.toUpperCase()))
			{
				return helper;
			}
		}
		return null;
	}


    /**
     * Matches by reference against the characteristic object bound with setBleLevel. Callbacks
     * pass the stack's own objects, so a helper whose characteristic came from another
     * connection's discovery is not found.
     */
    private AbstractCharacteristicHelper getAbstractCharacteristicHelper(BluetoothGattCharacteristic a_characteristic)
    {
    	for(int i = 0 ; i < m_lCharacteristics.size();i++)
    	{
    		AbstractCharacteristicHelper helper =m_lCharacteristics.get(i);
    		if(helper.getBleCharacteristic() == a_characteristic)
    		{
    			return helper;
    		}
    	}
    	return null;
    }

	public int getLastStatusReceived()
	{
		return m_bluetoothGattLastStatusReceived;
	}

	/**
	 * Needs all five helpers. It tries to raise the MTU and asks for high connection priority,
	 * then replaces any previous transfer object with a new one bound to the current handle.
	 * Returns the result of its connect call.
	 */
	public boolean startBST(AbstractCharacteristicHelper a_cmd, AbstractCharacteristicHelper a_rsp, AbstractCharacteristicHelper a_rcv, AbstractCharacteristicHelper a_snd, AbstractCharacteristicHelper a_dss, int maxMTUSize,  ByteSequenceTransferListener a_listener)
	{
		try
        {
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.startBST() : starting");
			if (a_cmd == null
				|| a_rsp == null
				|| a_rcv == null
				|| a_snd == null
				|| a_dss == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : Characteristic parameters must not be null");
				return false;
			}

			// The result is ignored and only m_mtuSize is compared. For example, if 512 is
			// requested and the stack settles on 247, the mismatch is logged and the transfer
			// still starts.
			changeMTU(maxMTUSize);
			if (m_mtuSize != maxMTUSize)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : could not set MTU Size to MaxMtuSize");
			}

			requestPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //Request high speed priority

			// Once this is assigned, the GATT callbacks start forwarding reads, writes and
			// notifications to the new object.
			m_bst = new ByteSequenceTransfer(this,m_bluetoothGatt, a_cmd, a_rsp, a_rcv, a_snd, a_dss, a_listener);
			return m_bst.connect();
        }
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.startBST() : " + e.toString());
		}
		return false;
	}

	public boolean stopBST()
	{
		try
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.stopBST() : starting");
			if(m_bst == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.stopBST() : BST is not started, couldn't stop");
				return false;
			}
			// The field keeps the instance after this call, so callbacks go on forwarding to it
			// and getBST still returns it.
			m_bst.disconnect();
			return true;
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.stopBST() : " + e.toString());
		}
		return false;
	}

	public ByteSequenceTransfer getBST()
	{
		return m_bst;
	}

	//In some cases like OTA DFU, it is important to refresh the services cache
	//if we have already connect and discover services in the past.
	//Important: this is a hack so use for a good purpose
	private void requestRefreshDeviceCache()
	{
		// Does nothing when no handle or device is held. Any exception from the lookup or call is
		// logged at debug level and swallowed.
		Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : Enter method needed = " + m_needForceRefreshOnDisconnection);

		try
		{
			if (m_bluetoothGatt == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : m_bluetoothGatt is null!");
				return;
			}
			if (m_bluetoothGatt.getDevice() == null)
			{
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : m_bluetoothGatt.getDevice() is null!");
				return;
			}

			// The bond state is only turned into text for the log. It does not change what happens
			// next.
			String bondStateStr = "Unknown";
            switch (m_bluetoothGatt.getDevice().getBondState())
            {
                case BluetoothDevice.BOND_NONE:
                    bondStateStr = "NOT Bonded";

                    break;
                case BluetoothDevice.BOND_BONDING:
                    bondStateStr = "Bonding";

                    break;
                case BluetoothDevice.BOND_BONDED:
                    bondStateStr = "Bonded";

                    break;
                default:
            }
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : " + bondStateStr);

			// refresh is not part of the public BluetoothGatt API, so it is found by reflection.
			// If it is absent, getMethod throws NoSuchMethodException, which the catch logs.
			final Method refresh = m_bluetoothGatt.getClass().getMethod("refresh");
			if (refresh != null)
			{
				final boolean success = (Boolean) refresh.invoke(m_bluetoothGatt);
				Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : Refreshing result " + success);
			}
		}
		catch(Exception e)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.DEBUG, "BLEInterface.refreshDeviceCache() : " + e.toString());
		}
	}

	private void requestHighSpeed()
    {
        // Requests high priority without the permission checks or the null check done in
        // requestPriority. Only a refused request is logged.
        boolean requestSuccess = m_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		if(!requestSuccess)
		{
			Tracer.getInstance().addLog(Tracer.TraceType.ERROR, "BLEInterface.requestHighSpeed() : failed");
        }
    }

    /*
     *      XXXXXXXX  XXXXXXXX  XXXXXXXX  XXXXXXX    XXXXXX  XXXXX    XXXXXX  XXXXXXX
     *         XX     XX        XX        XX        XX       XX   XX  XX       XX     
     *         XX     XXXX      XXXX      XXXXX     XXXXXX   XXXXX    XXXXXX  XXXXX  
     *         XX     XX        XX        XX             XX  XX           XX  XX     
     *         XX     XXXXXXXX  XXXXXXXX  XXXXXXX   XXXXXX   XX       XXXXXX   XXXXXXX
     */
    public interface DeviceConnectionListener
    {
    	/**
    	 * Called with connected true on the connecting thread after a successful wait, and with
    	 * false from the disconnection callback. The device is null when no handle was held.
    	 */
    	public void connectionChanged(BluetoothDevice a_device, boolean a_connected);
    	/**
    	 * Called after a successful discovery wait, even when characteristic mapping failed, and
    	 * only while a handle exists.
    	 */
    	public void serviceDiscovered(BluetoothDevice a_device);
    }

	
}
