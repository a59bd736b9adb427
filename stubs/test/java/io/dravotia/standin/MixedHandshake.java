// Stand-in for the Go core's mixed inbound (outside code): reads one client's SOCKS5 (no
// authentication, CONNECT) or HTTP proxy request, answers the handshake, and gives the request's
// destination (unresolved); anything else fails as an unknown protocol.
package io.dravotia.standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

final class MixedHandshake {
    private MixedHandshake() {
    }

    static InetSocketAddress read(InputStream in, OutputStream out) throws IOException {
        int first = next(in);
        if (first == 5) return socks(in, out);
        if (first >= 'A' && first <= 'Z') return http((char) first + line(in), in, out);
        throw new IOException("unknown inbound protocol");
    }

    private static InetSocketAddress socks(InputStream in, OutputStream out) throws IOException {
        bytes(in, next(in));
        out.write(new byte[]{5, 0});
        byte[] head = bytes(in, 4);
        if (head[1] != 1) {
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            throw new IOException("unsupported SOCKS command " + head[1]);
        }
        String host;
        switch (head[3]) {
            case 1: host = InetAddress.getByAddress(bytes(in, 4)).getHostAddress(); break;
            case 3: host = new String(bytes(in, next(in)), StandardCharsets.US_ASCII); break;
            case 4: host = InetAddress.getByAddress(bytes(in, 16)).getHostAddress(); break;
            default: throw new IOException("unknown SOCKS address type " + head[3]);
        }
        byte[] port = bytes(in, 2);
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return InetSocketAddress.createUnresolved(host, (port[0] & 0xff) << 8 | port[1] & 0xff);
    }

    /** CONNECT host:port is answered and tunnelled; any other request names its absolute URL. */
    private static InetSocketAddress http(String request, InputStream in, OutputStream out) throws IOException {
        String[] parts = request.split(" ");
        while (!line(in).isEmpty()) {
            // the request's headers, up to the blank line
        }
        if (parts.length < 3) throw new IOException("malformed HTTP request " + request);
        URI uri;
        try {
            uri = URI.create(parts[0].equals("CONNECT") ? "tcp://" + parts[1] : parts[1]);
        } catch (IllegalArgumentException e) {
            throw new IOException("malformed HTTP request " + request);
        }
        if (uri.getHost() == null) throw new IOException("not a proxy request: " + request);
        if (parts[0].equals("CONNECT")) {
            if (uri.getPort() < 0) throw new IOException("malformed CONNECT target " + parts[1]);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        int port = uri.getPort() > 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
        return InetSocketAddress.createUnresolved(uri.getHost().replaceAll("^\\[|]$", ""), port);
    }

    /** One line up to its LF, without the line end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = next(in)) != '\n'; ) line.write(b);
        return line.toString(StandardCharsets.US_ASCII.name()).replaceAll("\r$", "");
    }

    private static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new EOFException("EOF");
        return b;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("EOF");
        return b;
    }
}
