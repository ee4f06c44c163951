package com.elnotra.cordova.ble.sdk.models;

/**
 * This class represents a generic SDK error, whatever the layer (BLE or BST).
 */
public class SDKError {
    /**
     * SDK Error Type.
     */
    public enum SDKErrorType {
        /**
         * The object has no error
         */
        None,

        /**
         * The SDK is not initialized.
         */
        SDKNotInitialized,

        /**
         * The SDK is not connected.
         */
        SDKNotConnected,

        /**
         * You cannot start two SDK.
         */
        SDKAlreadyInitialized,

        /**
         * Scan failed to stop.
         */
        ScanFailedToStop,

        /**
         * Scan Already Running.
         */
        ScanAlreadyRunning,

        /**
         * Scan Not Running.
         */
        ScanNotRunning,

        /**
         * The connection with slave Failed.
         */
        ConnectionFailed,

        /**
         * Device not connected.
         */
        DeviceNotConnected,

        /**
         * Disconnection Failure.
         */
        DisconnectionFailed,

        /**
         * BLE Tag Error.
         */
        BLETagError,

        /**
         * BLETagReadError.
         */
        BLETagReadError,

        /**
         * BLETagWriteError.
         */
        BLETagWriteError,

        /**
         * Invalid parameters send to SDK.
         */
        InvalidParameters,

        /**
         * BSTTransactionOngoing.
         */
        BSTTransactionOngoing,

        /**
         * BSTTransactionFailed.
         */
        BSTTransactionFailed,

        /**
         * BSTNotReady.
         */
        BSTNotReady,

        /**
         * BSTNotStarted.
         */
        BSTNotStarted,

        /**
         * BSTNotCompleted.
         */
        BSTNotCompleted,

        /**
         * DeviceNotPaired.
         */
        DeviceNotPaired,


        /**
         * DeviceAlreadyConnected.
         */
        DeviceAlreadyConnected,

        /**
         * DeviceBusy.
         */
        DeviceBusy,

        /**
         * Device In Standby.
         */
        DeviceInStandby,

        /**
         * ExceptionError.
         */
        ExceptionError,

        /**
         * MethodFailed
         */
        MethodFailed;
    }

    /**
     * The only constructor overwrites this, so None is seen only when passed in explicitly.
     */
    private SDKErrorType m_errorType = SDKErrorType.None;

    /**
     * Constructor.
     *
     * @param errorType SDK error type.
     */
    public SDKError(SDKErrorType errorType) {
        // Null is stored as given, and toString then throws NullPointerException when it switches
        // on it.
        m_errorType = errorType;
    }

    /**
     * Get the error type.
     *
     * @return the SDK error type.
     */
    public SDKErrorType getErrorCode() {
        // Returns the enum constant given at construction, not a number.
        return m_errorType;
    }

    /**
     * Convert the error object to a human readable message.
     *
     * @return The error.
     */
    public String toString() {
        // Each constant maps to fixed text. When a constant is added, add its case here too, or it
        // reads "Unknown".
        switch (m_errorType) {
            case None:

                return "No error";

            case SDKNotInitialized:

                return "SDK is not initialized";

            case SDKNotConnected:

                return "SDK is not connected";

            case SDKAlreadyInitialized:

                return "SDK is already initialized";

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

            // Carries no detail of the exception that led to it.
            case ExceptionError:

                return "Unknown exception";

            // MethodFailed has no case above, so it lands here.
            default:
                return "Unknown";
        }
    }
}
