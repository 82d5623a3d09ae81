package com.lanravan.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's VPN device: a Robolectric shadow of VpnService.Builder. Robolectric has
 * no VPN device (its establish() gives null), and the String forms of addAddress, addRoute,
 * addDnsServer and addDisallowedApplication fail on the JVM. The members that LanraVanVpnService
 * calls keep their values, and establish() gives a descriptor over the TUN stand-in: a UDP socket on
 * 127.0.0.1 at the port in system property tun.port (default 7000), connected to 127.0.0.1 at
 * tun.port+1, one IP packet per datagram both ways. The apps' side is whatever sends raw IPv4
 * packets from 127.0.0.1:tun.port+1.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final String TAG = "VpnDevice";

    @RealObject private VpnService.Builder builder;

    private String session;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // Accepts any name, unlike Android, which throws NameNotFoundException for a package that
        // is not installed.
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // Ignores consent, unlike Android, which gives null when the VPN is not prepared; null
        // here only means the socket could not be set up.
        int port = Integer.getInteger("tun.port", 7000);
        try {
            DatagramChannel tun = DatagramChannel.open();
            tun.bind(new InetSocketAddress("127.0.0.1", port));
            tun.connect(new InetSocketAddress("127.0.0.1", port + 1));
            Field fdField = tun.getClass().getDeclaredField("fd");
            fdField.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) fdField.get(tun);
            Method shutdown = Class.forName("sun.nio.ch.Net").getDeclaredMethod("shutdown", FileDescriptor.class, int.class);
            shutdown.setAccessible(true);
            Log.i(TAG, "TUN " + session + ": addresses " + addresses + ", routes " + routes + ", DNS " + dnsServers
                    + ", disallowed " + disallowedApplications + "; packets on 127.0.0.1:" + port
                    + " <-> 127.0.0.1:" + (port + 1));
            // The descriptor holds the channel, so that it is not collected and closed while in use.
            return new ParcelFileDescriptor(fd) {
                @Override
                public void close() throws IOException {
                    // As when the phone's TUN goes away, a read blocked on it returns.
                    try {
                        shutdown.invoke(null, fd, 2);
                    } catch (ReflectiveOperationException e) {
                        throw new IOException(e);
                    }
                    tun.close();
                    super.close();      // the descriptor is already closed; this releases the rest
                }
            };
        } catch (IOException | ReflectiveOperationException e) {
            Log.w(TAG, "TUN not established: " + e);
            return null;
        }
    }
}
