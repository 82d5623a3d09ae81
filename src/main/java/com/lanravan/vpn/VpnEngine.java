package com.lanravan.vpn;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VPN packet engine — reads raw IP packets from TUN, translates TCP connections
 * to SOCKS5 tunnels via a local SOCKS5 proxy (127.0.0.1:9150), and handles UDP.
 *
 * DNS (UDP port 53) is forwarded to a local DNS resolver on 127.0.0.1:5400,
 * falling back to public DNS if it does not answer.
 * All other UDP traffic is silently dropped.
 *
 * TCP packets are forwarded through a SOCKS5 connection per TCP session.
 * All sockets are protect()'d so they don't loop back through the VPN.
 */
public class VpnEngine {

    private static final String TAG = "VpnEngine";

    /** Local SOCKS5 proxy port. */
    private static final int SOCKS_PORT = TorManager.TOR_SOCKS_PORT;

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    private final LanraVanVpnService vpnService;
    private final FileInputStream  tunIn;
    private final FileOutputStream tunOut;

    private volatile boolean running = true;

    // Active TCP sessions  key = "srcIP:srcPort:dstIP:dstPort"
    private final ConcurrentHashMap<String, TcpSession> sessions =
            new ConcurrentHashMap<>();

    private final Random random = new Random();

    // -----------------------------------------------------------------------
    // Inner data class for a TCP session
    // -----------------------------------------------------------------------

    static class TcpSession {
        static final int STATE_SYN_SENT   = 1;
        static final int STATE_SYN_RCVD   = 2;
        static final int STATE_ESTABLISHED = 3;
        static final int STATE_CLOSING    = 4;

        String key;
        volatile int state;

        byte[] srcIp;
        byte[] dstIp;
        int    srcPort;
        int    dstPort;

        /** The next byte we expect FROM the app  */
        volatile long theirSeq;
        /** The next byte WE will send TO the app */
        volatile long mySeq;

        /** Set once SOCKS5 connection is established */
        Socket       socksSocket;
        OutputStream socksOut;
        InputStream  socksIn;

        /** Data buffered while SOCKS5 is still connecting */
        final ByteArrayOutputStream pendingData = new ByteArrayOutputStream();

        synchronized void close() {
            state = STATE_CLOSING;
            if (socksSocket != null) {
                try { socksSocket.close(); } catch (Exception ignored) {}
            }
        }
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public VpnEngine(LanraVanVpnService svc, FileInputStream in, FileOutputStream out) {
        this.vpnService = svc;
        this.tunIn      = in;
        this.tunOut     = out;
    }

    // -----------------------------------------------------------------------
    // Stop
    // -----------------------------------------------------------------------

    public void stop() {
        running = false;
        for (TcpSession s : sessions.values()) s.close();
        sessions.clear();
    }

    // -----------------------------------------------------------------------
    // Main loop — called from worker thread
    // -----------------------------------------------------------------------

    public void runLoop() {
        byte[] buf = new byte[1600];
        Log.i(TAG, "VPN engine started. Waiting for packets...");

        while (running) {
            try {
                int len = tunIn.read(buf);
                if (len <= 0) {
                    // Nothing available; brief sleep avoids busy-spin
                    try { Thread.sleep(5); } catch (InterruptedException ignored) { break; }
                    continue;
                }

                byte[] packet = Arrays.copyOf(buf, len);
                LanraVanVpnService.totalTxBytes.addAndGet(len);

                // Only handle IPv4
                if (len < 20) continue;
                int ver = (packet[0] >> 4) & 0xF;
                if (ver != 4) continue;

                int proto  = packet[9] & 0xFF;
                int ipHdr  = (packet[0] & 0xF) * 4;

                if (proto == 6 && len >= ipHdr + 20)  {
                    handleTcp(packet, len, ipHdr);
                } else if (proto == 17 && len >= ipHdr + 8) {
                    handleUdp(packet, len, ipHdr);
                }
                // ICMP / other: silently drop

            } catch (IOException e) {
                if (running) Log.w(TAG, "TUN read error: " + e.getMessage());
                break;
            }
        }
        Log.i(TAG, "VPN engine stopped.");
    }

