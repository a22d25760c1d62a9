/*
 * Checks NetworkStatus against the three network flags set through the base class helper, which
 * the assertion messages read as Wi-Fi switched on, Wi-Fi connected and mobile data up.
 */
package de.rensarex.datarush.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.rensarex.datarush.RobolectricBase;

/** The device states the check screen, the usage screen and WifiTask decide on. */
public class NetworkStatusTest extends RobolectricBase {

    @Test
    public void connectedOnlyWithWifiOffAndMobileDataUp() {
        NetworkStatus status = NetworkStatus.getInstance(app);

        network(false, false, true);
        assertTrue(status.isMobileDataEnabled());
        assertTrue(status.isConnected());

        network(true, false, true);
        assertFalse("Wi-Fi switched on, though not connected", status.isConnected());

        network(false, false, false);
        assertFalse(status.isMobileDataEnabled());
        assertFalse(status.isConnected());
    }

    @Test
    public void disconnectedOnceNoWifiConnectionIsLeft() {
        NetworkStatus status = NetworkStatus.getInstance(app);

        // Wi-Fi off but still connected does not yet count as disconnected; isDisconnected turns
        // true only once the connection flag also drops.
        network(false, true, true);
        assertFalse("switched off, the connection not yet gone", status.isDisconnected());

        network(false, false, true);
        assertTrue(status.isDisconnected());
    }
}
