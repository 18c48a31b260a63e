package servers;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend (api.example, wants.example and service.example under
 * /mitubews/v1): accounts and sign-in tokens, profile and points, wants, shares, replies and
 * sub-replies, follow, reply-later, reports, helpful, edits, deletes, attachments and their views,
 * location logs, subscriptions and notifications, all held in memory. Answers are JSON objects with
 * "error"; a refusal is HTTP 200 with "error": true and its code at the start of "message".
 * The item fields are the names that the app's objects.* read (DataManager's column names).
 * Sign-in and sign-up (POST /login) come only over HTTPS; over plain HTTP they get a 403.
 */
public class Backend implements StubServer.Service {

    public static final String PREFIX = "/mitubews/v1";
    public static final int START_POINTS = 10;
    public static final int HELPFUL_POINTS = 5;
    public static final int POST_EXPERIENCE = 10;
    public static final double REGION_KM = 100, NEARBY_KM = 5;
    private static final List<String> SHARE_TYPES = List.of("general");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    public static class Account {
        public long id;
        public int type;
        public String account = "", email = "", password = "", firstName = "", lastName = "", country = "", photo = "";
        public String key = UUID.randomUUID().toString().replace("-", "");
        public String activationCode = UUID.randomUUID().toString();
        public boolean activated;
        public boolean alert = true;
        public int points = START_POINTS, level = 1, experience;
        public final Set<Long> following = new LinkedHashSet<>(), replyLater = new LinkedHashSet<>();
        public final List<String> deviceTokens = new ArrayList<>();
        public final List<String[]> fixes = new ArrayList<>();
        public final List<Map<String, Object>> notifications = new ArrayList<>();
        public final Set<Object> unread = new LinkedHashSet<>();

        public String name() {
            return lastName.isEmpty() ? firstName : firstName + " " + lastName;
        }
    }

    /** A want, share, reply or sub-reply; one id sequence for all, so ids never collide. */
    public static class Post {
        public long id;
        public String kind; // "want", "share", "reply"
        public Account owner;
        public Post parent; // a reply's want or share, a sub-reply's reply
        public String type = "", subtype = "", content = "", created, occurred = "", radius = "";
        public long dueTime;
        public String longitude = "", latitude = "", address = "", city = "", country = "";
        public Attachment attachment;
        public int editCount;
        public boolean helpful;
        public final Set<Long> followers = new LinkedHashSet<>();
        public final Map<Long, String> reports = new LinkedHashMap<>();
        public final List<String[]> track = new ArrayList<>();
    }

    public static class Attachment {
        public long id;
        public String media = "photo", mtype = "", url = "", thumbnail = "", recorded = "", contentType = "";
        public int views;
        public byte[] bytes;
    }

    public static class Mail {
        public final String to, link;

        Mail(String to, String link) {
            this.to = to;
            this.link = link;
        }
    }

    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    /** Activation mails sent, each with the link that activates its account. */
    public final List<Mail> mails = new ArrayList<>();
    private long nextAccount = 1, nextId = 1000;

    // ---------------------------------------------------------------- for tests and the start

    /** An activated own account (type 1); password as the app sends it (MTEncoder.encrypt). */
    public synchronized Account addAccount(String email, String password, String firstName) {
        Account a = newAccount(1, email, password, firstName);
        a.activated = true;
        return a;
    }

