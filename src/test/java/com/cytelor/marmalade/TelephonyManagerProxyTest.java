/*
 * Sets the TelephonyManager shadow of a launched Main and checks that TelephonyManagerProxy
 * returns those three values unchanged.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.obrivel.obrivel.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerProxyTest {

    @Test
    public void givesTheDevicesSubscriberIdNumberAndDeviceId() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowTelephonyManager device = shadowOf(main.getSystemService(TelephonyManager.class));
        device.setSubscriberId("310150123456789");
        device.setLine1Number("+15555550100");
        device.setDeviceId("358240051111110");

        // m_Activity was set to main by setup() above, so the proxy reads the same shadowed
        // manager whose values were just set.
        TelephonyManagerProxy proxy = new TelephonyManagerProxy(LoaderActivity.m_Activity);
        assertEquals("310150123456789", proxy.getSubscriberId());
        assertEquals("+15555550100", proxy.getLine1Number());
        assertEquals("358240051111110", proxy.getDeviceId());
    }
}
