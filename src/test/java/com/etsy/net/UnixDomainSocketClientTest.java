package com.etsy.net;

import static org.junit.Assert.assertEquals;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Plain JUnit: JUDS finds its native library through its own jar, which Robolectric's class
 * loader hides.
 */
public class UnixDomainSocketClientTest {

    @Test
    public void unixDomainSocketClientExchangesBytes() throws Exception {
        Path path = Files.createTempDirectory("uds").resolve("socket");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            UnixDomainSocketClient client = new UnixDomainSocketClient(path.toString(), JUDS.SOCK_STREAM);
            try (SocketChannel peer = server.accept()) {
                client.getOutputStream().write("ping".getBytes());
                ByteBuffer got = ByteBuffer.allocate(4);
                while (got.hasRemaining()) {
                    peer.read(got);
                }
                assertEquals("ping", new String(got.array()));
                peer.write(ByteBuffer.wrap("pong".getBytes()));
                byte[] reply = new byte[4];
                int n = 0;
                while (n < 4) {
                    n += client.getInputStream().read(reply, n, 4 - n);
                }
                assertEquals("pong", new String(reply));
            }
            client.close();
        }
    }
}