    // -----------------------------------------------------------------------
    // TCP handling
    // -----------------------------------------------------------------------

    private void handleTcp(byte[] pkt, int len, int ipHdr) {
        byte[] srcIp   = new byte[4]; System.arraycopy(pkt, 12, srcIp,   0, 4);
        byte[] dstIp   = new byte[4]; System.arraycopy(pkt, 16, dstIp,   0, 4);
        int  srcPort   = u16(pkt, ipHdr);
        int  dstPort   = u16(pkt, ipHdr + 2);
        long seq       = u32(pkt, ipHdr + 4);
        // ack field is at ipHdr+8 — informational only (we control our own seq)
        int  thOffset  = ((pkt[ipHdr + 12] & 0xFF) >> 4) * 4;
        int  flags     = pkt[ipHdr + 13] & 0xFF;
        boolean syn    = (flags & 0x02) != 0;
        boolean ackF   = (flags & 0x10) != 0;
        boolean fin    = (flags & 0x01) != 0;
        boolean rst    = (flags & 0x04) != 0;
        int  dataOff   = ipHdr + thOffset;
        int  dataLen   = len - dataOff;

        String key = ipStr(srcIp) + ":" + srcPort + ":" + ipStr(dstIp) + ":" + dstPort;

        if (rst) {
            TcpSession s = sessions.remove(key);
            if (s != null) {
                Log.d(TAG, "RST: " + key);
                s.close();
            }
            return;
        }

        if (syn && !ackF) {
            // SYN — reply immediately in the same dispatch thread
            TcpSession existing = sessions.get(key);
            if (existing != null) {
                // Retransmit SYN-ACK, with the sequence number that the first one took
                existing.mySeq--;
                sendSynAck(existing);
                return;
            }

            TcpSession s = new TcpSession();
            s.key      = key;
            s.srcIp    = srcIp.clone();
            s.dstIp    = dstIp.clone();
            s.srcPort  = srcPort;
            s.dstPort  = dstPort;
            s.theirSeq = seq + 1;
            s.mySeq    = random.nextInt() & 0xFFFFFFFFL;
            s.state    = TcpSession.STATE_SYN_RCVD;
            sessions.put(key, s);

            Log.d(TAG, "SYN: " + key + " \u2192 sending immediate SYN-ACK & connecting SOCKS5");

            // Send SYN-ACK immediately so the app doesn't time out waiting
            sendSynAck(s);

            // Open SOCKS5 connection in background
            Thread t = new Thread(new SocksConnector(this, s), "SOCKS-" + key);
            t.setDaemon(true);
            t.start();
            return;
        }

        TcpSession s = sessions.get(key);
        if (s == null) return;

        // Pure ACK (handshake complete)
        if (ackF && s.state == TcpSession.STATE_SYN_RCVD) {
            // SOCKS connector sets state → ESTABLISHED; nothing to do here
            Log.d(TAG, "Handshake ACK: " + key);
        }

        // Bytes before theirSeq came already and are skipped; a segment that starts past it is
        // dropped, and the ACK asks the app to send the gap again
        long skip = (s.theirSeq - seq) & 0xFFFFFFFFL;
        if ((dataLen > 0 || fin) && skip > 0x7FFFFFFFL) { sendAck(s); return; }

        // Data payload
        if (dataLen > 0) {
            int fresh = (int) Math.max(dataLen - skip, 0);
            if (fresh > 0) s.theirSeq = seq + dataLen;
            byte[] data = new byte[fresh];
            System.arraycopy(pkt, dataOff + dataLen - fresh, data, 0, fresh);

            // ACK immediately
            sendAck(s);

            synchronized (s) {
                if (s.socksOut != null) {
                    try {
                        s.socksOut.write(data);
                        s.socksOut.flush();
                    } catch (IOException e) {
                        Log.w(TAG, "SOCKS write error: " + key);
                        sendRst(s);
                        s.close();
                        sessions.remove(key);
                        return;
                    }
                } else {
                    try { s.pendingData.write(data); } catch (Exception ignored) {}
                }
            }
        }

        if (fin) {
            // The FIN takes the sequence number after the segment's data
            s.theirSeq = seq + Math.max(dataLen, 0) + 1;
            sendFinAck(s);
            s.close();
            sessions.remove(key);
            Log.d(TAG, "FIN: " + key);
        }
    }

