/*
 * Checks the lock's frame helpers in sub_ble against fixed values: byte-sum CRCs, hex text to
 * bytes and back, PIN digits as code bytes, and four-digit random codes.
 */
package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The frame rules that the lock checks: hex text, byte-sum CRC, PIN code bytes. */
public class SubBleTest {

    @Test
    public void crc_is_the_byte_sum_mod_256_in_upper_case_hex() {
        // 41+05+04 makes 0x4A; FFFF sums to 510, which mod 256 is FE; lower-case "0a05" gives 15,
        // printed zero-padded as 0F.
        assertEquals("4A", sub_ble.crc("410500000000" + "04"));
        assertEquals("FE", sub_ble.crc("FFFF"));
        assertEquals("0F", sub_ble.crc("0a05"));
    }

    @Test
    public void hex_text_and_bytes_convert_both_ways() {
        assertArrayEquals(new byte[]{0x41, 0x05, 0x4A, 0x7D}, sub_ble.string2HexBytes("41054a7d"));
        assertEquals("62070D00FF", sub_ble.bytes2HexString(new byte[]{0x62, 0x07, 0x0D, 0x00, (byte) 0xFF}));
    }

    @Test
    public void pin_codes_are_one_byte_a_digit_padded_with_ff() {
        // Each digit becomes one byte and the six-byte code is padded with FF; check_serpwd reads
        // it back, stops at FF and keeps zero digits.
        assertEquals("01020304FFFF", sub_ble.changePWD("1234"));
        assertEquals("090807060504", sub_ble.changePWD("987654"));
        assertEquals("11", sub_ble.check_serpwd(new byte[]{1, 1, (byte) 0xFF, (byte) 0xFF}));
        assertEquals("1090", sub_ble.check_serpwd(new byte[]{1, 0, 9, 0}));
    }

    @Test
    public void random4_is_four_decimal_digits() {
        for (int i = 0; i < 50; i++) {
            assertTrue(sub_ble.random4().matches("[0-9]{4}"));
        }
    }
}
