// Stand-in for the two ad servers that the extension fetches from over HTTPS (the promo list with
// its images, and the offer list). A MockWebServer on loopback, set as the JVM's HTTPS proxy: it
// answers each CONNECT, speaks TLS with a certificate for the host names of its data folder (its
// folders' names), and serves the file <folder>/<Host header><path>, query left out, or 404.
// It prints and keeps each request line, so a run shows the query that the extension built.
package adserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class AdServer {

    private static final String TRUST_STORE_PASSWORD = "ad-server";
    /** One authority for the whole JVM: the JDK reads its trust store once. */
    private static HeldCertificate authority;

    private final MockWebServer server = new MockWebServer();
    /** The request lines received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, bodies are sent chunked, with no Content-Length, as some servers send them. */
    public volatile boolean chunked;

    public AdServer(File folder) throws IOException, GeneralSecurityException {
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().signedBy(authority());
        for (File host : folder.listFiles(File::isDirectory)) {
            certificate.addSubjectAlternativeName(host.getName());
        }
        HandshakeCertificates tls = new HandshakeCertificates.Builder()
                .heldCertificate(certificate.build(), authority.certificate()).build();
        server.useHttps(tls.sslSocketFactory(), true);
        server.setProtocolNegotiationEnabled(false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("ad server: " + request.getRequestLine());
                requests.add(request.getRequestLine());
                if (request.getMethod().equals("CONNECT")) return peek();
                String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
                File file = new File(new File(folder, host), request.getPath().replaceFirst("\\?.*", ""));
                if (!file.isFile()) return new MockResponse().setResponseCode(404);
                try {
                    Buffer body = new Buffer().write(Files.readAllBytes(file.toPath()));
                    return chunked ? new MockResponse().setChunkedBody(body, 64) : new MockResponse().setBody(body);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private static synchronized HeldCertificate authority() throws IOException, GeneralSecurityException {
        if (authority == null) {
            authority = new HeldCertificate.Builder().certificateAuthority(0).build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("ad-server", authority.certificate());
            File file = File.createTempFile("ad-server", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return authority;
    }
}
