package com.lanravan.vpn.stubs;

import com.lanravan.vpn.LanraVanVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Stand-in for the phone that starts the VPN: runs LanraVanVpnService under Robolectric as Android
 * would, with the Tor stand-in (stubs/tor/libtor.so) in the app's nativeLibraryDir, as the installer
 * puts a packaged libtor.so there. Log output goes to stdout. The service runs for vpn.seconds
 * seconds (system property, default 60), then is destroyed as when the VPN is switched off.
 * Run as `mvn -q test -Dtest=VpnLauncher -Dtun.port=7000 -Dvpn.seconds=60`.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnLauncher {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/tor").getAbsolutePath();

        ServiceController<LanraVanVpnService> service =
                Robolectric.buildService(LanraVanVpnService.class).create().startCommand(0, 1);
        Thread.sleep(Long.getLong("vpn.seconds", 60) * 1000);
        service.destroy();

        System.out.println("totalTxBytes=" + LanraVanVpnService.totalTxBytes.get()
                + " totalRxBytes=" + LanraVanVpnService.totalRxBytes.get());
    }
}