    public synchronized Account accountByEmail(String email) {
        for (Account a : accounts.values())
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    public synchronized List<Post> posts(String kind) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values())
            if (p.kind.equals(kind))
                list.add(p);
        return list;
    }

    // ---------------------------------------------------------------- routing

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) {
        if (!r.path.startsWith(PREFIX + "/"))
            return StubServer.Response.text(404, "Not found");
        String[] p = r.path.substring(PREFIX.length() + 1).split("/");
        Map<String, String> form = r.form();
        Account me = accountByKey(r.header("authorization"));
        String m = r.method;
        String first = p[0];

        if (first.equals("attachments") && p.length == 3 && m.equals("GET"))
            return attachmentBytes(p[1], p[2]);
        if (first.equals("login") && p.length == 1 && !r.secure)
            return StubServer.Response.text(403, "Sign-in and sign-up take HTTPS only");
        if (first.equals("login"))
            return p.length == 1 ? login(form) : identify(m.equals("GET") ? r.query : form);
        if (first.equals("public_wants") || first.equals("public_shares"))
            return list(first.substring(7), r.query, null);
        if (p.length == 2 && m.equals("GET") && (first.equals("wants") || first.equals("shares") || first.equals("replies")))
            return one(p[1], first, r.query, me);
        if (p.length == 3 && p[2].equals("public_replies"))
            return replies(p[1], r.query, null);
        if (me == null)
            return StubServer.Response.json(401, error("Unauthorized: sign in first"));

        switch (first) {
            case "profile":
                return m.equals("GET") ? ok(profile(me)) : updateProfile(me, form);
            case "subscriptions":
                return subscription(me, m, form);
            case "notifications":
                return notifications(me, p.length > 1 ? "new_count" : r.query.getOrDefault("filter", "history"), r.query);
            case "attachments":
                return p.length == 1 ? upload(r) : viewing(p[1]);
            case "locations":
                return locations(me, r, p.length == 3 ? p[2] : null);
            case "wants":
            case "shares":
                if (p.length == 1)
                    return m.equals("GET") ? list(first, r.query, me) : newPost(me, first.substring(0, first.length() - 1), form);
                break;
            default:
                break;
        }
        Post post = p.length > 1 ? find(p[1]) : null;
        if (post == null || !plural(post.kind).equals(first))
            return StubServer.Response.json(404, error("Not found: " + r.path));
        String action = p.length > 2 ? p[2] : "";
        switch (action) {
            case "":
                if (m.equals("PUT"))
                    return edit(me, post, form);
                if (m.equals("DELETE"))
                    return delete(me, post);
                if (post.kind.equals("reply"))
                    return newReply(me, post, form); // POST /replies/{id}: a sub-reply
                break;
            case "replies":
                if (!post.kind.equals("reply"))
                    return m.equals("GET") ? replies(p[1], r.query, me) : newReply(me, post, form);
                break;
            case "following":
                return follow(me, post, m);
            case "reply_later":
                return replyLater(me, post, m);
            case "reporting":
                return report(me, post, m, form);
            default:
                break;
        }
        return StubServer.Response.json(404, error("Not found: " + r.method + " " + r.path));
    }

    private static String plural(String kind) {
        return kind.equals("reply") ? "replies" : kind + "s";
    }

    // ---------------------------------------------------------------- accounts

    private StubServer.Response login(Map<String, String> f) {
        int type = parseInt(f.get("type"), 1);
        String account = f.getOrDefault("account", "").trim();
        String password = f.getOrDefault("password", "");
        boolean signUp = "1".equals(f.get("mode"));
        Account a = null;
        for (Account each : accounts.values())
            if (each.type == type && each.account.equalsIgnoreCase(account))
                a = each;
        if (type == 1 && signUp) {
            if (a != null)
                return ok(error("EM0016 The email is already registered"));
            if (account.isEmpty() || password.isEmpty())
                return ok(error("EM0011 An email and a password are needed"));
            a = newAccount(1, account, password, f.getOrDefault("first_name", ""));
            a.lastName = f.getOrDefault("last_name", "");
            a.country = f.getOrDefault("locate_country", "");
            sendActivationMail(a);
            return ok(Json.obj("error", false, "user_id", a.id));
        }
        if (type != 1 && a == null && signUp && !account.isEmpty()) {
            // Google and Facebook accounts are made at their first sign-in
            a = newAccount(type, account, password, f.getOrDefault("first_name", ""));
            a.email = f.getOrDefault("email", type == 2 ? account : "");
            a.photo = f.getOrDefault("photo", "");
            a.country = f.getOrDefault("locate_country", "");
            a.activated = true;
        }
        if (a == null || !a.password.equals(password))
            return ok(error("EM0011 Wrong account or password"));
        if (!a.activated)
            return ok(error("EM0013 The account is not activated yet"));
        return ok(Json.obj("error", false, "user_key", a.key, "user_id", a.id, "notification", a.alert));
    }

    /** POST type=resendActivateMail, or GET type=activate&code=... (the link in the mail). */
    private StubServer.Response identify(Map<String, String> f) {
        String type = f.getOrDefault("type", "");
        if (type.equals("activate")) {
            for (Account a : accounts.values())
                if (a.activationCode.equals(f.get("code"))) {
                    a.activated = true;
                    return ok(Json.obj("error", false, "message", "Account activated"));
                }
            return ok(error("Unknown activation code"));
        }
        if (!type.equals("resendActivateMail"))
            return ok(error("Unknown request " + type));
        for (Account a : accounts.values())
            if (a.account.equalsIgnoreCase(f.getOrDefault("account", "")) && a.password.equals(f.get("password"))) {
                if (!a.activated)
                    sendActivationMail(a);
                return ok(Json.obj("error", false));
            }
        return ok(error("EM0011 Wrong account or password"));
    }

    private Account newAccount(int type, String account, String password, String firstName) {
        Account a = new Account();
        a.id = nextAccount++;
        a.type = type;
        a.account = account;
        a.email = type == 1 ? account : "";
        a.password = password;
        a.firstName = firstName;
        accounts.put(a.id, a);
        return a;
    }

    private void sendActivationMail(Account a) {
        mails.add(new Mail(a.email, "http://api.example" + PREFIX + "/login/identify?type=activate&code=" + a.activationCode));
    }

    private Account accountByKey(String key) {
        if (key == null || key.isEmpty())
            return null;
        for (Account a : accounts.values())
            if (a.key.equals(key.trim()))
                return a;
        return null;
    }

    private Map<String, Object> profile(Account a) {
        int rank = 1;
        for (Account other : accounts.values())
            if (other.experience > a.experience || other.level > a.level)
                rank++;
        int wants = 0, shares = 0;
        for (Post p : posts.values())
            if (p.owner == a && p.parent == null && p.kind.equals("want"))
                wants++;
            else if (p.owner == a && p.kind.equals("share"))
                shares++;
        return Json.obj("error", false, "id", a.id, "name", a.name(), "email", a.email, "photo", a.photo,
                "locate_country", a.country,
                "property", Json.obj("point", a.points, "level", a.level, "experience", a.experience,
                        "experience_up", a.level * 100, "rank", rank),
                "summary", Json.obj("total_wants", wants, "total_shares", shares,
                        "total_follows", a.following.size(), "total_reply_laters", a.replyLater.size()));
    }

    private StubServer.Response updateProfile(Account a, Map<String, String> f) {
        String name = f.containsKey("name") ? f.get("name") : f.get("first_name");
        if (name != null && !name.trim().isEmpty()) {
            a.firstName = name.trim();
            a.lastName = f.getOrDefault("last_name", "");
        }
        if (f.containsKey("photo"))
            a.photo = f.get("photo");
        if (f.containsKey("locate_country"))
            a.country = f.get("locate_country");
        return ok(profile(a));
    }

    private StubServer.Response subscription(Account a, String method, Map<String, String> f) {
        if (method.equals("DELETE")) {
            a.deviceTokens.clear();
            a.alert = false;
        } else {
            String token = f.getOrDefault("device_token", "");
            if (token.isEmpty())
                return ok(error("A device token is needed"));
            if (!a.deviceTokens.contains(token))
                a.deviceTokens.add(token);
            a.alert = true;
        }
        return ok(Json.obj("error", false, "notification", a.alert));
    }

    private void gainExperience(Account a, int amount) {
        a.experience += amount;
        while (a.level < 5 && a.experience >= a.level * 100) {
            a.experience -= a.level * 100;
            a.level++;
        }
    }

    // ---------------------------------------------------------------- posts

    private StubServer.Response newPost(Account me, String kind, Map<String, String> f) {
        Post post = new Post();
        post.kind = kind;
        post.type = f.getOrDefault("type", "general");
        if (kind.equals("want") && !post.type.equals("general") && !post.type.equals("instant"))
            return ok(error("Unknown want type " + post.type));
        post.subtype = f.getOrDefault("subtype", "");
        fill(me, post, f);
        if (kind.equals("want") && post.content.isEmpty())
            return ok(error("The content is empty"));
        if (kind.equals("share") && post.attachment == null)
            return ok(error("A share needs its video"));
        if (post.type.equals("instant")) {
            // an instant want runs for due_time seconds and costs points: 10 beyond a day, else 5
            post.dueTime = parseInt(f.get("due_time"), 0);
            post.radius = f.getOrDefault("radius", "");
            if (post.dueTime <= 0)
                return ok(error("An instant want needs its duration"));
            int cost = post.dueTime > 86400 ? 10 : 5;
            if (me.points < cost)
                return ok(error("EM0152 Not enough points: " + cost + " needed, " + me.points + " held"));
            me.points -= cost;
        } else {
            post.occurred = f.getOrDefault("occurred", "");
        }
        store(me, post);
        return ok(Json.obj("error", false, kind + "_id", post.id));
    }

    private StubServer.Response newReply(Account me, Post parent, Map<String, String> f) {
        if (parent.kind.equals("reply") && parent.parent != null && parent.parent.kind.equals("reply"))
            parent = parent.parent; // a sub-reply to a sub-reply goes under the same reply
        Post reply = new Post();
        reply.kind = "reply";
        reply.parent = parent;
        fill(me, reply, f);
        if (reply.content.isEmpty() && reply.attachment == null)
            return ok(error("The reply is empty"));
        store(me, reply);
        boolean sub = parent.kind.equals("reply");
        Post source = sub ? parent.parent : parent;
        notify(parent.owner, me, sub ? "sub_reply" : "reply", source, sub ? parent : reply, sub ? reply : null);
        if (sub && source.owner != parent.owner)
            notify(source.owner, me, "sub_reply", source, parent, reply);
        return ok(Json.obj("error", false, "reply_id", reply.id, sub ? "parent_id" : parent.kind + "_id", parent.id));
    }

    private void fill(Account me, Post post, Map<String, String> f) {
        post.owner = me;
        post.content = f.getOrDefault("content", "").trim();
        post.longitude = f.getOrDefault("longitude", "");
        post.latitude = f.getOrDefault("latitude", "");
        post.address = f.getOrDefault("address", "");
        post.city = f.getOrDefault("city", "");
        post.country = f.getOrDefault("country", "");
        Attachment attachment = f.containsKey("attach_id") ? attachments.get(parseLong(f.get("attach_id"))) : null;
        if (attachment == null && f.containsKey("attach_url")) {
            attachment = new Attachment();
            attachment.id = nextId++;
            attachment.media = f.getOrDefault("attach_media", "video");
            attachment.mtype = f.getOrDefault("attach_type", "");
            attachment.url = f.get("attach_url");
            attachment.thumbnail = f.getOrDefault("attach_thumb_url", "");
            attachments.put(attachment.id, attachment);
        }
        if (attachment != null && f.containsKey("attach_recorded"))
            attachment.recorded = f.get("attach_recorded");
        post.attachment = attachment;
    }

    private void store(Account me, Post post) {
        post.id = nextId++;
        post.created = TIME.format(Instant.now());
        posts.put(post.id, post);
        gainExperience(me, POST_EXPERIENCE);
    }

    private StubServer.Response edit(Account me, Post post, Map<String, String> f) {
        if (post.owner != me)
            return ok(error("Only the author may edit this"));
        String content = f.getOrDefault("content", "").trim();
        if (content.isEmpty())
            return ok(error("The content is empty"));
        post.content = content;
        post.editCount++;
        return ok(Json.obj("error", false, "id", post.id, "editcount", post.editCount));
    }

    private StubServer.Response delete(Account me, Post post) {
        if (post.owner != me)
            return ok(error("Only the author may delete this"));
        posts.values().removeIf(p -> p == post || p.parent == post || (p.parent != null && p.parent.parent == post));
        for (Account a : accounts.values()) {
            a.following.remove(post.id);
            a.replyLater.remove(post.id);
        }
        return ok(Json.obj("error", false));
    }

    private StubServer.Response follow(Account me, Post post, String method) {
        if (!post.kind.equals("want"))
            return ok(error("Only wants are followed"));
        boolean follow = method.equals("POST");
        if (follow) {
            if (post.followers.add(me.id))
                notify(post.owner, me, "follow", post, null, null);
            me.following.add(post.id);
        } else {
            post.followers.remove(me.id);
            me.following.remove(post.id);
        }
        return ok(Json.obj("error", false, "statusfollowing", follow, "followcount", post.followers.size()));
    }

    private StubServer.Response replyLater(Account me, Post post, String method) {
        if (!post.kind.equals("want"))
            return ok(error("Only wants are kept to reply later"));
        if (method.equals("DELETE"))
            me.replyLater.remove(post.id);
        else
            me.replyLater.add(post.id);
        return ok(Json.obj("error", false, "statusreplylater", me.replyLater.contains(post.id)));
    }

    /**
     * POST with a reason reports the post, DELETE cancels the report. On a reply, a POST with
     * helpful=true (or with no reason) is the want's or share's author marking it helpful.
     */
    private StubServer.Response report(Account me, Post post, String method, Map<String, String> f) {
        if (method.equals("DELETE")) {
            post.reports.remove(me.id);
            return ok(Json.obj("error", false, "statusreporting", false));
        }
        String reason = f.containsKey("reason") ? f.get("reason") : f.getOrDefault("content", "");
        if (post.kind.equals("reply") && ("true".equals(f.get("helpful")) || reason.trim().isEmpty())) {
            if (post.parent.owner != me || post.owner == me)
                return ok(error("Only the author of the post marks another's reply helpful"));
            if (!post.helpful) {
                post.helpful = true;
                post.owner.points += HELPFUL_POINTS;
                notify(post.owner, me, "helpful", post.parent.kind.equals("reply") ? post.parent.parent : post.parent, post, null);
            }
            return ok(Json.obj("error", false, "helpful", true));
        }
        if (post.owner == me)
            return ok(error("Own posts are not reported"));
        post.reports.put(me.id, reason.trim());
        return ok(Json.obj("error", false, "statusreporting", true));
    }

    // ---------------------------------------------------------------- reading

    private StubServer.Response one(String id, String kind, Map<String, String> q, Account me) {
        Post post = find(id);
        if (post == null || !plural(post.kind).equals(kind))
            return ok(error("Not found: " + id));
        if (kind.equals("replies"))
            return replies(id, q, me);
        return ok(Json.obj("error", false, kind, List.of(item(post, me))));
    }

    private StubServer.Response list(String kinds, Map<String, String> q, Account me) {
        String kind = kinds.substring(0, kinds.length() - 1);
        String filter = q.getOrDefault("filter", "all");
        double[] at = position(q.get("latitude"), q.get("longitude"));
        long now = Instant.now().getEpochSecond();
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (!p.kind.equals(kind))
                continue;
            boolean open = p.dueTime == 0 || Instant.parse(p.created).getEpochSecond() + p.dueTime > now;
            double km = distanceKm(at, position(p.latitude, p.longitude));
            boolean take;
            switch (filter) {
                case "hot":
                case "all":
                    take = open;
                    break;
                case "region":
                    take = open && (at == null || km <= REGION_KM);
                    break;
                case "nearby":
                    take = open && km <= Math.max(NEARBY_KM, parseInt(p.radius, 0) / 1000.0);
                    break;
                case "following":
                    take = me != null && me.following.contains(p.id);
                    break;
                case "reply_later":
                    take = me != null && me.replyLater.contains(p.id);
                    break;
                case "mine":
                    take = me != null && p.owner == me;
                    break;
                default:
                    return ok(error("Unknown filter " + filter));
            }
            if (take)
                list.add(p);
        }
        Comparator<Post> newest = Comparator.comparingLong((Post p) -> p.id).reversed();
        if (filter.equals("hot"))
            list.sort(Comparator.comparingInt((Post p) -> replyCount(p) * 2 + p.followers.size()).reversed().thenComparing(newest));
        else if (filter.equals("nearby"))
            list.sort(Comparator.comparingDouble((Post p) -> distanceKm(at, position(p.latitude, p.longitude))));
        else
            list.sort(newest);
        List<Object> items = new ArrayList<>();
        for (Post p : page(list, q, !filter.equals("hot") && !filter.equals("nearby")))
            items.add(item(p, me));
        return ok(Json.obj("error", false, kinds, items));
    }

    /** GET /wants|shares/{id}/replies, or /replies/{id} for the sub-replies: newest first. */
    private StubServer.Response replies(String parentId, Map<String, String> q, Account me) {
        Post parent = find(parentId);
        if (parent == null)
            return ok(error("Not found: " + parentId));
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values())
            if (p.parent == parent)
                list.add(0, p);
        List<Object> items = new ArrayList<>();
        for (Post p : page(list, q, true))
            items.add(replyItem(p, me));
        boolean sub = parent.kind.equals("reply");
        return ok(Json.obj("error", false, parent.kind + "_id", parent.id, sub ? "sub_replies" : "replies", items));
    }

    private List<Post> page(List<Post> list, Map<String, String> q, boolean byMaxId) {
        long maxId = parseLong(q.get("max_id"));
        int count = parseInt(q.get("count"), 20);
        List<Post> page = new ArrayList<>();
        for (Post p : list)
            if (page.size() < count && (!byMaxId || maxId <= 0 || p.id < maxId))
                page.add(p);
        return page;
    }

    private Map<String, Object> item(Post p, Account me) {
        Map<String, Object> item = Json.obj("id", p.id);
        if (p.kind.equals("want")) {
            item.put("want_type", p.type);
            item.put("occurredtime", p.occurred);
            item.put("due_time", p.dueTime);
        } else {
            item.put("share_type", SHARE_TYPES.indexOf(p.type) + 1);
            item.put("share_subtype", p.subtype);
            item.put("url", webLink(p));
        }
        item.put("content", p.content);
        item.put("createdtime", p.created);
        item.put("followurl", webLink(p));
        item.put("followcount", p.followers.size());
        item.put("replycount", replyCount(p));
        item.put("editcount", p.editCount);
        status(item, p, me);
        item.put("actor", actor(p.owner));
        if (p.attachment != null)
            item.put("attachment", attachment(p.attachment));
        item.put("address", address(p));
        List<Object> withMedia = new ArrayList<>();
        for (Post r : posts.values())
            if (r.parent == p && r.attachment != null)
                withMedia.add(0, replyItem(r, me));
        item.put("replies", withMedia); // all of its media replies, newest first
        return item;
    }

    private Map<String, Object> replyItem(Post p, Account me) {
        int subReplies = 0;
        for (Post r : posts.values())
            if (r.parent == p)
                subReplies++;
        Map<String, Object> item = Json.obj("id", p.id, "content", p.content, "createdtime", p.created,
                "editcount", p.editCount, "helpful", p.helpful, "subreplycount", subReplies);
        status(item, p, me);
        item.put("actor", actor(p.owner));
        if (p.attachment != null)
            item.put("attachment", attachment(p.attachment));
        item.put("address", address(p));
        return item;
    }

    private void status(Map<String, Object> item, Post p, Account me) {
        item.put("statusfollowing", me != null && p.followers.contains(me.id));
        item.put("statusreplylater", me != null && me.replyLater.contains(p.id));
        item.put("statusreporting", me != null && p.reports.containsKey(me.id));
    }

    private int replyCount(Post post) {
        int n = 0;
        for (Post p : posts.values())
            if (p.parent == post)
                n++;
        return n;
    }

    private static Map<String, Object> actor(Account a) {
        return Json.obj("id", a.id, "name", a.name(), "photo", a.photo, "level", Integer.toString(a.level));
    }

    private static Map<String, Object> attachment(Attachment a) {
        return Json.obj("id", a.id, "media", a.media, "mtype", a.mtype, "thumbnail", a.thumbnail, "url", a.url,
                "recorded_time", a.recorded, "total_views", a.views);
    }

    private static Map<String, Object> address(Post p) {
        return Json.obj("mapurl", "", "address", p.address, "radius", p.radius, "longitude", p.longitude,
                "latitude", p.latitude, "city", p.city, "country", p.country);
    }

    private static String webLink(Post p) {
        return "http://test.app.example/m/" + p.kind + "s/" + p.id;
    }

    private Post find(String id) {
        return posts.get(parseLong(id));
    }

    // ---------------------------------------------------------------- notifications

    private void notify(Account to, Account actor, String type, Post source, Post reply, Post subReply) {
        if (to == null || to == actor)
            return;
        Map<String, Object> n = Json.obj("id", nextId++, "created_time", TIME.format(Instant.now()), "noti_type", type,
                "actor_id", actor.id, "actor_name", actor.name(),
                "sourcepost_type", source.kind.toUpperCase(Locale.ROOT), "sourcepost_id", source.id,
                "sourcepost_content", source.content, "sourcepost_issubreply", subReply != null,
                "sourcepost_replyid", reply == null ? "" : Long.toString(reply.id),
                "sourcepost_subreplyid", subReply == null ? "" : Long.toString(subReply.id),
                "sourcepost_actor_id", source.owner.id, "sourcepost_actor_name", source.owner.name());
        to.notifications.add(0, n);
        to.unread.add(n.get("id"));
    }

    /** filter "new": the unread ones, which are read from then on; "history": all of them. */
    private StubServer.Response notifications(Account me, String filter, Map<String, String> q) {
        if (filter.equals("new_count"))
            return ok(Json.obj("error", false, "new_count", me.unread.size()));
        long maxId = parseLong(q.get("max_id"));
        int count = parseInt(q.get("count"), 20);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> n : me.notifications) {
            boolean take = filter.equals("history") || me.unread.contains(n.get("id"));
            if (take && items.size() < count && (maxId <= 0 || (Long) n.get("id") < maxId))
                items.add(n);
        }
        if (filter.equals("new"))
            for (Object n : items)
                me.unread.remove(((Map<?, ?>) n).get("id"));
        return ok(Json.obj("error", false, "new_count", me.unread.size(), "notifications", items));
    }

    // ---------------------------------------------------------------- files

    private StubServer.Response upload(StubServer.Request r) {
        for (StubServer.Part part : r.parts()) {
            if (part.data == null || part.data.length == 0)
                continue;
            Attachment a = new Attachment();
            a.id = nextId++;
            a.bytes = part.data;
            a.contentType = part.contentType;
            a.media = part.contentType.startsWith("video/") ? "video" : "photo";
            String name = part.fileName == null ? "" : part.fileName;
            a.mtype = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            a.url = "http://service.example" + PREFIX + "/attachments/" + a.id + "/file";
            a.thumbnail = "http://service.example" + PREFIX + "/attachments/" + a.id + "/thumbnail";
            attachments.put(a.id, a);
            Map<String, Object> answer = attachment(a);
            answer.put("error", false);
            return ok(answer);
        }
        return ok(error("No file in the upload"));
    }

    private StubServer.Response attachmentBytes(String id, String which) {
        Attachment a = attachments.get(parseLong(id));
        if (a == null || a.bytes == null || !(which.equals("file") || which.equals("thumbnail")))
            return StubServer.Response.text(404, "No such attachment");
        return new StubServer.Response(200, a.contentType, a.bytes);
    }

    private StubServer.Response viewing(String id) {
        Attachment a = attachments.get(parseLong(id));
        if (a == null)
            return ok(error("Not found: " + id));
        a.views++;
        return ok(Json.obj("error", false, "attach_id", a.id, "total_views", a.views));
    }

    /** A location log: a line per fix, "time#latE6#lonE6#speed#bearing#altitude####". */
    private StubServer.Response locations(Account me, StubServer.Request r, String shareId) {
        Post share = shareId == null ? null : find(shareId);
        if (shareId != null && (share == null || !share.kind.equals("share") || share.owner != me))
            return ok(error("Not found: " + shareId));
        int count = 0;
        for (StubServer.Part part : r.parts())
            for (String line : new String(part.data, StandardCharsets.UTF_8).split("\r?\n")) {
                String[] fields = line.split("#", -1);
                if (fields.length < 6 || position(fields[1], fields[2]) == null)
                    continue;
                (share == null ? me.fixes : share.track).add(fields);
                count++;
            }
        return ok(Json.obj("error", false, "count", count));
    }

    // ---------------------------------------------------------------- helpers

    /** Degrees from 1e-6 degree strings, or null when absent or 0,0. */
    private static double[] position(String latE6, String lonE6) {
        try {
            double lat = Long.parseLong(latE6.trim()) / 1e6, lon = Long.parseLong(lonE6.trim()) / 1e6;
            return lat == 0 && lon == 0 ? null : new double[] { lat, lon };
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distanceKm(double[] a, double[] b) {
        if (a == null || b == null)
            return Double.MAX_VALUE;
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, Object> error(String message) {
        return Json.obj("error", true, "message", message);
    }

    private static StubServer.Response ok(Map<String, Object> body) {
        return StubServer.Response.json(body);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
