package com.elrero.centaur.android.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Host stand-in for the VPN gateway: TLS on 127.0.0.1 that asks for the client certificate,
 * reads the tunnel request, answers 200 with the tunnel's address, DNS server and packet encoding
 * (403 to a device it was not started with), then answers ICMP echo requests with echo replies.
 */
public final class VpnGateway implements Closeable {

    public static final String TUNNEL_IP = "10.7.0.2";
    public static final String DNS_SERVER = "10.7.0.53";

    private final String deviceId;
    private final SSLServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger handshakes = new AtomicInteger();
    private final List<byte[]> otherPackets = new CopyOnWriteArrayList<>();

    public VpnGateway(String deviceId) throws Exception {
        this.deviceId = deviceId;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ShadowKeyChain.load("/gateway/gateway.p12"), ShadowKeyChain.PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ShadowKeyChain.load("/gateway/ca-trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(true);
        Thread acceptor = new Thread(this::accept, "vpn-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Tunnel requests so far, refused ones included. */
    public int requests() {
        return requests.get();
    }

    /** Accepted tunnel requests so far. */
    public int handshakes() {
        return handshakes.get();
    }

    /** Packets from the tunnel that were not echo requests, in arrival order. */
    public List<byte[]> otherPackets() {
        return otherPackets;
    }

    /** The gateway's certificate in PEM, as a profile pins it. */
    public static String certificatePem() throws Exception {
        byte[] der = ShadowKeyChain.load("/gateway/gateway.p12").getCertificate("gateway").getEncoded();
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----";
    }

    /** Drops every open tunnel connection, as a gateway restart would. */
    public void dropConnections() throws IOException {
        for (Socket socket : connections) {
            socket.close();
        }
        connections.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                connections.add(socket);
                Thread session = new Thread(() -> serve(socket), "vpn-gateway-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request = readRequest(in);
            requests.incrementAndGet();
            if (!request.startsWith("POST /ElreRo/Tunnel/v2/IP/") || !request.contains("EmmDevId=" + deviceId + "&")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            handshakes.incrementAndGet();
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "X-ElreRo-App-IP: " + TUNNEL_IP + "\r\n"
                    + "X-ElreRo-App-DnsServer: " + DNS_SERVER + "\r\n"
                    + "X-ElreRo-App-IpPkt-Encoding: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            DataInputStream packets = new DataInputStream(in);
            byte[] header = new byte[6];
            while (true) {
                packets.readFully(header);
                byte[] packet = new byte[IpPackets.framedLength(header, header.length)];
                System.arraycopy(header, 0, packet, 0, header.length);
                packets.readFully(packet, header.length, packet.length - header.length);
                byte[] reply = IpPackets.echoReply(packet);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                } else {
                    otherPackets.add(packet);
                }
            }
        } catch (IOException e) {
            // the tunnel closed
        } finally {
            connections.remove(socket);
        }
    }

    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        while (!request.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("request ended early");
            }
            request.write(b);
        }
        return request.toString(StandardCharsets.US_ASCII);
    }
}
