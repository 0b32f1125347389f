/*
 * Runs Helper.coolFormat over pairs of input and expected text; the input is the assertion
 * message, so a failing case names itself.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Helper.coolFormat, which Home uses for the balances. */
public class CoolFormatTest {

    @Test
    public void plainBelow1000ThenSuffixesWithOneDecimalBelow10() {
        // Values are truncated, not rounded: 1599 gives 1.5k and 999.9 gives 999.
        String[][] cases = {{"0", "0"}, {"999.9", "999"}, {"1000", "1k"}, {"1500", "1.5k"}, {"1599", "1.5k"},
                {"9999", "9.9k"}, {"12345", "12k"}, {"999999", "999k"}, {"1000000", "1m"}, {"2500000", "2.5m"},
                {"30000000", "30m"}, {"1000000000", "1b"}, {"7100000000", "7.1b"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], Helper.coolFormat(Double.parseDouble(c[0]), 0));
        }
    }
}
