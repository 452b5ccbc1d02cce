/*
 * On a fresh install, the manifest's launcher opens MainActivity with the PermissionDialog consent
 * dialog already showing.
 */
package com.bravotix.benben;

import com.bravotix.benben.ui.main.MainActivity;
import com.bravotix.benben.ui.main.dialog.PermissionDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {
    @Test
    public void launcherOpensMainActivityWithTheConsentDialog() {
        assertTrue(launch() instanceof MainActivity);
        // The latest dialog Robolectric saw must be the consent dialog, and it must still be open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
