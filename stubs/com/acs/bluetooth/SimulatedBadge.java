/*
 * Part of the stand-in of the ACS Bluetooth reader SDK (com.acs.bluetooth): the badge lying on the
 * simulated reader, a MIFARE Classic 1K held in memory (UID, 64 blocks of 16 bytes, a key B per
 * sector). Whoever plays the user (a test, the start example) puts it in onReader.
 */
package com.acs.bluetooth;

import java.util.Arrays;

public class SimulatedBadge {

    public static volatile SimulatedBadge onReader;

    private final byte[][] blocks = new byte[64][16];
    private final byte[][] keysB = new byte[16][];

    /** uid: 4 bytes in hex; keyB: 6 bytes in hex, the same for every sector */
    public SimulatedBadge(String uid, String keyB) {
        byte[] id = hex(uid);
        System.arraycopy(id, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (id[0] ^ id[1] ^ id[2] ^ id[3]);
        for (int sector = 0; sector < 16; sector++) {
            keysB[sector] = hex(keyB);
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, 0, 6, (byte) 0xFF);
            System.arraycopy(new byte[] {(byte) 0x78, 0x77, (byte) 0x88, 0x69}, 0, trailer, 6, 4);
            System.arraycopy(keysB[sector], 0, trailer, 10, 6);
        }
    }

    boolean acceptsKeyB(int sector, byte[] key) {
        return sector < 16 && Arrays.equals(keysB[sector], key);
    }

    byte[] read(int block) {
        return blocks[block].clone();
    }

    /** Block 0 (manufacturer) and the sector trailers are not written. */
    boolean write(int block, byte[] data) {
        if (block == 0 || block % 4 == 3 || block >= 64) return false;
        blocks[block] = data.clone();
        return true;
    }

    public void write(int block, String data) {
        write(block, hex(data));
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
