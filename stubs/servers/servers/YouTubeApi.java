/*
 * Serves the resumable upload of videos.insert and videos.list from in-memory maps. Chunks are
 * joined by their Content-Range offset, and each finished video is stored under an id hashed from
 * its bytes. i1.ytimg.com gets generated thumbnails.
 */
package servers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the YouTube Data API v3 (www.googleapis.com) as the google-api-services-youtube
 * client calls it: the resumable upload of videos.insert (POST starts a session and answers its
 * Location; PUTs carry the bytes, in chunks with Content-Range, 308 until the last) and
 * videos.list. It keeps the bytes it received and hands out a video id; i1.ytimg.com serves a
 * small thumbnail for each id.
 */
public class YouTubeApi implements StubServer.Service {

    public static class Video {
        public String id;
        public String contentType;
        public byte[] bytes;
        public Map<String, Object> metadata;
        public String published;
    }

    private static class Session {
        Map<String, Object> metadata;
        String contentType;
        String part;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** The uploaded videos by id, in upload order. */
    public final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int counter;

    private static final String UPLOAD_PATH = "/upload/youtube/v3/videos";

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) throws IOException {
        if (request.host.equals("i1.ytimg.com"))
            return thumbnail(request.path);
        String auth = request.header("authorization");
        // Any non-empty bearer token passes, whereas YouTube validates the OAuth token and its
        // scopes.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
            return error(401, "required", "Login Required");
        if (request.path.equals(UPLOAD_PATH) && request.method.equals("POST")
                && "resumable".equals(request.query.get("uploadType"))) {
            Session session = new Session();
            String body = new String(request.body, StandardCharsets.UTF_8).trim();
            session.metadata = body.isEmpty() ? new LinkedHashMap<>() : castMap(Json.parse(body));
            session.contentType = request.header("x-upload-content-type");
            session.part = request.query.getOrDefault("part", "snippet");
            String uploadId = "upload" + (++counter);
            sessions.put(uploadId, session);
            return StubServer.Response.json(Json.obj()).header("Location",
                    "https://www.googleapis.com" + UPLOAD_PATH + "?uploadType=resumable&upload_id=" + uploadId);
        }
        if (request.path.equals(UPLOAD_PATH) && request.method.equals("PUT")) {
            Session session = sessions.get(request.query.get("upload_id"));
            if (session == null)
                return error(404, "notFound", "Upload session not found");
            // "bytes first-last/total", "bytes first-last/*" or "bytes */total"
            String range = request.header("content-range");
            long total = request.body.length;
            if (range != null) {
                String spec = range.replace("bytes", "").trim();
                String totalPart = spec.substring(spec.indexOf('/') + 1);
                total = totalPart.equals("*") ? -1 : Long.parseLong(totalPart);
                if (!spec.startsWith("*")) {
                    long first = Long.parseLong(spec.substring(0, spec.indexOf('-')));
                    if (first != session.received.size())
                        return resumeIncomplete(session);
                }
            }
            session.received.write(request.body);
            if (total < 0 || session.received.size() < total)
                return resumeIncomplete(session);
            sessions.remove(request.query.get("upload_id"));
            Video video = new Video();
            video.bytes = session.received.toByteArray();
            video.contentType = session.contentType;
            video.metadata = session.metadata;
            video.published = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            // The id is a SHA-256 of the bytes and the current video count, unlike YouTube, whose
            // ids do not depend on the uploaded content.
            video.id = videoId(video.bytes);
            videos.put(video.id, video);
            return StubServer.Response.json(resource(video, session.part));
        }
        if (request.path.equals("/youtube/v3/videos") && request.method.equals("GET")) {
            List<Object> items = new ArrayList<>();
            for (String id : request.query.getOrDefault("id", "").split(","))
                if (videos.containsKey(id.trim()))
                    items.add(resource(videos.get(id.trim()), request.query.getOrDefault("part", "snippet")));
            return StubServer.Response.json(Json.obj("kind", "youtube#videoListResponse", "items", items,
                    "pageInfo", Json.obj("totalResults", (long) items.size(), "resultsPerPage", (long) items.size())));
        }
        return error(404, "notFound", "Not found: " + request.method + " " + request.path);
    }

    private StubServer.Response resumeIncomplete(Session session) {
        StubServer.Response response = new StubServer.Response(308, null, new byte[0]);
        if (session.received.size() > 0)
            response.header("Range", "bytes=0-" + (session.received.size() - 1));
        return response;
    }

    /** The video resource with only the parts asked for. */
    private Map<String, Object> resource(Video video, String part) {
        Map<String, Object> full = new LinkedHashMap<>();
        Map<String, Object> snippet = castMap(video.metadata.getOrDefault("snippet", new LinkedHashMap<>()));
        Map<String, Object> status = castMap(video.metadata.getOrDefault("status", new LinkedHashMap<>()));
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        thumbnails.put("default", thumb(video.id, "default", 120, 90));
        thumbnails.put("medium", thumb(video.id, "mqdefault", 320, 180));
        thumbnails.put("high", thumb(video.id, "hqdefault", 480, 360));
        snippet.put("publishedAt", video.published);
        // The channel title is fixed whatever token uploaded the video, unlike YouTube, which
        // reports the owning channel.
        snippet.put("channelTitle", "Stub channel");
        snippet.put("thumbnails", thumbnails);
        // Every video reads as processed at once, with zero view, like and comment counts, while
        // YouTube reports a fresh upload as uploaded until processing ends.
        status.put("uploadStatus", "processed");
        status.putIfAbsent("privacyStatus", "public");
        full.put("snippet", snippet);
        full.put("status", status);
        full.put("statistics", Json.obj("viewCount", "0", "likeCount", "0", "commentCount", "0"));
        full.put("processingDetails", Json.obj("processingStatus", "succeeded"));
        full.put("fileDetails", Json.obj("fileSize", Long.toString(video.bytes.length), "fileType", "video"));
        Map<String, Object> result = Json.obj("kind", "youtube#video", "id", video.id);
        for (String p : part.split(","))
            if (full.containsKey(p.trim()))
                result.put(p.trim(), full.get(p.trim()));
        return result;
    }

    private static Map<String, Object> thumb(String id, String name, long width, long height) {
        return Json.obj("url", "https://i1.ytimg.com/vi/" + id + "/" + name + ".jpg", "width", width, "height", height);
    }

    private String videoId(byte[] bytes) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(bytes);
            sha.update(Integer.toString(videos.size()).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sha.digest()).substring(0, 11);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** /vi/{id}/{name}.jpg: a plain image in a colour taken from the id, sized as the name says. */
    private StubServer.Response thumbnail(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("vi") || !videos.containsKey(parts[2]))
            return StubServer.Response.text(404, "No such thumbnail");
        int width = parts[3].startsWith("mq") ? 320 : parts[3].startsWith("hq") ? 480 : 120;
        int height = parts[3].startsWith("mq") ? 180 : parts[3].startsWith("hq") ? 360 : 90;
        // The thumbnail is a flat colour with a white triangle, not a frame of the uploaded video
        // as on YouTube.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(parts[2].hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] { width * 2 / 5, width * 2 / 5, width * 3 / 5 },
                new int[] { height / 3, height * 2 / 3, height / 2 }, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return new StubServer.Response(200, "image/jpeg", out.toByteArray());
    }

    private static StubServer.Response error(int code, String reason, String message) {
        return StubServer.Response.json(code, Json.obj("error", Json.obj(
                "errors", List.of(Json.obj("domain", "global", "reason", reason, "message", message)),
                "code", (long) code, "message", message)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : new LinkedHashMap<>();
    }
}
