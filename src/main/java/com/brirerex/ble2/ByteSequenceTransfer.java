/*
 * Runs a batched, sequence-numbered byte transfer over BLE GATT characteristics from a background
 * loop. A command characteristic and a response characteristic carry the handshake. Incoming data
 * arrives as notifications on the receive characteristic, outgoing data is written to the send
 * characteristic, and the peer reports "next batch" and missing-SN requests through notifications
 * on the DSS characteristic. connect() starts MainThread, which advances the overall connection
 * state and, while Connected, one receive sub-state and one send sub-state per pass; the BLE
 * callbacks talk to that loop only through shared fields such as the sub-states,
 * m_notificationReceived, m_writeCharacteristicDone and the missing-interval list. Entering
 * Connected resets both sub-states, so sendBytes() or receiveBytes() only takes effect once the
 * listener has been told the connection is up.
 */
package com.brirerex.ble2;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brirerex.ble2.BSTProtocol.BSTCommandType;
import com.brirerex.ble2.BSTResponse.BSTResponseType;
import com.brirerex.ble2.Tracer.TraceType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the three callback interfaces so the BLE layer can deliver notification, read and
 * write completions straight to this transfer object.
 */
public class ByteSequenceTransfer implements OnNotificationListener, OnReadListener, OnWriteListener {

    private static final String TAG = "ByteSequenceTransfer";

    private static final int MAX_SND_PKTS_PER_CYCLE = 3;
    private static final int SLEEP_BEFORE_RETRY = 100;
    private static final int MAX_GET_RETRIES = 5;
    /**
     * Number of attempts the loops in setStatus(InitConnection) and StateDisconnecting() make to
     * enable or disable notifications.
     */
    private static final int NUM_RETRIES = 3;
    /**
     * A poll count, not milliseconds: sendSNData() waits at most this many DELAY_WAIT_SEND_SN
     * sleeps for a write callback, which is 100 x 10 ms, about one second, with the default delay.
     */
    private static final int SEND_TIMEOUT = 100;
    private static final int DATA_TIMEOUT = 200;
    /**
     * Public and mutable, so the per-poll sleep in sendSNData(), and with it the total write wait
     * (SEND_TIMEOUT times this value), can be tuned from outside.
     */
    public static int DELAY_WAIT_SEND_SN = 10;
    /**
     * Overall connection lifecycle stepped by MainThread: NotInitialized -> InitConnection ->
     * Connected, then Disconnecting -> Disconnected; Error reports to the listener and then also
     * goes through Disconnecting.
     */
    public enum BSTState {
        NotInitialized,
        InitConnection,
        Connected,
        Disconnecting,
        Disconnected,
        Error,
    }

    public enum BSTSendState {
        NotInitialized,
        SendingSNs,
        SendMissingSNs,
        SendEndOfTransmission,
        Done,
    }

    public enum BSTReceiveState {
        NotInitialized,
        GetNextBatch,
        ReceivingSNs,
        GetMissingSNs,
        ReceivingMissingsSns,
        Done,
    }

    /**
     * Result of StateConnectedNextBatch(). MainThread starts waiting for data on NextBatchStarted,
     * finishes on NoMoreData, sleeps and retries on the four named errors, and retries at once on
     * ErrorUnknown, which has no case there.
     */
    public enum BSTNextBatchState {
        NextBatchStarted,
        ErrorSendCommand,
        ErrorBadResponse,
        NoMoreData,
        ErrorNoResponse,
        ErrorNotReady,
        ErrorUnknown,
    }

    public enum BSTError {
        ErrorNone,
        ErrorInit,
        ErrorConnection,
        ErrorDisconnection,
    }

    private ByteSequenceTransferListener m_listener;
    private BLEInterface m_bleInterface;

    private boolean m_running;
    private int m_rspRetry;
    private int m_getRetry;
    private int m_cmdRetry;
    private int m_sndRetry;

    /**
     * Written only through setStatus(), but from both the loop thread and caller threads
     * (connect(), disconnect()); MainThread reads it at the top of every pass.
     */
    private BSTState m_state = BSTState.NotInitialized;
    private BSTReceiveState m_receiveState = BSTReceiveState.NotInitialized;
    private BSTReceiveState m_oldReceiveState = BSTReceiveState.NotInitialized;
    private BSTSendState m_sendState = BSTSendState.NotInitialized;
    private long m_lastSendStateChanged = 0;
    /**
     * Time of the last write callback of any kind; the SendMissingSNs branch resends the batch's
     * last SN when this is more than 1000 ms old and no missing list has arrived.
     */
    private long m_lastWriteCallbackReceived = 0;

    private BSTError m_error = BSTError.ErrorNone;
    private BluetoothGatt m_bluetoothGatt = null;
    /**
     * Passed into every BSTResponse handed to the listener.
     */
    private int m_version = 2;

    private int m_currentBatchIndex = 0;
    /**
     * Both come from the RSP_INIT response (first and second values) and are passed to the receive
     * and send buffers as their maximum batch length.
     */
    private int m_rcvMaxBatchSize = 0;
    private int m_sndMaxBatchSize = 0;
    private BSTBuffer m_receiveBuffer = new BSTBuffer();
    /**
     * Set by the receive-characteristic notification and cleared right before each CMD_NEXT, so
     * MainThread can tell whether any SN arrived after it asked for a batch.
     */
    private boolean m_notificationReceived = false;
    private BSTBuffer m_sendBuffer = new BSTBuffer();
    /**
     * Missing-SN intervals requested by the peer through DSS_GET. The notification callback fills
     * it only when it is empty, and the main thread drains it in StateConnectedSendMissingSNs();
     * an empty list is what lets a new DSS_GET be accepted.
     */
    private ArrayList<BSTInterval> m_lMissingSendSNData = new ArrayList<BSTInterval>();

