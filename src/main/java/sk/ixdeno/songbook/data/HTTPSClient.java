/*
 * Sends the song server's POST requests through an Apache HttpClient whose HTTPS sockets come from
 * the platform TLS stack. For each connection the client asks PlatformTlsSocketFactory for a plain
 * socket and connects it with the timeout. It then wraps that socket in TLS, turns on host name
 * checking and completes the handshake before any request bytes are written.
 */
package sk.ixdeno.songbook.data;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client for the song server. Its HTTPS connections check certificates and host names
 * as the platform does by default.
 */
public class HTTPSClient {

    private final CloseableHttpClient client = HttpClients.custom()
            .setSSLSocketFactory(new PlatformTlsSocketFactory()).build();

    public HttpResponse execute(HttpPost post) throws IOException {
        return client.execute(post);
    }

    /**
     * TLS through the platform's default socket factory and trust store, with the host name
     * checked during the handshake.
     */
    private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // Unconnected; connectSocket does the connecting.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes to the TLS layer, so the certificate
            // is checked against the name the request asked for.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // The handshake runs here, so a bad certificate or wrong host fails the connect with
            // an IOException instead of failing the first write.
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