    // ─── Packet builders ─────────────────────────────────────────────────

    private void sendSynAck(TcpSession s) {
        byte[] pkt = buildTcpPacket(
                s.dstIp, s.srcIp, s.dstPort, s.srcPort,
                s.mySeq, s.theirSeq, 0x12 /* SYN+ACK */, new byte[0], 1460 /* MSS */);
        writeTun(pkt);
        s.mySeq++;   // SYN consumes one seq number
    }

    private void sendAck(TcpSession s) {
        byte[] pkt = buildTcpPacket(
                s.dstIp, s.srcIp, s.dstPort, s.srcPort,
                s.mySeq, s.theirSeq, 0x10 /* ACK */, new byte[0], 0);
        writeTun(pkt);
    }

    private void sendData(TcpSession s, byte[] data) {
        byte[] pkt = buildTcpPacket(
                s.dstIp, s.srcIp, s.dstPort, s.srcPort,
                s.mySeq, s.theirSeq, 0x18 /* PSH+ACK */, data, 0);
        writeTun(pkt);
        // note: caller is responsible for advancing s.mySeq
    }

    private void sendFinAck(TcpSession s) {
        byte[] pkt = buildTcpPacket(
                s.dstIp, s.srcIp, s.dstPort, s.srcPort,
                s.mySeq, s.theirSeq, 0x11 /* FIN+ACK */, new byte[0], 0);
        writeTun(pkt);
    }

    private void sendRst(TcpSession s) {
        byte[] pkt = buildTcpPacket(
                s.dstIp, s.srcIp, s.dstPort, s.srcPort,
                s.mySeq, s.theirSeq, 0x14 /* RST+ACK */, new byte[0], 0);
        writeTun(pkt);
    }

