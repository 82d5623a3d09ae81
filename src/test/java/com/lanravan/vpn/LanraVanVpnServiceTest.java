package com.lanravan.vpn;

import static com.lanravan.vpn.AppSide.ACK;
import static com.lanravan.vpn.AppSide.FIN;
import static com.lanravan.vpn.AppSide.PSH;
import static com.lanravan.vpn.AppSide.RST;
import static com.lanravan.vpn.AppSide.SYN;
import static com.lanravan.vpn.AppSide.checksumsValid;
import static com.lanravan.vpn.AppSide.flags;
import static com.lanravan.vpn.AppSide.payload;
import static com.lanravan.vpn.AppSide.tcp;
import static com.lanravan.vpn.AppSide.u16;
import static com.lanravan.vpn.AppSide.u32;
import static com.lanravan.vpn.AppSide.udp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The service as Android starts it, with the Tor and TUN stand-ins; packets go in and out on the apps' side. */
@RunWith(RobolectricTestRunner.class)
public class LanraVanVpnServiceTest {
    private ServiceController<LanraVanVpnService> service;
    private AppSide app;
    private ServerSocket server;
    private int port;

    @Before
    public void startService() throws Exception {
        // This is set before the service is built, so TorManager finds Tor in stubs/tor; an empty
        // directory gives "Tor binary not found" instead.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/tor").getAbsolutePath();
        app = new AppSide();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Without this timeout, a connection that never comes would make accept hang the test
        // instead of failing it.
        server.setSoTimeout(5000);
        port = server.getLocalPort();
        service = Robolectric.buildService(LanraVanVpnService.class).create().startCommand(0, 1);
        // The TUN is established only after Tor reports ready on another thread, so startCommand
        // returns first; this polls the log for up to 20 s (200 × 100 ms).
        for (int i = 0; i < 200 && !logged("TUN established"); i++) Thread.sleep(100);
        assertTrue("TUN established", logged("TUN established"));
    }

    @After
    public void stopService() throws Exception {
        // Destroys the service before closing the sockets; when a test has already destroyed it,
        // this returns true at once.
        destroyService();
        app.close();
        server.close();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("LanraVanVpnService").stream().anyMatch(l -> l.msg.equals(message));
    }

    /** Destroys the service and tells whether Tor's SOCKS port has closed. */
    private boolean destroyService() throws InterruptedException {
        if (service == null) return true;
        service.destroy();
        service = null;
        // The Tor child ends after destroy returns, and the next test's Tor needs the same SOCKS
        // port.
        return TorManagerTest.awaitSocksPortFree();
    }

    private static byte[] read(Socket socket, int n) throws IOException {
        socket.setSoTimeout(5000);
        // readNBytes returns fewer than n bytes at end of stream, so read(peer, 1) giving length 0
        // is how the tests see the far end closed; a byte that never comes throws after 5 s.
        return socket.getInputStream().readNBytes(n);
    }

    /** SYN, SYN+ACK, ACK with the app's source port; gives the service's next sequence number. */
    private long handshake(int appPort) throws IOException {
        app.send(tcp(appPort, port, 100, SYN, new byte[0]));
        // Offset 24 is the sequence number (20-byte IP header, then 4 bytes of ports); +1 because
        // the SYN takes one number. The app's own SYN used 100, so its ACK carries 101.
        long next = u32(app.receive(), 24) + 1;
        app.send(tcp(appPort, port, 101, ACK, new byte[0]));
        return next;
    }

    @Test
    public void carriesTcpThroughTorAndStopsTorOnDestroy() throws Exception {
        long next = handshake(40000);
        Socket peer = server.accept();
        app.send(tcp(40000, port, 101, PSH | ACK, "hello".getBytes()));
        assertArrayEquals("hello".getBytes(), read(peer, 5));
        peer.getOutputStream().write("hello".getBytes());

        // The service first acknowledges the app's 5 bytes with a bare ACK, and only then carries
        // the server's echo, starting at the number after its SYN+ACK.
        byte[] ack = app.receive();
        assertEquals(ACK, flags(ack));
        byte[] echo = app.receive();
        assertEquals(PSH | ACK, flags(echo));
        assertEquals(next, u32(echo, 24));
        assertArrayEquals("hello".getBytes(), payload(echo));

        assertTrue("Tor's SOCKS port closes", destroyService());
    }

