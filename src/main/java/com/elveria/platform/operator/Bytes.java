package com.elveria.platform.operator;

import java.util.BitSet;

/**
 * Bit sets as bytes: bit i goes to byte i / 8, bit i % 8 (least significant first).
 */
public class Bytes {

    public static int getBitSetSize(int items) {
        return (items + 7) / 8;
    }

    public static byte[] fromBitSet(BitSet bits, int colCount) {
        byte[] bytes = new byte[getBitSetSize(colCount)];
        for (int i = bits.nextSetBit(0); i >= 0 && i < colCount; i = bits.nextSetBit(i + 1)) {
            bytes[i >> 3] |= (byte) (1 << (i & 7));
        }
        return bytes;
    }
}
