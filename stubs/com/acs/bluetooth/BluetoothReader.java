/*
 * Stand-in for the ACS Bluetooth reader SDK (com.acs.bluetooth): a simulated ACR1255U-J1 reader.
 * It accepts its default master key, polls for the badge that lies on it (SimulatedBadge.onReader,
 * put there by whoever plays the user), and answers the escape commands and PC/SC APDUs that the
 * app sends (FF 82 load key, FF 86 authenticate, FF B0 read, FF D6 write) as the reader would.
 * Every answer goes to the listeners at once, on the caller's thread.
 */
package com.acs.bluetooth;

import java.util.Arrays;

public class BluetoothReader {

    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_CARD_OPERATION = 5;
    public static final int ERROR_AUTHENTICATION_FAILED = 8;
    public static final int CARD_STATUS_ABSENT = 1;
    public static final int CARD_STATUS_PRESENT = 2;
    public static final int CARD_STATUS_POWERED = 3;

    public interface OnEnableNotificationCompleteListener {
        void onEnableNotificationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnAuthenticationCompleteListener {
        void onAuthenticationComplete(BluetoothReader reader, int errorCode);
    }

    public interface OnCardStatusChangeListener {
        void onCardStatusChange(BluetoothReader reader, int cardStatus);
    }

    public interface OnAtrAvailableListener {
        void onAtrAvailable(BluetoothReader reader, byte[] atr, int errorCode);
    }

    public interface OnResponseApduAvailableListener {
        void onResponseApduAvailable(BluetoothReader reader, byte[] apdu, int errorCode);
    }

    private static final byte[] MASTER_KEY = "ACR1255U-J1 Auth".getBytes();
    private static final byte[] POLLING_START = {(byte) 0xE0, 0, 0, 0x40, 1};
    private static final byte[] POLLING_STOP = {(byte) 0xE0, 0, 0, 0x40, 0};
    /** PC/SC ATR of a MIFARE Classic 1K */
    private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0, 0, 0x03, 0x06, 0x03, 0, 0x01, 0, 0, 0, 0, 0x6A};
    private static final byte[] OK = {(byte) 0x90, 0};
    private static final byte[] FAILED = {0x63, 0};

    private OnEnableNotificationCompleteListener onEnableNotificationComplete;
    private OnAuthenticationCompleteListener onAuthenticationComplete;
    private OnCardStatusChangeListener onCardStatusChange;
    private OnAtrAvailableListener onAtrAvailable;
    private OnResponseApduAvailableListener onResponseApduAvailable;

    private boolean authenticated;
    private final byte[][] keys = new byte[2][];
    private int authenticatedSector = -1;

    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener l) { onEnableNotificationComplete = l; }
    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener l) { onAuthenticationComplete = l; }
    public void setOnCardStatusChangeListener(OnCardStatusChangeListener l) { onCardStatusChange = l; }
    public void setOnAtrAvailableListener(OnAtrAvailableListener l) { onAtrAvailable = l; }
    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener l) { onResponseApduAvailable = l; }

    public boolean enableNotification(boolean enable) {
        if (onEnableNotificationComplete != null) onEnableNotificationComplete.onEnableNotificationComplete(this, ERROR_SUCCESS);
        return true;
    }

    public boolean authenticate(byte[] masterKey) {
        authenticated = Arrays.equals(masterKey, MASTER_KEY);
        if (onAuthenticationComplete != null)
            onAuthenticationComplete.onAuthenticationComplete(this, authenticated ? ERROR_SUCCESS : ERROR_AUTHENTICATION_FAILED);
        return true;
    }

    public boolean transmitEscapeCommand(byte[] command) {
        if (!authenticated) return false;
        if (Arrays.equals(command, POLLING_START)) {
            // The card is reported present only if a badge already lies on the reader when polling
            // starts, and no later arrival or removal is ever reported, whereas the real reader
            // notifies card status changes while polling.
            if (SimulatedBadge.onReader != null && onCardStatusChange != null) onCardStatusChange.onCardStatusChange(this, CARD_STATUS_PRESENT);
            return true;
        }
        return Arrays.equals(command, POLLING_STOP);
    }

    public boolean powerOnCard() {
        if (!authenticated || onAtrAvailable == null) return false;
        if (SimulatedBadge.onReader == null) onAtrAvailable.onAtrAvailable(this, null, ERROR_CARD_OPERATION);
        else onAtrAvailable.onAtrAvailable(this, ATR.clone(), ERROR_SUCCESS);
        return true;
    }

    public boolean transmitApdu(byte[] apdu) {
        if (!authenticated || apdu.length < 5) return false;
        if (onResponseApduAvailable != null) onResponseApduAvailable.onResponseApduAvailable(this, answer(apdu), ERROR_SUCCESS);
        return true;
    }

    /** CLA INS P1 P2 Lc/Le [data] -> response with its status word */
    private byte[] answer(byte[] apdu) {
        SimulatedBadge badge = SimulatedBadge.onReader;
        int ins = apdu[1] & 0xFF, p2 = apdu[3] & 0xFF, length = apdu[4] & 0xFF;
        if (badge == null || (apdu[0] & 0xFF) != 0xFF) return FAILED;
        switch (ins) {
            case 0x82: // load key: P2 = key slot, 6 bytes
                if (p2 >= keys.length || length != 6 || apdu.length != 11) return FAILED;
                keys[p2] = Arrays.copyOfRange(apdu, 5, 11);
                return OK;
            case 0x86: { // authenticate: 01 00 block keyType keySlot
                if (apdu.length != 10) return FAILED;
                int block = apdu[7] & 0xFF, slot = apdu[9] & 0xFF;
                boolean keyB = (apdu[8] & 0xFF) == 0x61;
                // Only key B (type 0x61) can succeed here, so any key A attempt fails whatever its
                // bytes, whereas a real MIFARE Classic card also authenticates with a matching key
                // A.
                authenticatedSector = keyB && slot < keys.length && badge.acceptsKeyB(block / 4, keys[slot]) ? block / 4 : -1;
                return authenticatedSector >= 0 ? OK : FAILED;
            }
            case 0xB0: { // read 16 bytes of block P2
                if (p2 / 4 != authenticatedSector || length != 16) return FAILED;
                byte[] response = Arrays.copyOf(badge.read(p2), 18);
                response[16] = OK[0];
                return response;
            }
            case 0xD6: // write 16 bytes to block P2
                if (p2 / 4 != authenticatedSector || length != 16 || apdu.length != 21) return FAILED;
                return badge.write(p2, Arrays.copyOfRange(apdu, 5, 21)) ? OK : FAILED;
            default:
                return new byte[] {0x6A, (byte) 0x81};
        }
    }
}