    /**
     * Build a TCP/IP packet with correct checksums.
     *
     * @param srcIp  4-byte source IP (will be this packet's src)
     * @param dstIp  4-byte dest IP
     * @param srcPort source port
     * @param dstPort dest port
     * @param seq    TCP sequence number
     * @param ack    TCP acknowledgement number
     * @param flags  TCP flags byte (SYN=0x02, ACK=0x10, PSH=0x08, FIN=0x01, RST=0x04)
     * @param data   payload (may be empty)
     * @param mss    if > 0, include a MSS TCP option (use only on SYN)
     */
    private byte[] buildTcpPacket(byte[] srcIp, byte[] dstIp,
                                   int srcPort, int dstPort,
                                   long seq, long ack, int flags,
                                   byte[] data, int mss) {
        int tcpOptLen  = mss > 0 ? 4 : 0;            // MSS option = 4 bytes
        int tcpHdrLen  = 20 + tcpOptLen;             // aligned to 4 bytes
        int ipHdrLen   = 20;
        int totalLen   = ipHdrLen + tcpHdrLen + data.length;

        byte[] pkt = new byte[totalLen];

        // ── IPv4 header ────────────────────────────────────────────────
        pkt[0] = 0x45;                               // ver=4, ihl=5
        pkt[1] = 0;
        pkt[2] = (byte)((totalLen >> 8) & 0xFF);
        pkt[3] = (byte)(totalLen & 0xFF);
        pkt[4] = (byte)((random.nextInt() >> 8) & 0xFF);
        pkt[5] = (byte)(random.nextInt() & 0xFF);
        pkt[6] = 0x40;                               // Don't Fragment
        pkt[7] = 0;
        pkt[8] = 64;                                 // TTL
        pkt[9] = 6;                                  // Protocol = TCP
        System.arraycopy(srcIp, 0, pkt, 12, 4);
        System.arraycopy(dstIp, 0, pkt, 16, 4);
        // Zero the checksum field before computing it
        pkt[10] = 0; pkt[11] = 0;
        int ipCs = checksum(pkt, 0, ipHdrLen);
        pkt[10] = (byte)((ipCs >> 8) & 0xFF);
        pkt[11] = (byte)(ipCs & 0xFF);

        // ── TCP header ─────────────────────────────────────────────────
        int tcpOff = ipHdrLen;
        pkt[tcpOff]   = (byte)((srcPort >> 8) & 0xFF);
        pkt[tcpOff+1] = (byte)(srcPort & 0xFF);
        pkt[tcpOff+2] = (byte)((dstPort >> 8) & 0xFF);
        pkt[tcpOff+3] = (byte)(dstPort & 0xFF);
        pkt[tcpOff+4] = (byte)((seq >> 24) & 0xFF);
        pkt[tcpOff+5] = (byte)((seq >> 16) & 0xFF);
        pkt[tcpOff+6] = (byte)((seq >> 8)  & 0xFF);
        pkt[tcpOff+7] = (byte)(seq & 0xFF);
        pkt[tcpOff+8]  = (byte)((ack >> 24) & 0xFF);
        pkt[tcpOff+9]  = (byte)((ack >> 16) & 0xFF);
        pkt[tcpOff+10] = (byte)((ack >> 8)  & 0xFF);
        pkt[tcpOff+11] = (byte)(ack & 0xFF);
        pkt[tcpOff+12] = (byte)((tcpHdrLen / 4) << 4);   // data offset
        pkt[tcpOff+13] = (byte)(flags & 0xFF);
        pkt[tcpOff+14] = (byte)0xFF; pkt[tcpOff+15] = (byte)0xFF; // window = 65535
        pkt[tcpOff+16] = 0; pkt[tcpOff+17] = 0;          // checksum placeholder
        pkt[tcpOff+18] = 0; pkt[tcpOff+19] = 0;          // urgent pointer

        if (mss > 0) {
            pkt[tcpOff + 20] = 2;                        // kind = MSS
            pkt[tcpOff + 21] = 4;                        // length = 4
            pkt[tcpOff + 22] = (byte)((mss >> 8) & 0xFF);
            pkt[tcpOff + 23] = (byte)(mss & 0xFF);
        }

        // Payload
        if (data.length > 0)
            System.arraycopy(data, 0, pkt, ipHdrLen + tcpHdrLen, data.length);

        // TCP checksum (pseudo-header)
        int tcpCs = tcpChecksum(srcIp, dstIp, pkt, tcpOff, tcpHdrLen + data.length);
        pkt[tcpOff+16] = (byte)((tcpCs >> 8) & 0xFF);
        pkt[tcpOff+17] = (byte)(tcpCs & 0xFF);

        return pkt;
    }

    // -----------------------------------------------------------------------
    // UDP handling (DNS forwarding only — all other UDP is dropped)
    // -----------------------------------------------------------------------