    private AbstractCharacteristicHelper m_cmdChar;
    private AbstractCharacteristicHelper m_rspChar;
    private AbstractCharacteristicHelper m_rcvChar;
    private AbstractCharacteristicHelper m_sndChar;
    private AbstractCharacteristicHelper m_dssChar;
    /**
     * Cleared before each SN write and set by onWriteCompleted(); sendSNData() polls it to pace
     * one write at a time.
     */
    private boolean m_writeCharacteristicDone = false;
    /**
     * Passed into every SN's raw buffer and flipped after each write, so consecutive SN packets
     * carry opposite values of this flag.
     */
    private boolean m_alternateFlag = false;

    public ByteSequenceTransfer(BLEInterface interf, BluetoothGatt bluetoothGatt,
                                AbstractCharacteristicHelper cmdCharacteristic, AbstractCharacteristicHelper rspCharacteristic,
                                AbstractCharacteristicHelper rcvCharacteristic, AbstractCharacteristicHelper sndCharacteristic,
                                AbstractCharacteristicHelper dssCharacteristic,
                                ByteSequenceTransferListener listener) {
        Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert() : construction... ");
        m_bleInterface = interf;
        m_bluetoothGatt = bluetoothGatt;
        m_cmdChar = cmdCharacteristic;
        m_rspChar = rspCharacteristic;
        m_rcvChar = rcvCharacteristic;
        m_sndChar = sndCharacteristic;
        m_dssChar = dssCharacteristic;
        // SN packets are written without a GATT response; the write completion in
        // onWriteCompleted() is still what sendSNData() waits on.
        sndCharacteristic.getBleCharacteristic().setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        m_running = false;
        m_listener = listener;
    }

