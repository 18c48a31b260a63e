/*
 * Answers the camera's JSON commands from in-memory state and a folder on this machine; starting a
 * recording or a capture only changes app_status and writes no clip or photo into that folder,
 * unlike a real dash camera, which writes them to its card.
 */
package servers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi dash camera (a device, so a plain stand-in). It speaks the Ambarella JSON
 * protocol that com.zenlavik.camera.control.AmbaControl uses: requests and replies on 127.0.0.1
 * port 7878, raw file bytes both ways on port 8787. The folder it is given is the camera's
 * /tmp/fuse_d/; record and photo state and a few settings live in memory. It only answers
 * requests, one at a time; the messages it sends unasked are the protocol's get_file_complete
 * after a file's bytes, and put_file_complete (or put_file_fail) once an uploaded file has come.
 * Run alone: java servers.CameraStandIn FOLDER
 */
public class CameraStandIn {
    public static final int PORT_COMMAND = 7878;
    public static final int PORT_DATA = 8787;
    static final String ROOT = "/tmp/fuse_d/";

    /**
     * Pace of the data port in bytes per millisecond, about a camera's Wi-Fi.
     */
    public volatile int bytesPerMs = 4096;

    private final File root;
    private ServerSocket commandServer, dataServer;
    private Thread commandLoop, dataLoop;
    private volatile Socket dataSocket;
    private final Object dataLock = new Object();

    private int token = -1, nextToken = 1;
    private String status = "idle", pwd = ROOT;
    private long recordStart;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String[]> options = new HashMap<>();
    private final Map<String, String> permissions = new HashMap<>();

    private Thread sender;
    private volatile boolean cancelled;
    private volatile long sent;
    private Upload upload;

    public CameraStandIn(File root) {
        this.root = root;
        setting("app_status", "idle", "readonly", "idle", "vf", "record", "capture");
        setting("stream_out_type", "rtsp", "settable", "rtsp", "none");
        setting("video_resolution", "1920x1080 30P 16:9", "settable", "1920x1080 30P 16:9", "1280x720 60P 16:9", "1280x720 30P 16:9");
        setting("video_quality", "S.Fine", "settable", "S.Fine", "Fine", "Normal");
        setting("video_loop_rec", "3 MIN", "settable", "off", "1 MIN", "3 MIN", "5 MIN");
        setting("microphone", "on", "settable", "on", "off");
        setting("driver_id", "STANDIN01", "settable");
    }

    private void setting(String key, String value, String permission, String... choices) {
        values.put(key, value);
        permissions.put(key, permission);
        if (choices.length > 0) options.put(key, choices);
    }

