/*
 * Pins down two helpers without Android. CodeUtils.isSimpleCode decides when a usage code is
 * refused as too simple. QrParser.parse splits a device QR URL's query into params.
 */
package com.sollator.zqxy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the usage-code screens and the device scanner rest on. */
public class CodeRulesTest {

    @Test
    public void usageCodeTooSimpleOnlyWhenRepeatedOrAStraightRun() {
        // A code is too simple when all digits are equal or they rise or fall by one at each step.
        // A run broken at the last digit (12346), a step of two (13579) and one differing digit
        // (11112) all pass.
        assertTrue(CodeUtils.isSimpleCode("11111"));
        assertTrue(CodeUtils.isSimpleCode("34567"));
        assertTrue(CodeUtils.isSimpleCode("98765"));
        assertFalse(CodeUtils.isSimpleCode("12346"));
        assertFalse(CodeUtils.isSimpleCode("13579"));
        assertFalse(CodeUtils.isSimpleCode("11112"));
    }

    @Test
    public void deviceQrUrlGivesTypeAndDecodedDev() {
        // A repeated key keeps its first value (MAC, not SN), %3A is decoded to a colon, and the
        // #top fragment is left out of the last value.
        QrParser.ParsedQr qr = QrParser.parse("https://host/q?type=MAC&dev=AA%3ABB%3ACC%3ADD%3AEE%3AFF&type=SN#top");
        assertEquals("MAC", qr.params.get("type"));
        assertEquals("AA:BB:CC:DD:EE:FF", qr.params.get("dev"));
        // Text that is not a URL yields an empty map, not an error.
        assertTrue(QrParser.parse("SOLLATOR-Water,4,AABBCCDDEEFF").params.isEmpty());
        // A key with no = maps to the empty string.
        assertEquals("", QrParser.parse("http://h/p?dev&type=C").params.get("dev"));
    }
}
