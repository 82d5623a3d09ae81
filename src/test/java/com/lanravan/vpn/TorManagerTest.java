/*
 * Tests TorManager with the Tor in stubs/tor as its binary: the callback puts each event as a
 * string on a queue, which the test thread reads with timeouts. One test starts Tor, checks the
 * torrc it writes, stops it, starts it again and kills the child to see the failure event; the
 * other checks the failures when no binary is found and when the SOCKS port is already taken.
 * awaitSocksPortFree is also used by LanraVanVpnServiceTest to see that Tor has ended.
 */
package com.lanravan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** TorManager with the Tor stand-in in stubs/tor as the app's libtor.so. */
@RunWith(RobolectricTestRunner.class)
public class TorManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from TorManager's threads through the callback and read by the test thread, hence a
     * thread-safe queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private TorManager torManager(String nativeLibraryDir) {
        // Set before TorManager is constructed.
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        TorManager tor = new TorManager(app);
        tor.setCallback(new TorManager.TorCallback() {
            @Override public void onBootstrapProgress(int percent) { events.add(percent + "%"); }
            @Override public void onTorReady() { events.add("ready"); }
            @Override public void onTorFailed(String error) { events.add("failed: " + error); }
        });
        return tor;
    }

    /** The events up to and including the first that starts with last. */
    private String eventsUntil(String last) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        String event;
        // Waits up to 20 s for each event; on a timeout it returns what was seen so far, so the
        // failing assertion shows those events.
        while ((event = events.poll(20, TimeUnit.SECONDS)) != null) {
            seen.append(seen.length() > 0 ? ", " : "").append(event);
            if (event.startsWith(last)) break;
        }
        return seen.toString();
    }

    /** Waits up to 10 s for Tor's SOCKS port to be free again, and tells whether it is. */
    static boolean awaitSocksPortFree() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Binding succeeds only once nothing listens on the port; try-with-resources frees it
            // again at once.
            try (ServerSocket ignored = new ServerSocket(TorManager.TOR_SOCKS_PORT, 1, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (IOException taken) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    @Test
    public void startBootstrapStopAndStartAgain() throws Exception {
        TorManager tor = torManager(new File("stubs/tor").getAbsolutePath());
        tor.startTor();
        // The Tor in stubs/tor reports 0% and then 100%, with no steps between.
        assertEquals("0%, 100%, ready", eventsUntil("ready"));
        assertTrue(tor.isReady());
        assertEquals(100, tor.getBootstrapPercent());

        File torDir = new File(app.getFilesDir(), "tor");
        List<String> torrc = Files.readAllLines(new File(torDir, "torrc").toPath());
        assertTrue(torrc.contains("SocksPort 127.0.0.1:9150"));
        assertTrue(torrc.contains("DNSPort 127.0.0.1:5400"));
        assertTrue(torrc.contains("DataDirectory " + new File(torDir, "data").getAbsolutePath()));
        assertTrue(torrc.contains("GeoIPFile " + new File(torDir, "geoip").getAbsolutePath()));
        assertTrue(torrc.contains("GeoIPv6File " + new File(torDir, "geoip6").getAbsolutePath()));
        assertTrue(torrc.contains("Log notice stdout"));
        assertTrue(new File(torDir, "geoip6").length() > 0);

        tor.stopTor();
        assertFalse(tor.isReady());
        assertEquals(0, tor.getBootstrapPercent());
        assertTrue("Tor ends", awaitSocksPortFree());
        // A deliberate stop gives no callback at all, unlike the kill below, which gives "failed:
        // Tor exited".
        assertEquals("", String.join(", ", events));

        tor.startTor();
        assertEquals("0%, 100%, ready", eventsUntil("ready"));
        // Tor exiting on its own is a failure, and Tor is no longer ready.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        assertEquals("failed: Tor exited", eventsUntil("failed"));
        assertFalse(tor.isReady());
        tor.stopTor();
        assertTrue("Tor ends", awaitSocksPortFree());
    }

    @Test
    public void failsWithoutBinaryOrWhenSocksPortIsTaken() throws Exception {
        File emptyDir = Files.createTempDirectory("nolib").toFile();
        TorManager tor = torManager(emptyDir.getAbsolutePath());
        tor.startTor();
        // poll() does not wait, so the failure is reported inside startTor itself, before any file
        // is written.
        assertEquals("failed: Tor binary not found", events.poll());
        assertTrue(events.isEmpty());
        assertFalse("no torrc, no process", new File(app.getFilesDir(), "tor/torrc").exists());

        // Holding the SOCKS port makes the Tor child fail to bind, and its message reaches the
        // events before the failure.
        try (ServerSocket taken = new ServerSocket(TorManager.TOR_SOCKS_PORT, 1, InetAddress.getLoopbackAddress())) {
            tor = torManager(new File("stubs/tor").getAbsolutePath());
            tor.startTor();
            String seen = eventsUntil("failed");
            assertTrue(seen, seen.contains("Could not bind to 127.0.0.1:9150"));
            assertFalse(tor.isReady());
            tor.stopTor();
        }
    }
}
