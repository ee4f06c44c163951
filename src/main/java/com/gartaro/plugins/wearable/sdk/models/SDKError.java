package com.gartaro.plugins.wearable.sdk.models;

/**
 * 
 * SDKError SDK Error container with error type and reason
 * 
 */
public class SDKError {

	/**
	 * SDKErrorType Type of error encountered by the SDK
	 * 
	 */
	public enum SDKErrorType {

		/**
		 * No error
		 */
		None,

		/**
		 * SDK is not initialized
		 */
		SDKNotInitialized,

		/**
		 * SDK is not connected
		 */
		SDKNotConnected,

		/**
		 * SDK is already initialized
		 */
		SDKAlreadyInitialized,

		/**
		 * Unable to stop a BLE scan
		 */
		ScanFailedToStop,

		/**
		 * BLE scan already running
		 */
		ScanAlreadyRunning,

		/**
		 * BLE scan not running
		 */
		ScanNotRunning,

		/**
		 * Connection with selected appliance failed
		 */
		ConnectionFailed,

		/**
		 * Device not connected
		 */
		DeviceNotConnected,

		/**
		 * Disconnection failed
		 */
		DisconnectionFailed,

		/**
		 * Unable to get BLE Tag underlying characteristic
		 */
		BLETagError,

		/**
		 * Unable to read data from BLE tag
		 */
		BLETagReadError,

		/**
		 * Unable to write data to BLE tag
		 */
		BLETagWriteError,

		/**
		 * Invalid parameters passed to SDK
		 */
		InvalidParameters,

		/**
		 * A BST transaction is still ongoing
		 */
		BSTTransactionOngoing,

		/**
		 * BST transaction failed to complete properly
		 */
		BSTTransactionFailed,

		/**
		 * BST not ready
		 */
		BSTNotReady,

		/**
		 * BST not started
		 */
		BSTNotStarted,

		/**
		 * BST not completed
		 */
		BSTNotCompleted,

		/**
		 * Device not paired
		 */
		DeviceNotPaired,

		/**
		 * Device Already Connected
		 */
		DeviceAlreadyConnected,

		/**
		 * Device busy
		 */
		DeviceBusy,

		/**
		 * Device in standby
		 */
		DeviceInStandby,

		/**
		 * Exception error
		 */
		ExceptionError

	}

	/**
	 * m_errorType: Error code for SDK Event
	 */
	private SDKErrorType m_errorType;

	/**
	 * Constructor of a SDK Error
	 * 
	 * @param type
	 *            error set for SDK Error
	 */
	public SDKError(SDKErrorType type) {
		super();
		this.m_errorType = type;
	}

	/**
	 * getErrorCode Getter of current SDK Error
	 * 
	 * @return error code of the SDK
	 */
	public SDKErrorType getErrorCode() {
		return m_errorType;
	}

	@Override
	public String toString() {

		switch (this.m_errorType) {
		case None:
			return "No error";

		case SDKNotInitialized:
			return "SDK is not initialized";

		case SDKAlreadyInitialized:
			return "SDK is already initialized";

		case SDKNotConnected:
			return "SDK is not connected";

		case ScanFailedToStop:
			return "Scan process did not stop properly";

		case ScanAlreadyRunning:
			return "Scan already running";

		case ScanNotRunning:
			return "Scan not running";

		case ConnectionFailed:
			return "Connection with selected applicance failed";

		case DeviceNotConnected:
			return "Device not connected";

		case DisconnectionFailed:
			return "Disconnection failed";

		case BLETagError:
			return "Unable to get BLE Tag underlying characteristic";

		case BLETagReadError:
			return "Unable to read data from BLE tag";

		case BLETagWriteError:
			return "Unable to write data to BLE tag";

		case InvalidParameters:
			return "Invalid parameters passed to SDK";

		case BSTTransactionOngoing:
			return "A BST transaction is still ongoing";

		case BSTTransactionFailed:
			return "BST transaction failed to complete properly";

		case BSTNotReady:
			return "BST not ready";

		case BSTNotStarted:
			return "BST not started";

		case BSTNotCompleted:
			return "BST not completed";
		case DeviceNotPaired:
			return "Device not paired";
		case DeviceAlreadyConnected:
			return "Device Already Connected";
		case DeviceBusy:
			return "Device busy";
		case DeviceInStandby:
			return "Device in standby";

		case ExceptionError:
			return "Unknown exception";

		default:
			return "Unknown";
		}
	}
}