    /**
     * Returns false without starting anything when the loop is already running; otherwise starts a
     * fresh MainThread and returns true. Connection progress is reported later through the
     * listener, not through this return value.
     */
    public boolean connect() {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.connect()");
            if (m_running) {
                Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.connect(): BST is already running");
                return false;
            }
            // setStatus(NotInitialized) has no entry action and only sets m_state, so the new
            // thread begins with the initialization steps.
            setStatus(BSTState.NotInitialized);
            Thread thread = new Thread(new MainThread());
            thread.setName("ByteSequenceTransfert.MainThread");
            thread.start();
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.connect(): " + e.toString());
            return false;
        }
    }

    /**
     * Only requests teardown: the running MainThread sees Disconnecting on its next pass and
     * unregisters notifications there. Always returns true unless setStatus throws.
     */
    public boolean disconnect() {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.disconnect()");
            setStatus(BSTState.Disconnecting);
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.disconnect(): " + e.toString());
            return false;
        }
    }

    public boolean isRunning() {
        return m_running;
    }

    public BSTState getState() {
        return m_state;
    }

    public BSTSendState getSendState() {
        return m_sendState;
    }

    public BSTReceiveState getReceiveState() {
        return m_receiveState;
    }

    /**
     * 0 until Connected and a send has started, 100 in Done, otherwise the send buffer's own
     * figure. Done lasts a single loop pass before being reset to NotInitialized, so the value
     * drops back to 0 after a send completes.
     */
    public int getSendProgress() {
        if (m_state != BSTState.Connected) return 0;
        if (m_sendState == BSTSendState.NotInitialized) return 0;
        if (m_sendState == BSTSendState.Done) return 100;
        return m_sendBuffer.getSendProgress();
    }

    public int getReceivedBytesSize() {
        return m_receiveBuffer.getContent().length;
    }

    /**
     * Splits the data into batches in the send buffer and arms SendingSNs, which MainThread acts
     * on during its next Connected pass. The state is set even when the buffer reports failure,
     * and that result is only returned to the caller.
     */
    public boolean sendBytes(byte[] dataBuffer, int dataBufferLength) {
        Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.sendBytes()");
        boolean result = m_sendBuffer.initFromSendBuffer(dataBuffer, dataBufferLength);
        m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
        m_sendState = BSTSendState.SendingSNs;
        return result;
    }

    /**
     * Jumps straight to Done, so MainThread still reports BytesSent to the listener once and then
     * returns to NotInitialized; no CMD_DONE is sent.
     */
    public void cancelSend() {
        Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.cancelSend()");
        m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
        m_sendState = BSTSendState.Done;
    }

    /**
     * Starts the receive cycle: MainThread will send CMD_NEXT and then alternate between receiving
     * SNs and asking for missing ones until the peer answers RSP_NONE.
     */
    public void receiveBytes() {
        Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.receiveBytes()");
        m_receiveState = BSTReceiveState.GetNextBatch;
    }

    public void cancelReceive() {
        Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.cancelReceive()");
        m_receiveState = BSTReceiveState.Done;
    }

    public long getTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Wraps the payload into a command packet, stores it as the command characteristic's value and
     * returns the outcome of writing it; data may be null for commands without a payload, as for
     * CMD_INIT, CMD_NEXT and CMD_DONE.
     */
    protected boolean sendCommand(BSTCommandType commandType, byte[] data) {
        Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".sendCommand(): " + commandType);
        byte[] cmdData = BSTProtocol.buildCMDPacket(commandType, data);
        m_cmdChar.getBleCharacteristic().setValue(cmdData);
        return m_cmdChar.writeToMachine();
    }

    /**
     * No action: each response read is consumed by reading the characteristic value right after
     * readFromMachine() returns.
     */
    @Override
    public void onReadCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Does not check which characteristic completed, so a command write finishing also releases a
     * waiting sendSNData() and refreshes the resend timer.
     */
    @Override
    public void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        m_writeCharacteristicDone = true;
        m_lastWriteCallbackReceived = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
        // Incoming data SN: stored in the receive buffer, and the flag tells the GetNextBatch wait
        // in MainThread that the batch has begun.
        if (characteristic == m_rcvChar.getBleCharacteristic()) {
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.onNotificationReceived(): receive data SN");
            byte[] snRawData = characteristic.getValue();
            m_receiveBuffer.receiveSnData(snRawData);
            m_notificationReceived = true;
            // Jumping to GetMissingSNs from the callback lets MainThread ask for gaps as soon as
            // the final SN of the batch is seen, without waiting for the 50 ms quiet period in
            // StateConnectedReceivingSNs().
            if (m_receiveBuffer.isLastSN(snRawData)) {
                m_receiveState = BSTReceiveState.GetMissingSNs;
            }
        }
        else if (characteristic == m_dssChar.getBleCharacteristic()) {
            String dbgStr = "ByteSequenceTransfert.onNotificationReceived(): ";
            byte[] dssValue = characteristic.getValue();
            if (dssValue == null || dssValue.length < 2) {
                Tracer.getInstance().addLog(TraceType.ERROR, dbgStr + "received DSS notification too short, ignored");
                return;
            }

            // The first DSS byte selects the request; the length check above guarantees a second
            // byte, which DSS_NEXT only logs and DSS_GET skips over.
            switch (dssValue[0]) {
                case BSTProtocol.PROTOCOL_DSS_NEXT:
                    // DSS_NEXT is only meaningful after the last SN of a batch has gone out, which
                    // is when StateConnectedSendSNs() switches to SendMissingSNs; earlier or later
                    // ones are dropped.
                    if (m_sendState != BSTSendState.SendMissingSNs) {
                        Tracer.getInstance().addLog(TraceType.DEBUG, dbgStr + "received DSS_NEXT ignored. state = " + m_sendState);
                        return; //ignore DSS notifications when not currently sending SNs
                    }
                    dbgStr += "receive DSS  DSS_NEXT " + dssValue[1];
                    // true means another batch is now current and SendingSNs will write it on the
                    // next pass, with a SendProgress update to the listener; false means all
                    // batches were sent, so MainThread sends CMD_DONE next.
                    if (m_sendBuffer.selectNextBatchToSend()) {
                        m_lMissingSendSNData.clear();
                        m_sendState = BSTSendState.SendingSNs;
                        if (m_listener != null) {
                            int progress = getSendProgress();
                            BSTResponse response = new BSTResponse(BSTResponseType.SendProgress, true, 1, m_version, null, progress);
                            m_listener.handleBSTResponse(response);
                        }
                    } else {
                        m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                        m_sendState = BSTSendState.SendEndOfTransmission;
                        dbgStr += " ====>>>>> RESPONSE END OF TRANSMISSION!";
                    }
                    break;
                case BSTProtocol.PROTOCOL_DSS_GET:
                    // A new request is not merged into one still being served; the peer has to
                    // repeat it after the list has been drained.
                    if (m_lMissingSendSNData.size() > 0) {
                        Tracer.getInstance().addLog(TraceType.DEBUG,
                                dbgStr + "received DSS_GET ignored. Currently sending missing SNs. List not empty! Status = " + m_sendState);
                        return; //ignore DSS notifications when already handling a missing SNs request
                    }
                    m_lMissingSendSNData.clear();
                    boolean stop = false;
                    int index = 0;
                    // intervals are stored as (start, end) byte pairs from offset 2, terminated by (255, 0)
                    for (int si = 2; stop == false && index < BSTProtocol.MAX_GET_MISSING_SN * 2 && si + 1 < dssValue.length; si++) {
                        short start = (short) (dssValue[si++] & 0xFF);
                        short end = (short) (dssValue[si] & 0xFF);
                        index += 2;
                        if (start == 255 && end == 0) {
                            stop = true;
                        } else {
                            BSTInterval missingInterval = new BSTInterval(start, end);
                            boolean found = false;
                            for (int i = 0; i < m_lMissingSendSNData.size(); i++) {
                                BSTInterval tmpInterval = m_lMissingSendSNData.get(i);
                                if (tmpInterval.start == start && tmpInterval.end == end) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Tracer.getInstance().addLog(TraceType.DEBUG, dbgStr + "repeat interval [" + start + " , " + end + "]");
                                m_lMissingSendSNData.add(missingInterval);
                            }
                        }
                    }
                    dbgStr += "receive DSS  DSS_GET";
                    break;
                default:
                    dbgStr += "receive DSS  unknown command";
                    break;
            }
            Tracer.getInstance().addLog(TraceType.DEBUG, dbgStr);
        }
    }

    /**
     * Single worker loop that owns all blocking BLE exchanges; every pass runs the handler for the
     * current state and then sleeps 10 ms, and it ends only once StateDisconnected() clears
     * m_running.
     */
    private class MainThread implements Runnable {
        @Override
        public void run() {
            m_running = true;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (m_running) {
                try {
                    switch (m_state) {
                        case NotInitialized:
                            StateNotInitialized();
                            break;
                        case InitConnection:
                            // A failed handshake goes through setStatus(Error), which leaves
                            // m_state at Error, so the next pass notifies the listener and starts
                            // teardown.
                            if (!StateInitConnection()) {
                                setStatus(BSTState.Error);
                            }
                            break;
                        case Connected:
                            if (!m_bleInterface.isConnected()) {
                                setStatus(BSTState.Error);
                                // Skips the sub-state work and the 10 ms sleep; the Error handling
                                // runs on the very next pass.
                                continue;
                            }
                            switch (m_receiveState) {
                                case GetNextBatch:
                                    m_notificationReceived = false;
                                    // Blocks for up to about one second while polling the response
                                    // characteristic; the notification flag was cleared just
                                    // before, so only SNs arriving after this CMD_NEXT count.
                                    final BSTNextBatchState result = StateConnectedNextBatch();
                                    switch (result) {
                                        case NextBatchStarted:
                                            long time = getTime();
                                            // Waits up to 500 ms for the first SN; if none comes,
                                            // the state stays GetNextBatch and CMD_NEXT is sent
                                            // again on the next pass.
                                            while (m_notificationReceived == false
                                                    && getTime() - time < 500) {
                                                Thread.sleep(10);
                                            }
                                            if (m_notificationReceived) {
                                                m_receiveState = BSTReceiveState.ReceivingSNs;
                                            } else {
                                                m_receiveState = BSTReceiveState.GetNextBatch;
                                            }
                                            break;
                                        case ErrorNoResponse:
                                        case ErrorNotReady:
                                        case ErrorSendCommand:
                                        case ErrorBadResponse:
                                            // Backs off for a second and leaves the state at
                                            // GetNextBatch so the NEXT request is repeated.
                                            Thread.sleep(1000);
                                            break;
                                        // The peer has nothing more to send: the whole accumulated
                                        // receive buffer is handed to the listener at once, and
                                        // only if it holds at least one byte.
                                        case NoMoreData:
                                            m_receiveState = BSTReceiveState.Done;
                                            byte content[] = m_receiveBuffer.getContent();
                                            if (m_listener != null && content.length > 0) {
                                                BSTResponse response = new BSTResponse(BSTResponse.BSTResponseType.BytesReceived, true, 1, m_version, content, content.length);
                                                m_listener.handleBSTResponse(response);
                                            }
                                    }
                                    break;
                                // Both receiving states wait for SNs to stop arriving and then go
                                // on to ask for what is still missing.
                                case ReceivingSNs:
                                    // SNs received thanks to Notification callback
                                case ReceivingMissingsSns:
                                    if (StateConnectedReceivingSNs()) {
                                        m_receiveState = BSTReceiveState.GetMissingSNs;
                                    }
                                    break;
                                case GetMissingSNs:
                                    // true means a GET for the gaps was written, so the loop waits
                                    // for the resent SNs; false (nothing missing, or the GET could
                                    // not be written) closes the batch and requests the next one.
                                    if (StateConnectedGetMissingSNs()) {
                                        m_receiveState = BSTReceiveState.ReceivingSNs;
                                    } else { //start new batch
                                        m_receiveBuffer.startNewBatch();
                                        m_receiveState = BSTReceiveState.GetNextBatch;
                                    }
                                    break;
                            }
                            // Runs in the same pass right after the receive step, so a blocking
                            // receive step (up to about one second for NEXT) delays the send side
                            // by the same amount.
                            switch (m_sendState) {
                                case SendingSNs:
                                    // Any interval list left over from the previous batch refers
                                    // to the old batch's SNs, so it is dropped before the new
                                    // batch is written.
                                    m_lMissingSendSNData.clear();
                                    StateConnectedSendSNs();
                                    break;
                                case SendMissingSNs:
                                    //check if new Missing Send SN list has been received by onNotificationReceived() callback
                                    if (m_lMissingSendSNData.size() == 0) {
                                        if((Calendar.getInstance().getTimeInMillis() - m_lastWriteCallbackReceived) > 1000){
                                            //no write callback for over a second: the last (or new batch) SN might be lost
                                            BSTBatch currentBatch = m_sendBuffer.getCurrentBatch();
                                            int snDataCount = currentBatch.getSnDataCount();
                                            BSTSnData snData = currentBatch.getSnData(snDataCount - 1);
                                            if (snData != null) {
                                                Tracer.getInstance().addLog(TraceType.ERROR,
                                                        "ByteSequenceTransfert.MainThread(): No next received after timeout. Send last again");
                                                sendSNData(snData, true);
                                            }
                                        }
                                    } else {
                                        //send missing SNs OR next batch!
                                        if (!StateConnectedSendMissingSNs()) {
                                            Tracer.getInstance().addLog(TraceType.ERROR,
                                                    "ByteSequenceTransfert.MainThread(): failed to send missing SNs or next");
                                        }
                                    }
                                    break;
                                // CMD_DONE is attempted once; whether or not the write succeeds,
                                // the send moves to Done and the listener gets BytesSent.
                                case SendEndOfTransmission:
                                    if (!sendCommand(BSTCommandType.CMD_DONE, null)) {
                                        Tracer.getInstance().addLog(TraceType.ERROR,
                                                "ByteSequenceTransfert.onNotificationReceived(): Failed to send commend CMD_DONE!");
                                    }
                                    m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                                    m_sendState = BSTSendState.Done;
                                    break;
                                // Reports completion once and resets to NotInitialized, so this
                                // branch runs a single time per send or cancel.
                                case Done:
                                    if (m_listener != null) {
                                        BSTResponse response = new BSTResponse(BSTResponse.BSTResponseType.BytesSent, true, 1, m_version, null, 0);
                                        m_listener.handleBSTResponse(response);
                                    }
                                    m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                                    m_sendState = BSTSendState.NotInitialized;
                                    break;
                            }
                            break;
                        case Disconnecting:
                            StateDisconnecting();
                            break;
                        case Disconnected:
                            StateDisconnected();
                            break;
                        case Error:
                            StateError();
                            break;
                    }
                    // Logs receive-state changes made either by this loop or by the notification
                    // callback since the previous pass.
                    if (m_oldReceiveState != m_receiveState) {
                        Tracer.getInstance().addLog(TraceType.DEBUG,
                                "ByteSequenceTransfert.MainThread(): CHANGING STATE" + m_oldReceiveState.toString() + " --> " + m_receiveState.toString());
                        m_oldReceiveState = m_receiveState;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.MainThread():" + e.toString());
                }
            }
        }
    }

    /**
     * Records the last setup error; in this class it is only set when enabling notifications
     * fails.
     */
    private void setError(BSTError error) {
        m_error = error;
    }

    /**
     * Runs the entry action for the target state and only then assigns m_state; nested calls made
     * by the entry action are overwritten by this final assignment.
     */
    private void setStatus(BSTState state) {
        switch (state) {
            case NotInitialized:
                break;
            case InitConnection:
                // A missing permission is only logged; registration is still attempted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".setStatus():Missing permission!");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    Tracer.getInstance().addLog(TraceType.ERROR, "MainActivity.setStatus():Missing permission!");
                }

                // Register notifications
                int retry = 0;
                boolean result = false;
                // Tries up to NUM_RETRIES times until all four calls succeed in one round. If they
                // never do, m_error becomes ErrorInit but the state still becomes InitConnection
                // and the handshake goes ahead.
                while (retry < NUM_RETRIES && !result) {
                    result = m_bluetoothGatt.setCharacteristicNotification(m_cmdChar.getBleCharacteristic(), true);
                    result &= m_bluetoothGatt.setCharacteristicNotification(m_rspChar.getBleCharacteristic(), true);
                    result &= m_bluetoothGatt.setCharacteristicNotification(m_rcvChar.getBleCharacteristic(), true);
                    result &= m_bluetoothGatt.setCharacteristicNotification(m_sndChar.getBleCharacteristic(), true);
                    retry++;
                }
                if (!result) {
                    Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.setStatus(InitConnection): could not register notifications");
                    setError(BSTError.ErrorInit);
                } else {
                    Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.setStatus(InitConnection): BST Connected");
                }
                break;
            // Notifies the listener and resets both sub-states, so any sendBytes() or
            // receiveBytes() issued before this point is discarded.
            case Connected:
                if (m_listener != null) {
                    BSTResponse response = new BSTResponse(BSTResponseType.ConnectionState, true, BSTResponse.BST_RESP_STATE_CONNECTED, m_version, null, 0);
                    m_listener.handleBSTResponse(response);
                }
                m_receiveState = BSTReceiveState.NotInitialized;
                m_sendState = BSTSendState.NotInitialized;
                m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                break;
            case Disconnected:
                if (m_listener != null) {
                    BSTResponse response = new BSTResponse(BSTResponseType.ConnectionState, true, BSTResponse.BST_RESP_STATE_DISCONNECTED, m_version, null, 0);
                    m_listener.handleBSTResponse(response);
                }
                break;
            // disconnect() sets m_state to Disconnecting inside this call, but the assignment
            // below then writes Error, so MainThread next runs StateError(), which itself moves on
            // to Disconnecting.
            case Error:
                disconnect();
                break;
            case Disconnecting:
                break;
        }
        // The state becomes visible to MainThread only after the entry action has finished.
        m_state = state;
    }

    /**
     * Always moves on to InitConnection; false only if the entry action throws.
     */
    private boolean StateNotInitialized() {
        try {
            setStatus(BSTState.InitConnection);
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateNotInitialized():" + e.toString());
            return false;
        }
    }

    /**
     * Handshake: for up to five seconds, sends CMD_INIT and polls the response characteristic for
     * RSP_INIT. true once the batch sizes are known and the state is Connected; false on timeout,
     * a failed command write or an exception.
     */
    private boolean StateInitConnection() {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateInitConnection(): Enter");

            long time = getTime();
            //try to initialize for 5 seconds
            while (getTime() - time < 1000 * 5) {
                // A command that cannot be written fails the whole handshake at once instead of
                // being retried within the five seconds.
                if (!sendCommand(BSTCommandType.CMD_INIT, null)) return false;
                m_rspChar.readFromMachine();
                byte[] rspData = m_rspChar.getBleCharacteristic().getValue();
                ArrayList<Integer> data = new ArrayList<Integer>();
                BSTCommandType rspType = null;

                boolean responseOrError = false;
                int retry = 0;
                // Up to 10 read-and-parse rounds 10 ms apart per CMD_INIT. After a match the
                // characteristic is still read once more, but rspType keeps the matched type
                // because the loop stops before parsing again.
                while (responseOrError == false && retry < 10) {
                    rspType = BSTProtocol.parseMessage(rspData, data);
                    if (rspType == BSTCommandType.RSP_INIT) {
                        responseOrError = true;
                    }
                    m_rspChar.readFromMachine();
                    rspData = m_rspChar.getBleCharacteristic().getValue();
                    retry++;
                    Thread.sleep(10);
                }
                // Only RSP_INIT ends the handshake; any other type is logged or ignored, and after
                // 100 ms a new CMD_INIT is sent while time remains.
                switch (rspType) {
                    case RSP_INIT:
                        // The first response value is the batch size for receiving and the second
                        // the batch size for sending, both in bytes.
                        m_rcvMaxBatchSize = data.get(0);
                        m_sndMaxBatchSize = data.get(1);
                        String dbgStr = "ByteSequenceTransfert.StateInitConnection() : RCV Batch size = " + m_rcvMaxBatchSize + " SND Batch size = " + m_sndMaxBatchSize + " bytes";
                        Tracer.getInstance().addLog(TraceType.DEBUG, dbgStr);
                        m_receiveBuffer.setMaxBatchLengthInBytes(m_rcvMaxBatchSize);
                        m_sendBuffer.setMaxBatchLengthInBytes(m_sndMaxBatchSize);
                        setStatus(BSTState.Connected);
                        Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateInitConnection(): Exit");
                        Thread.sleep(100);
                        return true;
                    case RSP_NEXT_NOT_READY:
                        Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnected():  NEXT NOT READY frame rejected");
                        break;
                    case RSP_NONE:
                        Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnected(): NONE response received! Force n'importe quoi...");
                        break;
                }
                Thread.sleep(100);
            }
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateInitConnection(): No response for init process");
            return false;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateInitConnection():" + e.toString());
            return false;
        }
    }

    /**
     * Asks the peer for the next batch and polls the response characteristic every 100 ms for up
     * to one second. Only RSP_NEXT and RSP_NONE end the polling early; any other answer is
     * remembered but polling goes on, so on timeout the result is whatever was seen last, e.g.
     * ErrorNotReady if the peer kept answering NOT READY.
     */
    private BSTNextBatchState StateConnectedNextBatch() {
        try {
            // The response characteristic is read once and the value discarded before CMD_NEXT is
            // sent.
            m_rspChar.readFromMachine();
            m_rspChar.getBleCharacteristic().getValue();
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfer.StateConnectedNextBatch(): Enter");
            if (!sendCommand(BSTProtocol.BSTCommandType.CMD_NEXT, null)) {
                Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfer.StateConnectedNextBatch(): could not send command NEXT");
                return BSTNextBatchState.ErrorSendCommand;
            }
            Thread.sleep(10);
            BSTNextBatchState result = BSTNextBatchState.ErrorNoResponse;
            boolean responseOrError = false;
            long time = getTime();
            // With a 100 ms sleep after each unsuccessful round, this gives roughly ten reads
            // before the one-second limit.
            while (getTime() - time < 1000 && !responseOrError) {
                boolean readResponseResult = m_rspChar.readFromMachine();
                if (readResponseResult) {
                    byte[] rspData = m_rspChar.getBleCharacteristic().getValue();
                    ArrayList<Integer> data = new ArrayList<Integer>();
                    BSTCommandType rspType = BSTProtocol.parseMessage(rspData, data);
                    switch (rspType) {
                        case RSP_INIT:
                            result = BSTNextBatchState.ErrorBadResponse;
                            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedNextBatch(): Receive INIT frame from instead of NEXT");
                            break;
                        case RSP_NEXT_NOT_READY:
                            result = BSTNextBatchState.ErrorNotReady;
                            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnected(): NEXT NOT READY frame rejected");
                            break;
                        case RSP_NONE:
                            responseOrError = true;
                            result = BSTNextBatchState.NoMoreData;
                            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedNextBatch(): No more data to receive. End of transmission...");
                            break;
                        case RSP_NEXT:
                            responseOrError = true;
                            int maxSN = data.get(0);
                            // The first RSP_NEXT value is the highest SN of the coming batch; the
                            // receive buffer uses it to know when the batch is complete and which
                            // gaps to request.
                            m_receiveBuffer.getCurrentBatch().setLastIndexToComplete(maxSN);
                            result = BSTNextBatchState.NextBatchStarted;
                            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedNextBatch(): max SN received " + maxSN);
                            break;
                        default:
                            Tracer.getInstance().addLog(TraceType.ERROR,
                                    TAG + ".StateConnectedNextBatch(): Ignore unknown frame command " + rspType.toString());
                            result = BSTNextBatchState.ErrorBadResponse;
                            break;
                    }
                } else {
                    Tracer.getInstance().addLog(TraceType.ERROR,
                            TAG + ".StateConnectedNextBatch(): could not read RESPONSE characteristic. Retrying...");
                    result = BSTNextBatchState.ErrorNoResponse;
                }
                if (!responseOrError) {
                    Thread.sleep(100);
                }
            }
            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedNextBatch(): Exit");
            return result;

        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedNextBatch():" + e.toString());
            return BSTNextBatchState.ErrorUnknown;
        }
    }

    /**
     * Blocks until either the receive buffer has seen no activity for 50 ms or it reports an empty
     * missing-interval list, meaning the batch is complete. Returns true in both cases, so the
     * caller always goes on to GetMissingSNs unless an exception occurs.
     */
    private boolean StateConnectedReceivingSNs() {
        // wait until no SN has arrived for 50 ms or nothing is missing anymore
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedReceivingSNs(): Enter");
            m_receiveBuffer.resetActivityTime();
            // The activity time is reset on entry so the 50 ms window starts now; a null interval
            // list does not end the wait early, only the quiet period does.
            while (getTime() - m_receiveBuffer.getLastActivityTime() < 50) {
                ArrayList<BSTInterval> missingSnIntervals = m_receiveBuffer.getMissingIntervals();
                if (missingSnIntervals != null) {
                    int missingSNCount = missingSnIntervals.size();
                    if (missingSNCount == 0) {
                        break;
                    }
                }
                Thread.sleep(10);
            }
            Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedReceivingSNs(): Exit");
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedReceivingSNs():" + e.toString());
            return false;
        }
    }

    /**
     * Sends CMD_GET listing the still-missing SN intervals and returns whether the write
     * succeeded. false means nothing is missing, the write failed or an exception occurred; the
     * caller treats all three the same and starts a new batch.
     */
    private boolean StateConnectedGetMissingSNs() {
        try {
            ArrayList<BSTInterval> missingSnIntervals = m_receiveBuffer.getMissingIntervals();
            // If nothing is missing, the end of batch was already received and everything arrived;
            // the next batch is handled in the next call to StateConnectedNextBatch()
            if (missingSnIntervals == null || missingSnIntervals.size() == 0) {
                Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedGetMissingSNs(): End of batch. No missing");
                return false;
            } else {
                // Build and send GET command
                byte[] data = new byte[BSTProtocol.SND_PAYLOAD_SIZE];
                int si = 0;
                // Each interval takes two bytes (low byte of start, low byte of end), and as many
                // are packed as fit in half the payload. For intervals [2,4] and [7,7] the payload
                // begins 2,4,7,7 and the rest is filled by the lines below.
                for (si = 0; si < data.length / 2 && si < missingSnIntervals.size(); si++) {
                    BSTInterval interval = missingSnIntervals.get(si);
                    data[si * 2] = (byte) (interval.start & 0xFF);
                    data[si * 2 + 1] = (byte) (interval.end & 0xFF);
                    Tracer.getInstance().addLog(TraceType.DEBUG, TAG + ".StateConnectedGetMissingSNs(): [" + interval.start + ":" + interval.end +
                            "]");
                }
                // Appends the same (255, 0) end marker that onNotificationReceived() expects in
                // DSS_GET requests; bytes after it stay zero because new Java arrays are
                // zero-filled.
                if (si < BSTProtocol.MAX_GET_MISSING_SN) {
                    data[si * 2] = (byte) (255  & 0xFF);
                    data[si * 2 + 1] = 0;
                }

                // send command
                return sendCommand(BSTCommandType.CMD_GET, data);
            }
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedGetMissingSNs():" + e.toString());
            return false;
        }
    }

    /**
     * Writes one SN packet to the send characteristic and blocks until a write callback arrives or
     * SEND_TIMEOUT polls pass; a timeout or a failed write is only logged, and the caller moves on
     * to the next SN.
     */
    private void sendSNData(BSTSnData snData, boolean lastOfList) {
        try {
            byte[] rawBuffer = snData.getRawBuffer(lastOfList, m_alternateFlag);
            String sn = "SN " + snData.getId() + "====>";
            sn += Converter.bytesToByteString(rawBuffer);
            Tracer.getInstance().addLog(TraceType.DEBUG, sn);
            int writeRetry = 0;
            m_writeCharacteristicDone = false;
            m_sndChar.getBleCharacteristic().setValue(rawBuffer);
            // Flipped after the buffer is built, so the next SN packet carries the opposite flag
            // value.
            m_alternateFlag = !m_alternateFlag;
            // The write is issued while holding the lock shared through
            // AbstractCharacteristicHelper.StaticBusyLocker; a missing permission inside is only
            // logged and the write is still attempted.
            synchronized (AbstractCharacteristicHelper.StaticBusyLocker) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".sendSNData():Missing permission!");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    Tracer.getInstance().addLog(TraceType.ERROR, "MainActivity.sendSNData():Missing permission!");
                }
                if(m_bluetoothGatt.writeCharacteristic(m_sndChar.getBleCharacteristic()) == false) {
                    Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.sendSNData(): Can't write characteristic.");
                }
            }
            // wait for the write callback
            while (m_writeCharacteristicDone == false && writeRetry < SEND_TIMEOUT) {
                Thread.sleep(DELAY_WAIT_SEND_SN);
                writeRetry++;
            }

        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".sendSNData():" + e.toString());
        }
    }

    /**
     * Writes the current send batch. For the first batch only its last SN is written, so the
     * remaining SNs of that batch go out through the missing-SN path once the peer asks for them
     * with DSS_GET; later batches are written in full, in index order.
     */
    private boolean StateConnectedSendSNs() {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.StateConnectedSendSNs(): Start sending SNs");

            BSTBatch currentBatch = m_sendBuffer.getCurrentBatch();

            int snDataCount = currentBatch.getSnDataCount();
            BSTSnData snData = null;

            // The state switches to SendMissingSNs before the write, so a DSS reply that arrives
            // while the write is still in flight is already accepted.
            if (m_sendBuffer.isFirstBatch(currentBatch)) {
                snData = currentBatch.getSnData(snDataCount - 1);
                if (snData != null) {
                    m_lMissingSendSNData.clear();
                    m_sendState = BSTSendState.SendMissingSNs;
                    m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                    sendSNData(snData, false);
                }
            } else {
                for (int i = 0; i < snDataCount; i++) {
                    snData = currentBatch.getSnData(i);
                    if (snData == null) continue;
                    boolean lastOfList = (i == (snDataCount - 1));
                    // Switching to SendMissingSNs just before the final SN lets the DSS_NEXT or
                    // DSS_GET that this SN triggers pass the state check in
                    // onNotificationReceived(); switching earlier would let a request reach the
                    // missing-SN path in the middle of the batch.
                    if (lastOfList) {
                        m_lMissingSendSNData.clear();
                        m_sendState = BSTSendState.SendMissingSNs;
                        m_lastSendStateChanged = Calendar.getInstance().getTimeInMillis();
                    }
                    sendSNData(snData, false);
                }
            }
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.StateConnectedSendSNs(): Sending SNs done");
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedSendSNs():" + e.toString());
            return false;
        }
    }

    /**
     * Drains the peer's missing-interval list from the front, writing each SN in every inclusive
     * interval of the current batch. Only the final SN of the final interval is flagged as last;
     * for [3,5] and [9,9] SNs 3, 4 and 5 go out unflagged and 9 flagged.
     */
    private boolean StateConnectedSendMissingSNs() {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.StateConnectedSendMissingSNs(): Start sending SNs");

            BSTBatch currentBatch = m_sendBuffer.getCurrentBatch();

            BSTSnData snData = null;

            while (m_lMissingSendSNData.size() > 0) {
                BSTInterval missinginterval = m_lMissingSendSNData.get(0);
                // Whether this is the final interval is checked when each interval starts, against
                // the list as it stands at that moment.
                boolean lastOfList = m_lMissingSendSNData.size() - 1 == 0;
                for (int i = missinginterval.start; i <= missinginterval.end; i++) {
                    snData = currentBatch.getSnData(i);
                    if (snData == null) continue;
                    boolean lastElement = i == missinginterval.end;
                    sendSNData(snData, lastOfList && lastElement);
                }
                m_lMissingSendSNData.remove(missinginterval);
            }

            m_lMissingSendSNData.clear();

            Tracer.getInstance().addLog(TraceType.DEBUG, "ByteSequenceTransfert.StateConnectedSendMissingSNs(): Sending SNs done");
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateConnectedSendMissingSNs():" + e.toString());
            return false;
        }
    }

    /**
     * Disables notifications on the four characteristics with up to NUM_RETRIES attempts, 100 ms
     * apart, then moves to Disconnected even if disabling failed. Returns whether the last attempt
     * succeeded.
     */
    private boolean StateDisconnecting() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateDisconnecting():Missing permission!");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                    m_bleInterface.GetParentContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                Tracer.getInstance().addLog(TraceType.ERROR, "MainActivity.StateDisconnecting():Missing permission!");
                // This early return leaves the state at Disconnecting, so MainThread calls this
                // method again on its next pass; a missing permission on newer API levels is only
                // logged.
                return false;
            }

            // Unregister notifications
            int retry = 0;
            boolean result = false;
            while (retry < NUM_RETRIES && !result) {
                result = m_bluetoothGatt.setCharacteristicNotification(m_cmdChar.getBleCharacteristic(), false);
                result &= m_bluetoothGatt.setCharacteristicNotification(m_rspChar.getBleCharacteristic(), false);
                result &= m_bluetoothGatt.setCharacteristicNotification(m_rcvChar.getBleCharacteristic(), false);
                result &= m_bluetoothGatt.setCharacteristicNotification(m_sndChar.getBleCharacteristic(), false);
                retry++;
                Thread.sleep(100);
            }
            if (!result) {
                Tracer.getInstance().addLog(TraceType.ERROR, "ByteSequenceTransfert.StateDisconnecting(): could not unregister notifications");
            }
            // Entering Disconnected notifies the listener, and the next pass stops the loop.
            setStatus(BSTState.Disconnected);
            return result;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateDisconnecting():" + e.toString());
            return false;
        }
    }

    /**
     * Clearing the flag ends MainThread after the current pass and lets a later connect() start a
     * new thread.
     */
    private boolean StateDisconnected() {
        try {
            m_running = false;
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateDisconnected():" + e.toString());
            return false;
        }
    }

    /**
     * Notifies the listener of the error, abandons any receive in progress and starts teardown
     * through Disconnecting; the send sub-state is left as it is.
     */
    private boolean StateError() {
        try {
            if (m_listener != null) {
                Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateError(): Status error");
                BSTResponse response = new BSTResponse(BSTResponseType.Error, true, 1, m_version, null, 0);
                m_listener.handleBSTResponse(response);
            }
            cancelReceive();
            setStatus(BSTState.Disconnecting);
            return true;
        } catch (Exception e) {
            Tracer.getInstance().addLog(TraceType.ERROR, TAG + ".StateError():" + e.toString());
            return false;
        }
    }
}