    @Test
    public void tcpConnectionLifeAndCounters() throws Exception {
        // The counters are static and shared by all tests, so only the increase during this test
        // is checked.
        long tx = LanraVanVpnService.totalTxBytes.get(), rx = LanraVanVpnService.totalRxBytes.get();
        byte[] syn = tcp(40001, port, 1000, SYN, new byte[0]);
        // Sent before the SOCKS connection is up: held until it is.
        byte[] early = tcp(40001, port, 1001, PSH | ACK, "early".getBytes());
        app.send(syn);
        app.send(early);

        byte[] synAck = app.receive();
        assertEquals(SYN | ACK, flags(synAck));
        // 1001 is the app's 1000 plus one for the SYN; bytes 40 to 43 are the MSS option (kind 2,
        // length 4, 1460) right after the 20-byte TCP header.
        assertEquals(1001, u32(synAck, 28));
        assertArrayEquals(new byte[]{2, 4, (byte) (1460 >> 8), (byte) 1460}, Arrays.copyOfRange(synAck, 40, 44));
        assertTrue(checksumsValid(synAck));
        long next = u32(synAck, 24) + 1;
        // 1001 + 5 bytes of "early" = 1006.
        assertEquals(1006, u32(app.receive(), 28));

        Socket peer = server.accept();
        assertArrayEquals("early".getBytes(), read(peer, 5));

        // Bytes sent again are skipped and only the new ones go on; a segment past a gap is dropped.
        byte[] again = tcp(40001, port, 1001, PSH | ACK, "early, and".getBytes());
        app.send(again);
        // "early, and" covers 1001 to 1010; the first 5 bytes were already taken, so ", and" goes
        // on and the acknowledgement reaches 1011.
        assertEquals(1011, u32(app.receive(), 28));
        byte[] gap = tcp(40001, port, 1020, PSH | ACK, "gap".getBytes());
        app.send(gap);
        // 1020 lies past 1011, so the "gap" segment is dropped and the acknowledgement stays at
        // 1011.
        assertEquals(1011, u32(app.receive(), 28));
        assertArrayEquals(", and".getBytes(), read(peer, 5));

        // A repeated SYN gets the same SYN+ACK again.
        app.send(syn);
        // The same initial number as the first SYN+ACK, one before next.
        assertEquals(next - 1, u32(app.receive(), 24));

        peer.getOutputStream().write("abc".getBytes());
        byte[] first = app.receive();
        assertEquals(next, u32(first, 24));
        assertArrayEquals("abc".getBytes(), payload(first));
        assertTrue(checksumsValid(first));
        peer.getOutputStream().write("defg".getBytes());
        // "abc" took next to next+2, so "defg" starts at next+3.
        assertEquals(next + 3, u32(app.receive(), 24));

        // The FIN takes the sequence number after the segment's data.
        byte[] fin = tcp(40001, port, 1011, FIN | PSH | ACK, "bye".getBytes());
        app.send(fin);
        // 1011 + 3 bytes of "bye" = 1014 for the data; the FIN+ACK then acknowledges 1015 because
        // the FIN itself takes one number.
        assertEquals(1014, u32(app.receive(), 28));
        byte[] finAck = app.receive();
        assertEquals(FIN | ACK, flags(finAck));
        assertEquals(1015, u32(finAck, 28));
        assertArrayEquals("bye".getBytes(), read(peer, 3));
        // The app's FIN shows on the server's socket as end of stream.
        assertEquals("end of stream", 0, read(peer, 1).length);

        // Tx adds whole packet lengths of everything the app sent, including the SYN sent twice
        // and the dropped "gap" segment; rx adds only payload carried back, 3 + 4 = 7.
        assertEquals(tx + syn.length * 2 + early.length + again.length + gap.length + fin.length, LanraVanVpnService.totalTxBytes.get());
        assertEquals(rx + 7, LanraVanVpnService.totalRxBytes.get());
    }

    @Test
    public void serverCloseAppResetAndRefusedConnect() throws Exception {
        handshake(40002);
        // The server closing right after accept reaches the app as FIN+ACK.
        server.accept().close();
        assertEquals(FIN | ACK, flags(app.receive()));

        handshake(40003);
        Socket peer = server.accept();
        peer.getOutputStream().write('x');
        assertEquals(PSH | ACK, flags(app.receive()));
        // A RST from the app closes the connection to the server, which then reads end of stream.
        app.send(tcp(40003, port, 101, RST, new byte[0]));
        assertEquals("end of stream", 0, read(peer, 1).length);

        server.close();
        app.send(tcp(40004, port, 100, SYN, new byte[0]));
        assertEquals(SYN | ACK, flags(app.receive()));
        // With the server closed, the connect is refused: the app still gets a SYN+ACK first, then
        // RST+ACK once the SOCKS connect fails.
        assertEquals(RST | ACK, flags(app.receive()));
    }

    @Test
    public void dnsGoesToTorAndOtherUdpIsDropped() throws Exception {
        // The VPN's DNS address as the service configures it.
        byte[] dnsServer = {10, 10, 0, 2};
        // Id 0x1234, recursion desired, one question: localhost, type A, class IN.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0, 0, 1, 0, 1};
        app.send(udp(dnsServer, 40005, 53, query));
        byte[] answer = app.receive();
        assertNotNull(answer);
        // The reply comes from the address the query went to, back to the app's address and port.
        assertArrayEquals(dnsServer, Arrays.copyOfRange(answer, 12, 16));
        assertArrayEquals(AppSide.APP_IP, Arrays.copyOfRange(answer, 16, 20));
        assertEquals(53, u16(answer, 20));
        assertEquals(40005, u16(answer, 22));
        // The DNS id sits at 28 (20-byte IP header + 8-byte UDP header), and the answer count at
        // 34.
        assertEquals(0x1234, u16(answer, 28));
        assertEquals(1, u16(answer, 34));
        // The last 4 bytes are the address of the A record.
        assertArrayEquals(AppSide.LOCALHOST, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

        app.send(udp(dnsServer, 40006, 54, query));
        // Only port 53 is carried; anything else gets no reply within 1 s.
        assertNull(app.receive(1000));
    }
}
