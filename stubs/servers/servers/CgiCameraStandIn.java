package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Wi-Fi dash camera of the CGI kind (platform "ait"; a device, so a plain
 * stand-in). It answers the Config.cgi requests that com.zenlavik.camera.cgi.CgiCamera sends, on
 * an ephemeral port of 127.0.0.1 (the library takes "127.0.0.1:port" as the camera's address):
 * get of properties ("Camera.Menu.*" or one name) as "code, OK, name=value lines"; set of the
 * menu settings, the Wi-Fi name and key, and "Video" (record toggles recording, capture takes a
 * photo, PMP and mute toggle those states); dir, the folder listing in pages, as XML followed by
 * the code; del. The folder it is given is the card, /SD/; its files are served at their path,
 * their small pictures under /thumb/. Each state change goes as a UDP datagram "name=value" to
 * port 49142 on 127.0.0.1, where the library listens. Error replies carry code 1.
 * Run alone: java servers.CgiCameraStandIn FOLDER
 */
public class CgiCameraStandIn {
    public static final int NOTIFICATION_PORT = 49142;
    static final String CARD = "/SD/";
    private static final String RECORD = "Camera.Preview.MJPEG.status.record", RECORD_TIME = "Camera.Preview.MJPEG.status.recordtime";

    private final File root;
    private HttpServer server;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, List<String>> choices = new LinkedHashMap<>();
    private long recordStart;
    private int photos;

    public CgiCameraStandIn(File root) {
        this.root = root;
        values.put("Vendor.DeviceInfo.model", "CGI camera stand-in");
        values.put("Vendor.DeviceInfo.brand", "Stand-in");
        values.put("Vendor.DeviceInfo.Record.VideoFolder", CARD + "Normal");
        values.put("Vendor.DeviceInfo.Record.EventFolder", CARD + "Event");
        values.put("Vendor.DeviceInfo.Record.ParkingFolder", CARD + "Parking");
        values.put("Vendor.DeviceInfo.Record.PhotoFolder", CARD + "Photo");
        values.put(RECORD, "Standby");
        values.put(RECORD_TIME, "0");
        values.put("Camera.Preview.MJPEG.status.PMP", "Driving");
        values.put("Camera.Preview.MJPEG.status.mute", "Off");
        values.put("Camera.Preview.RTSP.av", "1");
        setting("Camera.Menu.AWB", "Auto", "Daylight", "Cloudy", "Fluorescent1", "Fluorescent2", "Fluorescent3", "Incandescent");
        setting("Camera.Menu.Flicker", "60Hz", "50Hz");
        setting("Camera.Menu.VideoRes", "1080P30", "720P30", "720P60", "VGA");
        values.put("Camera.Menu.FWversion", "1.0.0");
        values.put("Net.WIFI_AP.SSID", "STANDIN-CAM");
        values.put("Net.WIFI_AP.CryptoKey", "12345678");
    }

    /** A menu setting: its value, then the others it takes. */
    private void setting(String name, String value, String... others) {
        values.put(name, value);
        List<String> all = new ArrayList<>(Arrays.asList(others));
        all.add(value);
        choices.put(name, all);
    }

    public CgiCameraStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cgi-camera-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The camera's address as the library takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/cgi-bin/Config.cgi")) {
            synchronized (this) {
                body = config(pairs(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            boolean thumb = path.startsWith("/thumb/");
            File file = local(thumb ? CARD + path.substring(7) : path);
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = thumb && CameraStandIn.isVideo(file) ? CameraStandIn.placeholder() : Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's name=value pairs in order; a name may come more than once. */
    private static List<String[]> pairs(String query) throws IOException {
        List<String[]> pairs = new ArrayList<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) pairs.add(new String[]{pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8")});
        }
        return pairs;
    }

    private String config(List<String[]> query) throws IOException {
        String action = query.isEmpty() ? "" : query.get(0)[1];
        String property = query.size() > 1 ? query.get(1)[1] : "";
        switch (action) {
        case "get": {
            if (!values.get(RECORD).equals("Standby")) values.put(RECORD_TIME, String.valueOf(System.currentTimeMillis() - recordStart));
            StringBuilder reply = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                String name = e.getKey();
                if (property.endsWith(".*") ? name.startsWith(property.substring(0, property.length() - 1)) : name.equals(property))
                    reply.append(name).append('=').append(e.getValue()).append('\n');
            }
            return reply.length() == 0 ? error() : ok() + reply;
        }
        case "set":
            // property=...&value=... pairs, each applied in turn
            for (int i = 1; i + 1 < query.size(); i += 2) {
                if (!set(query.get(i)[1], query.get(i + 1)[1])) return error();
            }
            return ok();
        case "dir":
            return listing(property, query);
        case "del": {
            File file = local(property.replace('$', '/'));
            return file != null && file.isFile() && file.delete() ? ok() : error();
        }
        default:
            return error();
        }
    }

    private boolean set(String property, String value) throws IOException {
        if (property.equals("Video")) {
            switch (value) {
            case "record":
                boolean start = values.get(RECORD).equals("Standby");
                recordStart = System.currentTimeMillis();
                values.put(RECORD_TIME, "0");
                return change(RECORD, start ? "Recording" : "Standby");
            case "capture":
                File photo = new File(root, "Photo/IMG" + String.format("%04d", ++photos) + ".JPG");
                photo.getParentFile().mkdirs();
                Files.write(photo.toPath(), CameraStandIn.placeholder());
                return true;
            case "PMP":
                return change("Camera.Preview.MJPEG.status.PMP", values.get("Camera.Preview.MJPEG.status.PMP").equals("Driving") ? "Parking" : "Driving");
            case "mute":
                return change("Camera.Preview.MJPEG.status.mute", values.get("Camera.Preview.MJPEG.status.mute").equals("Off") ? "On" : "Off");
            default:
                return false;
            }
        }
        // a menu setting comes by its last name and takes one of its values; the Wi-Fi ones take any
        String name = property.startsWith("Net.WIFI_AP.") ? property : "Camera.Menu." + property;
        List<String> allowed = choices.get(name);
        boolean taken = allowed != null ? allowed.contains(value) : name.startsWith("Net.WIFI_AP.") && values.containsKey(name);
        return taken && change(name, value);
    }

    /** Sets the value and tells the app in a datagram. */
    private boolean change(String name, String value) throws IOException {
        values.put(name, value);
        byte[] message = (name + "=" + value).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), NOTIFICATION_PORT));
        }
        return true;
    }

    /** count entries of the folder from the entry from, newest first, as XML followed by the code. */
    private String listing(String folder, List<String[]> query) {
        File dir = local("/" + folder + "/");
        if (dir == null || !dir.isDirectory()) return error();
        int count = 16, from = 0;
        for (String[] pair : query) {
            if (pair[0].equals("count")) count = Integer.parseInt(pair[1]);
            if (pair[0].equals("from")) from = Integer.parseInt(pair[1]);
        }
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DCIM>");
        for (int i = from; i < Math.min(files.length, from + count); i++) {
            File f = files[i];
            xml.append("<file><name>").append("/").append(folder).append("/").append(f.getName()).append("</name>")
                    .append("<format>").append(CameraStandIn.isVideo(f) ? "mov" : "jpeg").append("</format>")
                    .append("<size>").append(f.length()).append("</size>")
                    .append("<attr>").append(f.canWrite() ? "RW" : "R").append("</attr>")
                    .append("<time>").append(CameraStandIn.date(f)).append("</time></file>");
        }
        return xml.append("</DCIM>\n").append(ok()).toString();
    }

    /** The local file for a path on the card (/SD/...); null outside it. */
    private File local(String path) {
        if (!path.startsWith(CARD) || path.contains("..")) return null;
        return new File(root, path.substring(CARD.length()));
    }

    private static String ok() {
        return "0\nOK\n";
    }

    private static String error() {
        return "1\nERROR\n";
    }

    public static void main(String[] args) throws Exception {
        CgiCameraStandIn camera = new CgiCameraStandIn(new File(args.length > 0 ? args[0] : ".")).start();
        System.out.println("CGI camera stand-in on " + camera.address() + ", serving " + camera.root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
