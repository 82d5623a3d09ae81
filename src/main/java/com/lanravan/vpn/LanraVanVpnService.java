package com.lanravan.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The VPN service: starts Tor as a child process, and once Tor has bootstrapped, establishes the
 * TUN interface and hands every packet on it to VpnEngine, which carries TCP through Tor's SOCKS5
 * port and DNS to Tor's DNSPort.
 */
public class LanraVanVpnService extends VpnService {
    private static final String TAG = "LanraVanVpnService";

    /** The interface's own address, and the DNS server inside the VPN (VpnEngine answers UDP 53 for any address). */
    private static final String VPN_ADDRESS = "10.10.0.1";
    private static final String VPN_DNS = "10.10.0.2";

    /** Bytes of the packets read from the TUN, and payload bytes carried back to the apps; VpnEngine adds to both. */
    public static final AtomicLong totalTxBytes = new AtomicLong();
    public static final AtomicLong totalRxBytes = new AtomicLong();

    private TorManager torManager;
    // Set on the Tor log thread when Tor is ready, read by onDestroy.
    private volatile ParcelFileDescriptor tunFd;
    private volatile VpnEngine engine;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tor is started once per run; a repeated start command leaves the running one alone.
        if (torManager == null) {
            torManager = new TorManager(this);
            torManager.setCallback(new TorManager.TorCallback() {
                @Override
                public void onBootstrapProgress(int percent) {
                    Log.i(TAG, "Tor bootstrap: " + percent + "%");
                }

                @Override
                public void onTorReady() {
                    startVpn();
                }

                @Override
                public void onTorFailed(String error) {
                    Log.w(TAG, "Tor failed: " + error);
                    // stopSelf leads to onDestroy, which stops Tor and closes whatever was already
                    // set up.
                    stopSelf();
                }
            });
            torManager.startTor();
        }
        // START_STICKY lets Android restart the service with a null intent, which is never read
        // here.
        return START_STICKY;
    }

    /**
     * Establish the TUN interface and start the packet engine on its own thread. The app's own
     * package is left out of the VPN, so that the Tor child's traffic doesn't loop back into the TUN.
     */
    private void startVpn() {
        Builder builder = new Builder()
                .setSession("LanraVan")
                .addAddress(VPN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(VPN_DNS);
        try {
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot exclude own package: " + e.getMessage());
        }

        tunFd = builder.establish();
        // establish() gives null when the VPN has not been prepared (the user's consent).
        if (tunFd == null) {
            Log.w(TAG, "VPN not prepared, stopping");
            stopSelf();
            return;
        }
        Log.i(TAG, "TUN established");

        engine = new VpnEngine(this,
                new FileInputStream(tunFd.getFileDescriptor()),
                new FileOutputStream(tunFd.getFileDescriptor()));
        // Packets are handled off the thread that called startVpn. As a daemon thread, it does not
        // hold the JVM open at exit.
        Thread worker = new Thread(engine::runLoop, "VpnEngine");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void onDestroy() {
        // Each step is skipped when the service stopped before that part was set up, e.g. when Tor
        // failed or the VPN was not prepared.
        if (engine != null) engine.stop();
        if (torManager != null) torManager.stopTor();
        if (tunFd != null) {
            try { tunFd.close(); } catch (IOException ignored) {}
        }
        Log.i(TAG, "VPN stopped");
        super.onDestroy();
    }
}
