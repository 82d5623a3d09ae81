package com.lanravan.vpn;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** The apps' side of the TUN stand-in: raw IPv4 packets to the service, and the ones it writes back. */
class AppSide implements Closeable {
    static final byte[] APP_IP = {10, 10, 0, 1};
    static final byte[] LOCALHOST = {127, 0, 0, 1};
    static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

    private final int tunPort = Integer.getInteger("tun.port", 7000);
    private final DatagramSocket socket;

    AppSide() throws IOException {
        socket = new DatagramSocket(tunPort + 1, InetAddress.getLoopbackAddress());
    }

    void send(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), tunPort));
    }

    /** The next packet that the service writes to the TUN, or null when none comes within the time. */
    byte[] receive(int millis) throws IOException {
        // 2000 bytes holds any packet expected here; a longer datagram would be cut to this size.
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        socket.setSoTimeout(millis);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    byte[] receive() throws IOException {
        return receive(5000);
    }

    @Override
    public void close() {
        socket.close();
    }

    /** A TCP segment from the app at 10.10.0.1 to 127.0.0.1. */
    static byte[] tcp(int srcPort, int dstPort, long seq, int flags, byte[] data) {
        ByteBuffer b = ip(6, 20 + data.length, APP_IP, LOCALHOST);
        // 0x50 means a 20-byte header with no options. The acknowledgment number is always 0, even
        // with ACK set.
        b.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 0xFFFF).putInt(0).put(data);
        byte[] packet = b.array();
        // Offset 36 is the TCP checksum (20 + 16). It is summed while still zero, over the
        // pseudo-header and the TCP bytes.
        b.putShort(36, (short) sum(pseudoHeader(packet), packet, 20));
        return packet;
    }

    /** A UDP datagram from the app at 10.10.0.1 to dstIp. */
    static byte[] udp(byte[] dstIp, int srcPort, int dstPort, byte[] data) {
        // A UDP checksum of zero means none was computed, which IPv4 allows.
        return ip(17, 8 + data.length, APP_IP, dstIp)
                .putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + data.length))
                .putShort((short) 0).put(data).array();
    }

    private static ByteBuffer ip(int protocol, int payloadLength, byte[] src, byte[] dst) {
        ByteBuffer b = ByteBuffer.allocate(20 + payloadLength);
        // 0x45 is IPv4 with a 5-word header; TTL 64, with no ID or fragment flags.
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payloadLength)).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(src).put(dst);
        // The header checksum at offset 10 is summed while that field is still zero.
        b.putShort(10, (short) sum(b.array(), 0, 20));
        return b;
    }

    static int u16(byte[] p, int offset) {
        return ((p[offset] & 0xFF) << 8) | (p[offset + 1] & 0xFF);
    }

    static long u32(byte[] p, int offset) {
        return ((long) u16(p, offset) << 16) | u16(p, offset + 2);
    }

    static int flags(byte[] p) {
        // Assumes a 20-byte IP header, so the TCP flags are byte 13 of the TCP header.
        return p[33] & 0xFF;
    }

    static byte[] payload(byte[] tcpPacket) {
        // Byte 32 holds the data offset in words. 0x50 gives 20 and the payload at 40; 0x60 (one
        // 4-byte option) gives 24 and the payload at 44.
        return Arrays.copyOfRange(tcpPacket, 20 + ((tcpPacket[32] & 0xFF) >> 4) * 4, tcpPacket.length);
    }

    /** Both checksums of a TCP packet from the service hold when the sums over them come to zero. */
    static boolean checksumsValid(byte[] p) {
        return sum(p, 0, 20) == 0 && sum(pseudoHeader(p), p, 20) == 0;
    }

    private static byte[] pseudoHeader(byte[] p) {
        // Source and destination addresses (bytes 12 to 19), a zero, protocol 6 and the TCP
        // length; for a 60-byte packet the length is 40.
        return ByteBuffer.allocate(12).put(p, 12, 8).put((byte) 0).put((byte) 6)
                .putShort((short) (p.length - 20)).array();
    }

    private static int sum(byte[] p, int from, int to) {
        return sum(new byte[0], Arrays.copyOfRange(p, from, to), 0);
    }

    /** The ones' complement checksum over head and data[from..]. */
    private static int sum(byte[] head, byte[] data, int from) {
        // One spare zero byte pads an odd length to whole 16-bit words; with an even length the
        // loop stops before it.
        byte[] all = ByteBuffer.allocate(head.length + data.length - from + 1).put(head).put(data, from, data.length - from).array();
        long s = 0;
        for (int i = 0; i + 1 < all.length; i += 2) s += u16(all, i);
        while ((s >> 16) != 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) (~s & 0xFFFF);
    }
}
