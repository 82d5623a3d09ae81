// Stand-in for Tor, run as libtor.so by TorManager on a machine where real Tor has no network to
// bootstrap on. It does Tor's part for TorManager and VpnEngine: reads SocksPort and DNSPort from
// the torrc given with -f and binds both, prints Tor-style "Bootstrapped" notices, serves SOCKS5
// (no auth, CONNECT to an IPv4 address) by connecting directly, and answers DNS A queries with this
// machine's resolver.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TorStandIn {
    private static final ExecutorService LOOKUPS = Executors.newCachedThreadPool();

    public static void main(String[] args) throws Exception {
        String socksPort = "127.0.0.1:9050";
        String dnsPort = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (!args[i].equals("-f")) continue;
            // Only SocksPort and DNSPort are read from the -f file, and anything after the address
            // is ignored; a second SocksPort line replaces the first, where Tor would open both.
            for (String line : Files.readAllLines(Paths.get(args[i + 1]))) {
                String[] option = line.trim().split("\\s+", 2);
                if (option[0].equals("SocksPort")) socksPort = option[1];
                if (option[0].equals("DNSPort")) dnsPort = option[1];
            }
        }
        log("notice", "Bootstrapped 0% (starting): Starting");

        ServerSocket socks = new ServerSocket();
        bind(socksPort, socks::bind);
        DatagramSocket dns = new DatagramSocket(null);
        if (dnsPort != null) {
            bind(dnsPort, dns::bind);
            Thread dnsThread = new Thread(() -> serveDns(dns), "dns");
            dnsThread.setDaemon(true);
            dnsThread.start();
        }
        // Reaches 100% at once with no network, where Tor reports steps in between.
        log("notice", "Bootstrapped 100% (done): Done");

        while (true) {
            Socket client = socks.accept();
            new Thread(() -> serveSocks(client), "socks").start();
        }
    }

    interface Binding { void bind(InetSocketAddress address) throws IOException; }

    private static void bind(String hostPort, Binding binding) {
        try {
            binding.bind(address(hostPort));
        } catch (IOException e) {
            log("warn", "Could not bind to " + hostPort + ": " + e.getMessage());
            log("err", "Failed to bind one of the listener ports.");
            System.exit(1);
        }
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private static void log(String severity, String message) {
        System.out.println(new SimpleDateFormat("MMM dd HH:mm:ss.SSS").format(new Date())
                + " [" + severity + "] " + message);
    }

    // ── SOCKS5 ──────────────────────────────────────────────────────────

    private static void serveSocks(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            boolean noAuth = false;
            for (byte method : in.readNBytes(in.readUnsignedByte())) noAuth |= method == 0;
            // Only no-authentication is offered back; Tor also accepts username and password,
            // which it uses to keep streams apart.
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;

            in.readUnsignedByte();                      // version
            int command = in.readUnsignedByte();
            in.readUnsignedByte();                      // reserved
            // Only IPv4 addresses are taken; Tor also accepts domain names and IPv6 addresses
            // here.
            if (in.readUnsignedByte() != 1) { reply(out, 8, null); return; }   // address type not supported
            byte[] ip = in.readNBytes(4);
            int port = in.readUnsignedShort();
            // Only CONNECT is served; Tor's RESOLVE extensions get code 7 here.
            if (command != 1) { reply(out, 7, null); return; }                  // command not supported

            try (Socket target = new Socket()) {
                try {
                    target.connect(new InetSocketAddress(InetAddress.getByAddress(ip), port), 30000);
                } catch (IOException e) {
                    reply(out, e instanceof ConnectException ? 5 : e instanceof SocketTimeoutException ? 4 : 1, null);
                    return;
                }
                reply(out, 0, (InetSocketAddress) target.getLocalSocketAddress());
                Thread up = new Thread(() -> pipe(client, target), "socks-up");
                up.start();
                pipe(target, client);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void reply(OutputStream out, int code, InetSocketAddress bound) throws IOException {
        byte[] ip = bound != null ? bound.getAddress().getAddress() : new byte[4];
        int port = bound != null ? bound.getPort() : 0;
        out.write(new byte[]{5, (byte) code, 0, 1, ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port});
        out.flush();
    }

    /** Copies one way until end of stream, then half-closes the other side; an error closes both. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            try { from.close(); to.close(); } catch (IOException ignored) {}
        }
    }

    // ── DNS ─────────────────────────────────────────────────────────────

    private static void serveDns(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                byte[] question = Arrays.copyOf(query.getData(), query.getLength());
                new Thread(() -> {
                    byte[] answer = answer(question);
                    try {
                        if (answer != null) socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                    } catch (IOException e) {
                        log("warn", "DNS: " + e.getMessage());
                    }
                }, "dns-query").start();
            } catch (IOException e) {
                log("warn", "DNS: " + e.getMessage());
            }
        }
    }

    /**
     * Answers an A query with the resolver's IPv4 addresses, NXDOMAIN where it finds none, and SERVFAIL
     * where it has no answer within a second, well before VpnEngine gives up on the DNSPort and asks
     * public servers; other types get NOTIMP.
     */
    static byte[] answer(byte[] q) {
        if (q.length < 12) return null;
        StringBuilder name = new StringBuilder();
        int o = 12;
        while (o < q.length && q[o] != 0) {
            int n = q[o] & 0xFF;
            if (o + 1 + n > q.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, o + 1, n, StandardCharsets.US_ASCII));
            o += n + 1;
        }
        o += 5;                                         // the root label, QTYPE and QCLASS
        if (o > q.length) return null;
        int type = ((q[o - 4] & 0xFF) << 8) | (q[o - 3] & 0xFF);

        List<byte[]> addresses = new ArrayList<>();
        int rcode = 4;
        // Only A queries are looked up; Tor's DNSPort also answers AAAA and PTR, which get NOTIMP
        // (4) here.
        if (type == 1) {
            try {
                for (InetAddress a : CompletableFuture.supplyAsync(() -> lookUp(name.toString()), LOOKUPS).get(1, TimeUnit.SECONDS)) {
                    if (a instanceof Inet4Address) addresses.add(a.getAddress());
                }
                rcode = addresses.isEmpty() ? 3 : 0;
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                rcode = 2;
            }
        }

        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(q, 0, 2);                               // id
        r.write(0x80 | (q[2] & 0x79));                  // QR, the query's opcode and RD
        r.write(0x80 | rcode);                          // RA
        r.writeBytes(new byte[]{0, 1, 0, (byte) addresses.size(), 0, 0, 0, 0});
        r.write(q, 12, o - 12);                         // the question
        for (byte[] a : addresses) {
            r.writeBytes(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, a[0], a[1], a[2], a[3]});
        }
        return r.toByteArray();
    }

    private static InetAddress[] lookUp(String name) {
        try {
            return InetAddress.getAllByName(name);
        } catch (UnknownHostException e) {
            return new InetAddress[0];
        }
    }
}
