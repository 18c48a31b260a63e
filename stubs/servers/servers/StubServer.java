package servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside world that the app talks to: one HTTP server on 127.0.0.1 that is the
 * JVM's proxy (http.proxyHost/Port, https.proxyHost/Port), so the app's URLs stay as they are.
 * It routes by host: the backend (api.example, wants.example, service.example), Google's maps web
 * services, the YouTube Data API and its thumbnails, and the licence server. HTTPS hosts arrive as
 * CONNECT and the server ends TLS itself with the keystore that the build makes with keytool
 * (system property stub.tls.keystore, default target/stub-tls.p12, password "changeit").
 */
public class StubServer {

    public final Backend backend = new Backend();
    public final GoogleMaps maps = new GoogleMaps();
    public final YouTubeApi youtube = new YouTubeApi();
    public final LicenceServer licence = new LicenceServer();

    private final Map<String, Service> routes = new HashMap<>();
    private ServerSocket serverSocket;
    private SSLContext tls;

    public interface Service {
        Response handle(Request request) throws IOException;
    }

    public static final String KEYSTORE_PROPERTY = "stub.tls.keystore";
    private static final String KEYSTORE_PASSWORD = "changeit";

    /** Binds an ephemeral port on 127.0.0.1, makes it the JVM's proxy and trust store, serves. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        String keystore = System.getProperty(KEYSTORE_PROPERTY, "target/stub-tls.p12");
        server.tls = loadTls(keystore);
        server.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String port = Integer.toString(server.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The default factory may already be made before the properties were set.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        Thread acceptor = new Thread(server::acceptLoop, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private StubServer() {
        routes.put("api.example", backend);
        routes.put("wants.example", backend);
        routes.put("service.example", backend);
        routes.put("maps.googleapis.com", maps);
        routes.put("www.googleapis.com", youtube);
        routes.put("i1.ytimg.com", youtube);
        routes.put("api.cloudservice.example", licence);
    }

    /** Puts another service in front of a host, for a test that looks at the requests themselves. */
    public void route(String host, Service service) {
        routes.put(host, service);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
            System.clearProperty(key);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("Stub servers listening on 127.0.0.1:" + server.port() + " (use it as HTTP and HTTPS proxy)");
        Thread.currentThread().join();
    }

    private static SSLContext loadTls(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw new IOException("Cannot load the stub TLS keystore " + path + " (made by the build with keytool)", e);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stub-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String tunnelHost = null;
            while (true) {
                Request request = Request.read(in, tunnelHost);
                if (request == null)
                    return;
                if (request.method.equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, request.host, s.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    tunnelHost = request.host;
                    in = new BufferedInputStream(ssl.getInputStream());
                    out = ssl.getOutputStream();
                    continue;
                }
                Service service = routes.get(request.host);
                Response response;
                try {
                    response = service == null ? Response.text(502, "No stand-in for host " + request.host) : service.handle(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = Response.text(500, String.valueOf(e));
                }
                response.write(out);
                if ("close".equalsIgnoreCase(request.header("connection")))
                    return;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One HTTP request, read off a plain or tunnelled connection. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        /** Whether it came through a CONNECT tunnel, that is over TLS. */
        public boolean secure;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        static Request read(InputStream in, String tunnelHost) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty())
                line = readLine(in);
            if (line == null)
                return null;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts.length > 1 ? parts[1] : "/";
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0)
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            if (r.method.equals("CONNECT")) {
                r.host = target.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                return r;
            }
            String rawQuery;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                URI uri = URI.create(target);
                r.host = uri.getHost();
                r.path = uri.getRawPath();
                rawQuery = uri.getRawQuery();
            } else {
                int q = target.indexOf('?');
                r.path = q < 0 ? target : target.substring(0, q);
                rawQuery = q < 0 ? null : target.substring(q + 1);
                r.host = tunnelHost != null ? tunnelHost : String.valueOf(r.header("host")).replaceFirst(":\\d+$", "");
            }
            r.host = r.host.toLowerCase(Locale.ROOT);
            r.secure = tunnelHost != null;
            r.query.putAll(decodeForm(rawQuery));
            r.body = readBody(in, r);
            return r;
        }

        private static byte[] readBody(InputStream in, Request r) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    body.write(in.readNBytes(size));
                while (!readLine(in).isEmpty()) {
                    // trailers
                }
            } else if (r.header("content-length") != null) {
                body.write(in.readNBytes(Integer.parseInt(r.header("content-length"))));
            }
            byte[] bytes = body.toByteArray();
            if ("gzip".equalsIgnoreCase(r.header("content-encoding")))
                bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
            return bytes;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r')
                    line.write(c);
            if (c == -1 && line.size() == 0)
                return null;
            return line.toString(StandardCharsets.UTF_8);
        }

        /** The urlencoded body, or an empty map. */
        public Map<String, String> form() {
            String type = String.valueOf(header("content-type"));
            if (type.startsWith("multipart/"))
                return new LinkedHashMap<>();
            return decodeForm(new String(body, StandardCharsets.UTF_8));
        }

        static Map<String, String> decodeForm(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            if (s == null || s.isEmpty())
                return map;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }

        /** The parts of a multipart/form-data body, in order. */
        public List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String type = String.valueOf(header("content-type"));
            int b = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
            if (b < 0)
                return parts;
            byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                    break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start);
                if (headEnd < 0 || next < 0)
                    break;
                Part part = new Part();
                for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = h.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        part.name = attribute(h, "name");
                        part.fileName = attribute(h, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        part.contentType = h.substring(13).trim();
                    }
                }
                int end = next - 2; // the CRLF before the delimiter
                part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                parts.add(part);
                pos = next;
            }
            return parts;
        }

        private static String attribute(String header, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++)
                    if (data[i + j] != pattern[j])
                        continue outer;
                return i;
            }
            return -1;
        }
    }

    public static class Part {
        public String name;
        public String fileName;
        public String contentType = "application/octet-stream";
        public byte[] data;
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object value) {
            return json(200, value);
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                    .append(status == 308 ? "Resume Incomplete" : status < 400 ? "OK" : status == 404 ? "Not Found" : "Error").append("\r\n");
            if (contentType != null)
                head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Content-Length: ").append(body.length).append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
    }
}
