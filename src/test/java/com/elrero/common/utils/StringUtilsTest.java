/*
 * Pins two StringUtils edge cases: quote stripping needs both enclosing quotes, and tag
 * replacement inserts its text literally.
 */
package com.elrero.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The string rules: SSID quote trimming and the tag replacement. */
public class StringUtilsTest {

    @Test
    public void ssidsMatchOnlyWithoutTheirFullQuotes() {
        assertTrue(StringUtils.compareSSIDs("\"office\"", "office"));
        // A lone quote is not a quoted pair, so it is kept and matches only itself.
        assertTrue(StringUtils.compareSSIDs("\"", "\""));
        assertFalse(StringUtils.compareSSIDs("\"", ""));
    }

    @Test
    public void tagContentIsReplacedWithTheTextAsGiven() {
        // Dollar and backslash, special in Java regex replacements, come out unchanged.
        assertEquals("<price>$5 \\ each</price>", StringUtils.xmlSearchReplace("<price>4</price>", "price", "$5 \\ each"));
    }
}
