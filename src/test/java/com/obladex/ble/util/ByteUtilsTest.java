/*
 * Checks the ByteUtils conversions. Signed bytes, shorts and ints widen to their unsigned values.
 * Wider values narrow by keeping their low bits, and a negative input narrows to zero instead. Hex
 * formatting writes two upper-case digits per byte, with an optional separator, and gives null for
 * an empty or null array.
 */
package com.obladex.ble.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void unsignedConversionsWrapNegatives() {
        assertEquals(255, ByteUtils.unsignedByte((byte) -1));
        assertEquals(127, ByteUtils.unsignedByte((byte) 127));
        assertEquals(65535, ByteUtils.unsignedShort((short) -1));
        assertEquals(4294967295L, ByteUtils.unsignedInt(-1));
    }

    @Test
    public void narrowingKeepsLowBitsAndMapsNegativesToZero() {
        // 0x100000005 keeps its low 32 bits, 0x00000005, so 5. Likewise 0x1FF keeps 0xFF, which as
        // a byte is -1.
        assertEquals(5, ByteUtils.longToInt(0x100000005L));
        assertEquals(0, ByteUtils.longToInt(-7));
        assertEquals((byte) 0xFF, ByteUtils.toByte((short) 0x1FF));
        assertEquals(0, ByteUtils.toByte((short) -3));
        // 0x12345 keeps its low 16 bits, 0x2345.
        assertEquals((short) 0x2345, ByteUtils.intToShort(0x12345));
        assertEquals(0, ByteUtils.intToShort(-1));
    }

    @Test
    public void hexStringSeparatesBytesAndRefusesEmptyInput() {
        assertEquals("0AFF", ByteUtils.toHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0A:FF:01", ByteUtils.toHexStringWithFormat(new byte[]{0x0A, (byte) 0xFF, 1}, ":"));
        assertNull(ByteUtils.toHexString(new byte[0]));
        assertNull(ByteUtils.toHexString(null));
    }
}
