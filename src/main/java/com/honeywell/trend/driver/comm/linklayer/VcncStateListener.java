/*
 * A listener interface that reports a vCNC's connection state changes together with the vCNC that
 * changed. Each state carries a fixed integer code: setup steps rise from 0 to 600, and the
 * disconnection causes use 1001 to 1004.
 */
package com.honeywell.trend.driver.comm.linklayer;

/***
 * Allows classes to be notified of a vCNC's state
 */
public interface VcncStateListener {
    /**
     * Called when the vCNC's state changes.
     */
    void onVCncStateChange(ConnectionState state, IVCncInterface cnc);

    /**
     * Original states of the vCnc when being set up
     * In each process the current state that the vcnc is at is emitted as a int code to 
     * state change notifiers
     */
    public enum ConnectionState {
        /**
         * Codes rise through the setup sequence from opening to CONNECTED; the gaps leave room
         * between steps, and every disconnection code is above 1000.
         */
        OPENING_CONNECTION(0),
        OPENING_CONNECTION_TIMEOUT_PENDING(1),
        SECURING_CONNECTION(100),
        READING_CNC_DETAILS(200),
        READING_CNC_ADDRESS(300),
        READING_CNC_LAN(400),
        READ_CNC_NET_ADDR(450),
        READING_CNC_LAN_TYPE(500),
        CONNECTED(600),
        DISCONNECTION_CONNECTION_ISSUE(1001),
        DISCONNECTION_SECURITY_REJECTED(1002),
        DISCONNECTION_COMMS_FAILURE(1003),
        DISCONNECTION_NORMAL(1004);

        /**
         * The machine-readable code
         */
        private final int ordinal;

        ConnectionState(int ordinal) {
            this.ordinal = ordinal;
        }

        /**
         * Get the machine-readable code.
         *
         * @return the code.
         */
        public int getOrdinal() {
            // Returns the assigned code, not Enum.ordinal(): CONNECTED gives 600, whereas its
            // declaration position is 8.
            return this.ordinal;
        }
    }
}