    public CameraStandIn start() throws IOException {
        commandServer = listen(PORT_COMMAND);
        dataServer = listen(PORT_DATA);
        commandLoop = thread(() -> {
            while (!commandServer.isClosed()) {
                Socket s = accept(commandServer);
                if (s != null) thread(() -> serveCommands(s));
            }
        });
        dataLoop = thread(() -> {
            while (!dataServer.isClosed()) {
                Socket s = accept(dataServer);
                if (s == null) continue;
                synchronized (dataLock) {
                    dataSocket = s;
                    dataLock.notifyAll();
                }
                thread(() -> {
                    // The app closes the data port when its queue runs empty.
                    try {
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = s.getInputStream().read(buffer)) != -1) receive(buffer, n);
                    } catch (IOException | JSONException ignored) {
                    }
                    synchronized (dataLock) {
                        if (dataSocket == s) dataSocket = null;
                    }
                    close(s);
                });
            }
        });
        return this;
    }

    public void stop() {
        stopSending();
        close(commandServer);
        close(dataServer);
        close(dataSocket);
        try {
            // The port is free again once the accepting threads have let go of it.
            commandLoop.join(2000);
            dataLoop.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private static Socket accept(ServerSocket server) {
        try {
            return server.accept();
        } catch (IOException e) {
            return null;
        }
    }

    private static Thread thread(Runnable r) {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads JSON objects back to back (no delimiter) and answers each before reading the next.
     */
    private void serveCommands(Socket s) {
        try {
            Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            StringBuilder text = new StringBuilder();
            int depth = 0, c;
            boolean quoted = false, escaped = false;
            while ((c = in.read()) != -1) {
                if (depth == 0 && c != '{') continue;
                text.append((char) c);
                if (escaped) escaped = false;
                else if (quoted) {
                    if (c == '\\') escaped = true;
                    else if (c == '"') quoted = false;
                } else if (c == '"') quoted = true;
                else if (c == '{') depth++;
                else if (c == '}' && --depth == 0) {
                    JSONObject reply;
                    synchronized (this) {
                        reply = answer(new JSONObject(text.toString()), out);
                    }
                    if (reply != null) write(out, reply);
                    text.setLength(0);
                }
            }
        } catch (IOException | JSONException e) {
            // the app went away or sent something that is not JSON: drop the connection
        } finally {
            close(s);
        }
    }

    private static void write(OutputStream out, JSONObject message) throws IOException {
        synchronized (out) {
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private JSONObject answer(JSONObject req, OutputStream out) throws JSONException, IOException {
        // An acknowledgement carries rval and gets no reply.
        if (req.has("rval")) return null;
        int id = req.optInt("msg_id");
        JSONObject rep = new JSONObject().put("rval", 0).put("msg_id", id);
        if (id == 257) {
            token = nextToken++;
            return rep.put("param", token);
        }
        if (req.optInt("token", -1) != token) return rep.put("rval", -4);
        String param = req.optString("param", null);
        File file = local(param);
        switch (id) {
        case 258:
            token = -1;
            break;
        case 11:
            rep.put("brand", "Stand-in").put("model", "Dash camera stand-in").put("chip", "A7L").put("fw_ver", "1.0.0")
                    .put("api_ver", "2.0.0").put("media_folder", ROOT + "DCIM/").put("event_folder", ROOT + "EVENT/");
            break;
        case 3: {
            JSONArray list = new JSONArray();
            for (String key : values.keySet()) list.put(new JSONObject().put(key, value(key)));
            rep.put("param", list);
            break;
        }
        case 9:
            if (!values.containsKey(param)) return rep.put("rval", -9);
            rep.put("param", param).put("permission", permissions.get(param));
            if (options.containsKey(param)) rep.put("options", new JSONArray(Arrays.asList(options.get(param))));
            break;
        case 1: {
            String key = req.optString("type");
            if (!values.containsKey(key)) return rep.put("rval", -9);
            rep.put("type", key).put("param", value(key));
            break;
        }
        case 2: {
            String key = req.optString("type");
            String value = req.optString("param", null);
            if (!values.containsKey(key) || !"settable".equals(permissions.get(key)) || value == null
                    || options.containsKey(key) && !Arrays.asList(options.get(key)).contains(value)) return rep.put("rval", -14);
            values.put(key, value);
            rep.put("type", key).put("param", value);
            break;
        }
        case 5:
            rep.put("param", root.getUsableSpace() / 1024);
            break;
        case 13:
            rep.put("param", "adapter");
            break;
        case 259:
            if (status.equals("idle")) status = "vf";
            break;
        case 260:
            if (status.equals("record") || status.equals("capture")) return rep.put("rval", -21);
            status = "idle";
            break;
        case 513:
        case 769:
            if (!status.equals("idle") && !status.equals("vf")) return rep.put("rval", -21);
            status = id == 513 ? "record" : "capture";
            recordStart = System.currentTimeMillis();
            break;
        case 514:
        case 770:
            if (!status.equals(id == 514 ? "record" : "capture")) return rep.put("rval", -21);
            status = "idle";
            break;
        case 515:
            rep.put("param", status.equals("record") ? (System.currentTimeMillis() - recordStart) / 1000 : 0);
            break;
        case 1284:
            rep.put("pwd", pwd);
            break;
        case 1283:
            if (file == null || !file.isDirectory()) return rep.put("rval", -26);
            pwd = file.equals(root) ? ROOT : ROOT + root.toPath().relativize(file.toPath()).toString().replace('\\', '/') + "/";
            break;
        case 1282: {
            JSONArray listing = new JSONArray();
            File[] children = local(pwd).listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File f : children) {
                    listing.put(new JSONObject().put(f.getName() + (f.isDirectory() ? "/" : ""), (f.isDirectory() ? 0 : f.length()) + " bytes|" + date(f)));
                }
            }
            rep.put("listing", listing);
            break;
        }
        case 1281:
            if (file == null || !file.isFile() || !file.delete()) return rep.put("rval", -26);
            break;
        case 1026:
            if (file == null || !file.isFile()) return rep.put("rval", -26);
            rep.put("size", file.length()).put("date", date(file)).put("media_type", isVideo(file) ? "mov" : "jpg");
            break;
        case 1025: {
            if (file == null || !file.isFile()) return rep.put("rval", -26);
            // A photo's thumbnail here is the whole photo file, sent unchanged, where a camera
            // sends a small preview image.
            byte[] thumb = isVideo(file) ? placeholder() : Files.readAllBytes(file.toPath());
            rep.put("size", thumb.length).put("md5sum", md5(thumb));
            write(out, rep);
            startSending(new ByteArrayInputStream(thumb), null, null);
            return null;
        }
        case 1285: {
            if (file == null || !file.isFile()) return rep.put("rval", -26);
            InputStream in = new FileInputStream(file);
            in.skip(Math.min(req.optLong("offset"), file.length()));
            // The size is the whole file's: the app counts a resumed download from the bytes it holds.
            rep.put("size", file.length());
            write(out, rep);
            startSending(in, out, new JSONObject().put("msg_id", 7).put("type", "get_file_complete").put("param", param));
            return null;
        }
        case 1286:
            if (file == null || file.isDirectory()) return rep.put("rval", -26);
            upload = new Upload(file, param, req.optLong("size"), req.optString("md5sum"), out);
            break;
        case 1287:
            stopSending();
            rep.put("transferred_size", sent);
            break;
        default:
            return rep.put("rval", -23);
        }
        return rep;
    }

    /**
     * Bytes on the data port go to the file that 1286 announced; with none announced they are dropped.
     */
    private synchronized void receive(byte[] data, int n) throws IOException, JSONException {
        if (upload != null && upload.receive(data, n)) upload = null;
    }

    /**
     * A file that 1286 announced: written as its bytes come, then put_file_complete, or
     * put_file_fail when the bytes do not match the md5sum.
     */
    private static class Upload {
        final File file;
        final String path, md5;
        final OutputStream notifyOut, data;
        long left;

        Upload(File file, String path, long size, String md5, OutputStream notifyOut) throws IOException {
            this.file = file;
            this.path = path;
            this.md5 = md5;
            this.notifyOut = notifyOut;
            left = size;
            data = new FileOutputStream(file);
        }

        /** True once the whole file has come. */
        boolean receive(byte[] bytes, int n) throws IOException, JSONException {
            data.write(bytes, 0, (int) Math.min(n, left));
            left -= n;
            if (left > 0) return false;
            data.close();
            String type = md5(Files.readAllBytes(file.toPath())).equals(md5) ? "put_file_complete" : "put_file_fail";
            write(notifyOut, new JSONObject().put("msg_id", 7).put("type", type).put("param", path));
            return true;
        }
    }

    private String value(String key) {
        return key.equals("app_status") ? status : values.get(key);
    }

    /**
     * The local file for a camera path under /tmp/fuse_d/, relative paths taken from pwd; null
     * outside it.
     */
    private File local(String path) {
        if (path == null) return null;
        String p = path.startsWith("/") ? path : pwd + path;
        if (!(p + "/").startsWith(ROOT) || p.contains("..")) return null;
        return new File(root, p.length() > ROOT.length() ? p.substring(ROOT.length()) : "");
    }

    static String date(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
    }

    static boolean isVideo(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".ts");
    }

    /**
     * The stand-in decodes no video: a video's thumbnail is a plain grey 160x90 JPEG.
     */
    static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, Color.GRAY.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the bytes on the data port at the set pace, then the notice, unless 1287 cancels first.
     */
    private void startSending(final InputStream in, final OutputStream notifyOut, final JSONObject notice) {
        stopSending();
        cancelled = false;
        sent = 0;
        sender = new Thread(() -> {
            try {
                Socket s;
                synchronized (dataLock) {
                    long end = System.currentTimeMillis() + 3000;
                    while ((s = dataSocket) == null && System.currentTimeMillis() < end) dataLock.wait(100);
                }
                if (s == null) return;
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                    sent += n;
                    Thread.sleep(Math.max(1, n / Math.max(1, bytesPerMs)));
                }
                if (!cancelled && notice != null) write(notifyOut, notice);
            } catch (IOException | InterruptedException e) {
                // the app closed the data port
            } finally {
                close(in);
            }
        }, "camera-stand-in-data");
        sender.setDaemon(true);
        sender.start();
    }

    private void stopSending() {
        cancelled = true;
        if (sender != null) {
            try {
                sender.join(5000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn(new File(args.length > 0 ? args[0] : ".")).start();
        System.out.println("camera stand-in on 127.0.0.1:" + PORT_COMMAND + "/" + PORT_DATA + ", serving " + camera.root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
