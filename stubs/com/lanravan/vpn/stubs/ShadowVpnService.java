package com.lanravan.vpn.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramSocket;

/**
 * Stand-in for the phone's VPN device, beside ShadowVpnServiceBuilder: Robolectric's shadow protects
 * a Socket, but VpnService.protect(DatagramSocket) needs Android's own DatagramSocket and fails on the
 * JVM. No traffic of this machine goes through the TUN stand-in, so every socket is already outside
 * the VPN: protecting one succeeds and does nothing.
 */
@Implements(VpnService.class)
public class ShadowVpnService extends org.robolectric.shadows.ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
