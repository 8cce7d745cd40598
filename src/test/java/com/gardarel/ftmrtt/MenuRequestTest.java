/*
 * Runs the hall site with the phone at (15, 3) and checks how two menu items reshape the ranging
 * request that the service publishes in FTMRTT_Service.rangingRequest. Ignoring 5 GHz leaves only
 * the 2412 MHz peers. The two-sided item clears 802.11mc on every peer and sets Bayesian's active
 * spread and offset to their "1" values.
 */
package com.gardarel.ftmrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.wifi.rtt.ResponderConfig;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuRequestTest {

    @Test
    public void ignoring5GHzAndOneSidedChangeTheRequestAndTheModel() throws Exception {
        StartApp.install(new File("examples/hall"), new double[] {15, 3});
        StartApp.grantAndSwitchOn();
        MainActivity activity = StartApp.launch();
        StartApp.runFor(1, false);
        // The first second of running must already give a request covering all four access points
        // of the site; that is the baseline the taps are measured against.
        assertEquals(4, FTMRTT_Service.rangingRequest.getRttResponders().size());

        StartApp.tap(activity, "menuIgnore5");
        // The extra half second over the first wait lets the service build a fresh request after
        // the tap, since the static field only shows the latest one.
        StartApp.runFor(1.5, false);
        List<ResponderConfig> peers = FTMRTT_Service.rangingRequest.getRttResponders();
        assertEquals(2, peers.size());
        for (ResponderConfig peer : peers) assertEquals(2412, peer.getFrequencyMhz());

        StartApp.tap(activity, "menuTwoSided");
        StartApp.runFor(1.5, false);
        // Zero tolerance, so the active stdevmax and squirrelOffset must equal stdevmax1 and
        // squirrelOffset1 exactly.
        assertEquals(Bayesian.stdevmax1, Bayesian.stdevmax, 0.);
        assertEquals(Bayesian.squirrelOffset1, Bayesian.squirrelOffset, 0.);
        for (ResponderConfig peer : FTMRTT_Service.rangingRequest.getRttResponders()) assertFalse(peer.is80211mcSupported());
    }
}