    private void handleUdp(byte[] pkt, int len, int ipHdr) {
        int dstPort = u16(pkt, ipHdr + 2);
        if (dstPort != 53) return;          // Only handle DNS

        byte[] srcIp = new byte[4]; System.arraycopy(pkt, 12, srcIp, 0, 4);
        byte[] dstIp = new byte[4]; System.arraycopy(pkt, 16, dstIp, 0, 4);
        int srcPort  = u16(pkt, ipHdr);
        int dataOff  = ipHdr + 8;
        int dataLen  = len - dataOff;
        if (dataLen <= 0) return;

        byte[] query = new byte[dataLen];
        System.arraycopy(pkt, dataOff, query, 0, dataLen);

        // Forward DNS off the main dispatch thread
        Thread t = new Thread(new DnsRunnable(this, srcIp.clone(), dstIp.clone(),
                srcPort, query), "DNS-fwd");
        t.setDaemon(true);
        t.start();
    }

    /** Build a UDP/IP response packet. */
    private byte[] buildUdpPacket(byte[] srcIp, byte[] dstIp,
                           int srcPort, int dstPort, byte[] data, int len) {
        int udpLen  = 8 + len;
        int totalLen = 20 + udpLen;
        byte[] pkt = new byte[totalLen];

        pkt[0] = 0x45; pkt[1] = 0;
        pkt[2] = (byte)((totalLen >> 8) & 0xFF);
        pkt[3] = (byte)(totalLen & 0xFF);
        pkt[6] = 0x40; pkt[8] = 64; pkt[9] = 17; // TTL=64, proto=UDP

        System.arraycopy(srcIp, 0, pkt, 12, 4);
        System.arraycopy(dstIp, 0, pkt, 16, 4);

        int ipCs = checksum(pkt, 0, 20);
        pkt[10] = (byte)((ipCs >> 8) & 0xFF);
        pkt[11] = (byte)(ipCs & 0xFF);

        int o = 20;
        pkt[o]   = (byte)((srcPort >> 8) & 0xFF);
        pkt[o+1] = (byte)(srcPort & 0xFF);
        pkt[o+2] = (byte)((dstPort >> 8) & 0xFF);
        pkt[o+3] = (byte)(dstPort & 0xFF);
        pkt[o+4] = (byte)((udpLen >> 8) & 0xFF);
        pkt[o+5] = (byte)(udpLen & 0xFF);
        // UDP checksum = 0 (optional for IPv4)

        System.arraycopy(data, 0, pkt, 28, len);
        return pkt;
    }

    // -----------------------------------------------------------------------
    // Thread-safe TUN write
    // -----------------------------------------------------------------------

