/*
 * Checks that local dialog 1 refuses a bet that is not a number. It taps Home's third button,
 * types a word and presses the positive button. After one frame it expects the invalid-amount
 * toast while the same dialog stays open.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Local dialog 1 takes only a number as the bet. Chitra only. */
@RunWith(HostRunner.class)
public class CoinAmountTest {

    @Test
    public void localBetThatIsNoNumberIsRefused() throws Exception {
        Host host = Steps.home("9000000003", "pass3");
        Steps.tapHome(host, 2);
        AlertDialog dialog = (AlertDialog) host.dialog();
        ((EditText) dialog.findViewById(R.id.betAmount)).setText("ten");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One frame lets the toast and dialog state settle.
        host.frame();
        assertEquals("Coin Amount Invalid", host.toast());
        assertTrue(dialog.isShowing());
        assertEquals("Select Game Mode", host.dialogTitle());
    }
}
