package com.quasano.quasano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sharing: the chooser of an image share with the referral text, and the image that X serves. Chitra only. */
@RunWith(HostRunner.class)
public class ShareTest {

    @Test
    public void chooserSharesReferralTextAndTheImageXServes() throws Exception {
        Host host = Steps.home("9000000003", "pass3");
        host.activity.shareGame();
        // Robolectric records the intent the activity started, so the chooser can be read back
        // without any app handling it.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Referral Code to - *CHIT5003*"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quasano.quasano/win.jpeg", image.toString());
        // Both streams are closed by the try block, even when the byte comparison fails.
        try (InputStream served = host.activity.getContentResolver().openInputStream(image);
             InputStream asset = host.activity.getAssets().open("win.jpeg")) {
            assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
        }
    }

    @Test
    public void xFailsForAUriWithoutPath() {
        // Registers X for the authority without starting the app, so this test needs neither Host
        // nor a login.
        Robolectric.setupContentProvider(X.class, "com.quasano.quasano");
        assertThrows(FileNotFoundException.class, () -> RuntimeEnvironment.getApplication().getContentResolver()
                .openAssetFileDescriptor(Uri.parse("content://com.quasano.quasano"), "r"));
    }
}