    private void writeTun(byte[] pkt) {
        try {
            synchronized (tunOut) {
                tunOut.write(pkt);
                tunOut.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "TUN write error: " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Checksum helpers
    // -----------------------------------------------------------------------

    private static int checksum(byte[] data, int off, int len) {
        long sum = 0;
        int end = off + len;
        while (off < end - 1) {
            sum += ((data[off] & 0xFF) << 8) | (data[off+1] & 0xFF);
            off += 2;
        }
        if (len % 2 != 0) sum += (data[end-1] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int)(~sum & 0xFFFF);
    }

    private static int tcpChecksum(byte[] srcIp, byte[] dstIp,
                                    byte[] pkt, int tcpOff, int tcpLen) {
        // Pseudo-header: src(4) + dst(4) + reserved(1) + proto(1) + tcpLen(2)
        int pLen = tcpLen + 12;
        if (pLen % 2 != 0) pLen++;           // pad to even
        byte[] ph = new byte[pLen];
        System.arraycopy(srcIp, 0, ph, 0, 4);
        System.arraycopy(dstIp, 0, ph, 4, 4);
        ph[8] = 0; ph[9] = 6;               // protocol TCP
        ph[10] = (byte)((tcpLen >> 8) & 0xFF);
        ph[11] = (byte)(tcpLen & 0xFF);
        System.arraycopy(pkt, tcpOff, ph, 12, tcpLen);
        return checksum(ph, 0, pLen);
    }

    // -----------------------------------------------------------------------
    // Utilities
    // -----------------------------------------------------------------------

    private static int u16(byte[] b, int o) {
        return ((b[o] & 0xFF) << 8) | (b[o+1] & 0xFF);
    }

    private static long u32(byte[] b, int o) {
        return ((long)(b[o] & 0xFF) << 24) | ((long)(b[o+1] & 0xFF) << 16)
             | ((long)(b[o+2] & 0xFF) << 8) | ((long)(b[o+3] & 0xFF));
    }

    static String ipStr(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "."
             + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("Unexpected EOF in SOCKS5");
            off += r;
        }
        return buf;
    }

    // -----------------------------------------------------------------------
    // SOCKS5 connector  (runs on its own thread per TCP connection)
    // -----------------------------------------------------------------------

    /**
     * Opens a SOCKS5 socket via the local proxy for one TCP session.
     * Once connected, data from the app is forwarded over the tunnel,
     * and responses are sent back via TUN.
     */
    private static class SocksConnector implements Runnable {
        private final VpnEngine engine;
        private final TcpSession session;

        SocksConnector(VpnEngine engine, TcpSession session) {
            this.engine  = engine;
            this.session = session;
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket();
                // Protect this socket so proxy traffic bypasses the VPN
                engine.vpnService.protect(socket);
                socket.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT), 30000);
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(0);       // block on reads

                OutputStream out = socket.getOutputStream();
                InputStream  in  = socket.getInputStream();

                // ── SOCKS5 greeting (no auth) ────────────────────────────
                out.write(new byte[]{ 0x05, 0x01, 0x00 });
                out.flush();
                byte[] gr = readN(in, 2);
                if (gr[0] != 0x05 || gr[1] != 0x00)
                    throw new IOException("SOCKS5 auth rejected");

                // ── SOCKS5 CONNECT (IPv4) ────────────────────────────────
                byte[] req = new byte[10];
                req[0] = 0x05; req[1] = 0x01; req[2] = 0x00; req[3] = 0x01;
                System.arraycopy(session.dstIp, 0, req, 4, 4);
                req[8] = (byte)((session.dstPort >> 8) & 0xFF);
                req[9] = (byte)(session.dstPort & 0xFF);
                out.write(req);
                out.flush();

                // Read minimal reply (first 4 bytes)
                byte[] rr = readN(in, 4);
                if (rr[0] != 0x05 || rr[1] != 0x00)
                    throw new IOException("SOCKS5 connect failed, reply=" + (rr[1] & 0xFF));
                // Drain bound address
                int at = rr[3] & 0xFF;
                if      (at == 0x01) readN(in, 6);
                else if (at == 0x03) { int dl = in.read(); readN(in, dl + 2); }
                else if (at == 0x04) readN(in, 18);

                synchronized (session) {
                    // A FIN or RST that came while connecting has closed the session; the data
                    // that came before it still goes, then the socket is closed
                    boolean closed = session.state == TcpSession.STATE_CLOSING;
                    session.socksSocket = socket;
                    session.socksOut    = out;
                    session.socksIn     = in;
                    session.state       = TcpSession.STATE_ESTABLISHED;

                    // Flush any data that arrived while we were connecting
                    if (session.pendingData.size() > 0) {
                        out.write(session.pendingData.toByteArray());
                        out.flush();
                        session.pendingData.reset();
                    }
                    if (closed) { session.close(); return; }
                }

                // Start reading replies from SOCKS5 → VPN
                Thread reader = new Thread(new SocksReader(engine, session),
                        "SocksRd-" + session.key);
                reader.setDaemon(true);
                reader.start();

                Log.i(TAG, "SOCKS5 connected & running: " + session.key);

            } catch (Exception e) {
                Log.w(TAG, "SOCKS5 connect failed for " + session.key
                        + ": " + e.getMessage());
                // Reset the app's connection so it doesn't hang
                engine.sendRst(session);
                engine.sessions.remove(session.key);
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    /** Reads data from the SOCKS5 socket and writes it back to TUN. */
    private static class SocksReader implements Runnable {
        private final VpnEngine engine;
        private final TcpSession session;

        SocksReader(VpnEngine engine, TcpSession session) {
            this.engine  = engine;
            this.session = session;
        }

        @Override
        public void run() {
            byte[] buf = new byte[1400];
            try {
                while (engine.running && session.state == TcpSession.STATE_ESTABLISHED) {
                    int n = session.socksIn.read(buf);
                    if (n <= 0) break;
                    LanraVanVpnService.totalRxBytes.addAndGet(n);

                    byte[] data = new byte[n];
                    System.arraycopy(buf, 0, data, 0, n);

                    engine.sendData(session, data);
                    // Advance our sequence number by the amount we sent
                    session.mySeq += n;
                }
            } catch (IOException e) {
                if (engine.running && session.state == TcpSession.STATE_ESTABLISHED) {
                    Log.d(TAG, "SOCKS read ended: " + session.key);
                }
            }
            if (session.state == TcpSession.STATE_ESTABLISHED) {
                engine.sendFinAck(session);
                session.close();
                engine.sessions.remove(session.key);
            }
        }
    }

    // -----------------------------------------------------------------------
    // DNS forwarder (UDP port 53 → local resolver on 127.0.0.1:5400)
    // -----------------------------------------------------------------------

    /**
     * Forwards a DNS query to the local DNS resolver (127.0.0.1:5400),
     * falling back to 1.1.1.1 and then 8.8.8.8 if it does not answer.
     * The reply is written back to the app through TUN.
     *
     * The DNS socket is protected so it bypasses the VPN TUN interface.
     */
    private static class DnsRunnable implements Runnable {
        private final VpnEngine engine;
        private final byte[] srcIp;
        private final byte[] dstIp;
        private final int srcPort;
        private final byte[] query;

        DnsRunnable(VpnEngine engine, byte[] srcIp, byte[] dstIp,
                     int srcPort, byte[] query) {
            this.engine  = engine;
            this.srcIp   = srcIp;
            this.dstIp   = dstIp;
            this.srcPort = srcPort;
            this.query   = query;
        }

        @Override public void run() {
            DatagramSocket sock = null;
            try {
                sock = new DatagramSocket();
                // Protect from VPN TUN so this socket isn't routed back into the TUN
                engine.vpnService.protect(sock);

                byte[] resp = new byte[65535];
                DatagramPacket rp = new DatagramPacket(resp, resp.length);
                boolean sent = false;

                // ── Primary: local DNS resolver (127.0.0.1:5400) ──
                try {
                    InetAddress localDns = InetAddress.getByName("127.0.0.1");
                    sock.send(new DatagramPacket(query, query.length, localDns, TorManager.TOR_DNS_PORT));
                    sock.setSoTimeout(3000);
                    sock.receive(rp);
                    sent = true;
                } catch (Exception ignored) {}

                // ── Fallback 1: public DNS (only if the local resolver didn't respond)
                if (!sent) {
                    try {
                        InetAddress cloudflareDns = InetAddress.getByName("1.1.1.1");
                        sock.send(new DatagramPacket(query, query.length, cloudflareDns, 53));
                        sock.setSoTimeout(4000);
                        sock.receive(rp);
                    } catch (Exception e) {
                        // ── Fallback 2: Google
                        InetAddress googleDns = InetAddress.getByName("8.8.8.8");
                        sock.send(new DatagramPacket(query, query.length, googleDns, 53));
                        sock.setSoTimeout(4000);
                        sock.receive(rp);
                    }
                }

                LanraVanVpnService.totalRxBytes.addAndGet(rp.getLength());
                // Send response back to app via VPN with swapped src/dst
                byte[] pkt = engine.buildUdpPacket(
                        dstIp, srcIp, 53, srcPort,
                        rp.getData(), rp.getLength());
                engine.writeTun(pkt);

            } catch (Exception ignored) {
            } finally {
                if (sock != null) sock.close();
            }
        }
    }

}
