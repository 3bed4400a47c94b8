// Stand-in for the outside servers the app talks to: the radio station's mobile services (news, music, live
// channels, timetables, members, the life/talent forum and its uploads), its web pages, the ad server, and
// Twitter's and Facebook's endpoints. Run as `java stubs/server/StandInServer.java [dataDir]` from the project
// root; it answers on 127.0.0.1:80 (http) and :443 (https, key standin.p12), by path, for every host name in
// stubs/hosts. Data comes from stubs/server/data/*.xml; what the app sends is kept in memory. GET /standin/log
// lists what was recorded (logins, pings, device registrations, posts, comments, ratings, uploads, shares).
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class StandInServer {
    // The app's RC4_Transformer key: passwords arrive as Base64(RC4(key = MD5(SECRET_KEY))).
    static final String SECRET_KEY = "REPLACE_WITH_SECRET_KEY";
    static final ZoneId ZONE = ZoneId.of("Asia/Hong_Kong");
    static final String MEDIA = "http://www.radio-host.example/ShareApp/Media/";
    static final String TWITTER_CALLBACK = "http://www.radio.example/twitter_callback";

    static Document users, general, news, charts, sponsors, live, share, ads, pages;
    static final List<String> log = new ArrayList<>();
    static final Map<String, Element> pending = new HashMap<>();      // new posts by id, until submitted
    static final Map<String, byte[]> media = new HashMap<>();         // uploaded files by name
    static final Map<String, String> requestTokens = new HashMap<>(); // Twitter request token -> verifier
    static final Set<String> accessTokens = new HashSet<>(), fbTokens = new HashSet<>();
    static int nextId = 1001, nextComment = 6001, nextToken = 1;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
        if (!Files.isDirectory(dir)) dir = Paths.get("data");
        users = load(dir, "users"); general = load(dir, "general"); news = load(dir, "news"); charts = load(dir, "charts");
        sponsors = load(dir, "sponsors"); live = load(dir, "live"); share = load(dir, "share"); ads = load(dir, "ads");
        pages = load(dir, "pages");

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.toAbsolutePath().getParent().resolve("standin.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] { http, https }) {
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("StandInServer: listening on 127.0.0.1:80 and :443, data " + dir.toAbsolutePath());
    }

    static Document load(Path dir, String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(name + ".xml").toFile());
    }

    static void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (StandInServer.class) { route(ex, body); }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", e.toString()); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex, byte[] body) throws Exception {
        URI uri = ex.getRequestURI();
        String path = uri.getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        Map<String, String> q = form(uri.getRawQuery());
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
            q.putAll(form(new String(body, StandardCharsets.UTF_8))); // form fields as query ones (the password of a login or an archive link)
        System.out.println(ex.getRequestMethod() + " " + host + uri);
        Element e;
        switch (name) {
        // --- station services (http://www.radio.example/MobileService/) ---
        case "Login.ashx": {
            Element u = user(q.get("uid"));
            String error = u == null ? "用戶不存在" : !u.getAttribute("password").equals(decrypt(q.get("pwd"))) ? "密碼錯誤" : null;
            record("login " + q.get("uid") + (error == null ? " ok" : " failed: " + error));
            if (error != null) { xml(ex, "<user status=\"FAIL\" error_code=\"" + error + "\"/>"); return; }
            xml(ex, "<user status=\"SUCCESS\" error_code=\"\" program_archive_days_997=\"" + u.getAttribute("days_997")
                    + "\" program_archive_days_104=\"" + u.getAttribute("days_104") + "\" program_archive_days_1044=\""
                    + u.getAttribute("days_1044") + "\" survey_status=\"" + u.getAttribute("survey_status")
                    + "\" survey_link=\"" + esc(u.getAttribute("survey_link")) + "\"/>");
            return;
        }
        case "Weather.ashx": xml(ex, xml(first(general, "weather"), "")); return;
        case "HSIndex.ashx": xml(ex, xml(first(general, "hsi"), "")); return;
        case "RollingText.ashx": xml(ex, xml(first(general, "rolling_text"), null)); return;
        case "DeviceRegister.ashx":
            if (q.getOrDefault("regid", "").isEmpty()) { send(ex, 400, "text/plain", "no regid"); return; }
            record("device regid=" + q.get("regid") + " model=" + q.get("model") + " os=" + q.get("os") + " appver=" + q.get("appver"));
            text(ex, "SUCCESS");
            return;
        case "ACNielsen.ashx":
            record("acnielsen code=" + q.get("code") + " did=" + q.get("did") + " rnd=" + q.get("rnd"));
            text(ex, "OK");
            return;
        case "LiveStreaming.ashx": xml(ex, xml(first(live, "live_streaming"), null)); return;
        case "ProgramTable.ashx": {
            Element t = find(live, "timetable", "channel", q.get("channel"));
            LocalDate date = date(q.get("date"));
            if (t == null || date == null) { notFound(ex); return; }
            xml(ex, wrap(open(t), programs(t, date).stream().map(p -> xml(p, null)).collect(Collectors.toList())));
            return;
        }
        case "NowPlaying.ashx": {
            Element t = find(live, "timetable", "channel", q.get("channel"));
            if (t == null) { notFound(ex); return; }
            LocalDateTime now = LocalDateTime.now(ZONE);
            String status = "", hhmm = now.toLocalTime().toString().substring(0, 5);
            for (Element p : programs(t, now.toLocalDate())) {
                String from = p.getAttribute("time_from"), to = p.getAttribute("time_to");
                if (to.compareTo(from) <= 0) to = "24:00";
                if (hhmm.compareTo(from) >= 0 && hhmm.compareTo(to) < 0)
                    status = text(p, "name") + " - " + text(p, "host") + " (" + from + "-" + p.getAttribute("time_to") + ")";
            }
            xml(ex, "<now_playing channel=\"" + esc(q.get("channel")) + "\" status=\"" + esc(status) + "\"/>");
            return;
        }
        case "NewsCategories.ashx": xml(ex, xml(first(news, "news_categories"), null)); return;
        case "News.ashx":
            if ((e = find(news, "news", "category", q.get("cat"))) == null) { notFound(ex); return; }
            xml(ex, xml(e, null));
            return;
        case "SongCharts.ashx": {
            Element root = charts.getDocumentElement();
            String week = q.getOrDefault("week", "");
            if (week.isEmpty()) week = root.getAttribute("current_week");
            Element w = find(charts, "week", "no", week);
            if (w == null) { notFound(ex); return; }
            List<String> list = new ArrayList<>();
            for (Element c : kids(w, "chart")) list.add(xml(c, null));
            for (Element c : kids(root, "chart")) list.add(xml(c, null));
            xml(ex, wrap("<charts week=\"" + week + "\">", list));
            return;
        }
        case "SponsorArchive.ashx":
            e = find(sponsors, "categories", "tab", q.get("tab"));
            xml(ex, e == null ? "<categories/>" : xml(e, null));
            return;
        case "ArchiveLink.ashx": {
            Element u = user(q.get("uid")), ch = find(live, "channel", "id", q.get("channel"));
            String time = q.getOrDefault("time", ""), error = u == null || !u.getAttribute("password").equals(decrypt(q.get("pwd"))) ? "請先登入會員"
                    : ch == null || !"true".equals(ch.getAttribute("archive_available")) ? "此頻道沒有重溫"
                    : date(q.get("date")) == null || !time.matches("([01]\\d|2[0-3])[0-5]\\d") ? "日期或時間不正確" : null;
            record("archive " + q.get("uid") + " " + q.get("channel") + " " + q.get("date") + " " + time + (error == null ? " ok" : " failed: " + error));
            xml(ex, error != null ? "<program_archive status=\"FAIL\" error_code=\"" + error + "\"/>"
                    : "<program_archive status=\"SUCCESS\" error_code=\"\"><url>http://www.radio.example/archive/" + q.get("channel")
                      + "/" + q.get("date") + "-" + time + ".mp3</url></program_archive>");
            return;
        }
        // --- the forum (http://www.radio-host.example/ShareApp/Services/) ---
        case "Categories.ashx":
            if ((e = find(share, "categories", "type", q.get("type"))) == null) { notFound(ex); return; }
            xml(ex, wrap("<categories>", kids(e, "category").stream().map(c -> xml(c, "")).collect(Collectors.toList())));
            return;
        case "CategoryTree.ashx":
            if ((e = category(q.get("type"), q.get("cat"))) == null) { notFound(ex); return; }
            xml(ex, wrap("<categories>", kids(e, "category").stream().map(c -> xml(c, "")).collect(Collectors.toList())));
            return;
        case "FeaturedPost.ashx": {
            List<String> list = new ArrayList<>();
            for (Element p : kids(first(share, "posts"), "post")) if ("true".equals(p.getAttribute("featured"))) list.add(post(p));
            xml(ex, wrap("<featured_post>", list));
            return;
        }
        case "PostList.ashx": {
            String type = q.get("type"), cat = q.getOrDefault("cat", ""), parent = q.getOrDefault("parent", "");
            List<Element> found = new ArrayList<>();
            for (Element p : kids(first(share, "posts"), "post"))
                if (p.getAttribute("type").equals(type) && (parent.isEmpty() ? p.getAttribute("category").equals(cat)
                        : p.getAttribute("subcategory").equals(cat) && p.getAttribute("category").equals(parent)
                        || p.getAttribute("subsubcategory").equals(cat) && p.getAttribute("subcategory").equals(parent)))
                    found.add(0, p); // newest first; of the same time, the later one first
            found.sort(Comparator.comparing((Element p) -> p.getAttribute("post_date")).reversed());
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))), size = 10, from = Math.min(found.size(), (page - 1) * size);
            List<Element> shown = found.subList(from, Math.min(found.size(), from + size));
            xml(ex, wrap("<posts has_next_page=\"" + (from + size < found.size()) + "\" has_previous_page=\"" + (page > 1) + "\">",
                    shown.stream().map(p -> xml(p, "")).collect(Collectors.toList())));
            return;
        }
        case "PostDetails.ashx":
            if ((e = find(share, "post", "id", q.get("postid"))) == null) { notFound(ex); return; }
            e.setAttribute("click_count", String.valueOf(Integer.parseInt(e.getAttribute("click_count")) + 1));
            xml(ex, post(e));
            return;
        case "PostComments.ashx":
            if ((e = find(share, "post", "id", q.get("postid"))) == null) { notFound(ex); return; }
            xml(ex, wrap("<comments>", kids(e, "comment").stream().map(c -> xml(c, null)).collect(Collectors.toList())));
            return;
        case "NewPostID.ashx": {
            String id = String.valueOf(nextId++);
            Element p = share.createElement("post");
            p.setAttribute("id", id);
            pending.put(id, p);
            record("new post id " + id);
            xml(ex, "<new_post id=\"" + id + "\"/>");
            return;
        }
        case "RatePost.ashx": {
            if ((e = find(share, "post", "id", q.get("postid"))) == null) { notFound(ex); return; }
            String rating = q.getOrDefault("rating", "");
            if (user(q.get("uid")) == null) { text(ex, "請先登入會員"); return; }
            if (!rating.matches("[0-5]")) { text(ex, "評分不正確"); return; }
            int count = Integer.parseInt(e.getAttribute("rating_count"));
            double avg = (Double.parseDouble(e.getAttribute("avg_rating")) * count + Integer.parseInt(rating)) / (count + 1);
            e.setAttribute("rating_count", String.valueOf(count + 1));
            e.setAttribute("avg_rating", String.format(Locale.ROOT, "%.1f", avg));
            record("rating post " + q.get("postid") + " by " + q.get("uid") + ": " + rating + " -> average " + e.getAttribute("avg_rating"));
            text(ex, "SUCCESS");
            return;
        }
        case "LeaveComment.ashx": {
            if ((e = find(share, "post", "id", q.get("postid"))) == null) { notFound(ex); return; }
            Element u = user(q.get("uid"));
            String to = q.getOrDefault("commentid", ""), content = q.getOrDefault("content", "").trim();
            if (u == null) { text(ex, "請先登入會員"); return; }
            if (content.isEmpty()) { text(ex, "請輸入留言"); return; }
            Element parent = to.isEmpty() ? e : kids(e, "comment").stream().filter(c -> c.getAttribute("id").equals(to)).findFirst().orElse(null);
            if (parent == null) { text(ex, "找不到留言"); return; }
            Element c = share.createElement(to.isEmpty() ? "comment" : "comment_in_comment");
            if (to.isEmpty()) c.setAttribute("id", String.valueOf(nextComment++));
            c.setAttribute("comment_date", now());
            c.setAttribute("nick_name", u.getAttribute("nick"));
            c.setAttribute("user_name", u.getAttribute("name"));
            c.setAttribute("user_thumbnail_url", u.getAttribute("thumbnail"));
            c.setAttribute("content", content);
            parent.appendChild(c);
            record("comment on post " + q.get("postid") + (to.isEmpty() ? "" : " reply to " + to) + " by " + u.getAttribute("name") + ": " + content);
            text(ex, "SUCCESS");
            return;
        }
        case "UploadPostMedia.ashx": {
            Map<String, String> m = multipart(ex, body);
            Element p = pending.get(m.get("PostID"));
            String file = m.getOrDefault("file.filename", ""), type = String.valueOf(mime(file)), kind = type.split("/")[0];
            if (p == null) { text(ex, "帖子編號無效"); return; }
            if (!m.containsKey("file")) { text(ex, "沒有檔案"); return; }
            if (!kind.matches("image|audio|video") || !m.getOrDefault("MediaType", "").contains(kind.substring(0, 1).toUpperCase() + kind.substring(1)))
                { text(ex, "不接受此類檔案"); return; }
            String stored = m.get("PostID") + "_" + file.replaceAll("[^A-Za-z0-9._-]", "_");
            media.put(stored, m.get("file").getBytes(StandardCharsets.ISO_8859_1));
            Element md = share.createElement("media");
            md.setAttribute("content_type", type);
            md.setAttribute("url", MEDIA + stored);
            p.appendChild(md);
            record("upload post " + m.get("PostID") + " by " + dec(m.get("UserName")) + ": " + stored + " (" + type + ", "
                    + media.get(stored).length + " bytes, " + m.get("MediaType") + " allowed)");
            text(ex, "SUCCESS");
            return;
        }
        case "SubmitPost.ashx": {
            Map<String, String> m = multipart(ex, body);
            Element p = pending.get(m.get("PostID")), u = user(dec(m.get("UserName")));
            String type = m.getOrDefault("Type", ""), main = dec(m.get("MainCategory")), sub = dec(m.get("SubCategory")),
                    subsub = dec(m.get("Category")), title = dec(m.get("Title")).trim(), content = dec(m.get("Content")).trim();
            Element cat = category(type, main);
            String error = p == null ? "帖子編號無效" : u == null ? "請先登入會員" : cat == null || cat.getParentNode() != find(share, "categories", "type", type)
                    ? "分類不正確" : title.isEmpty() || content.isEmpty() ? "請填寫主題及內容" : null;
            record("submit post " + m.get("PostID") + (error == null ? " ok: " + type + "/" + main + "/" + sub + "/" + subsub + " " + title : " failed: " + error));
            if (error != null) { text(ex, error); return; }
            String[][] attrs = { { "type", type }, { "category", main }, { "subcategory", sub }, { "subsubcategory", subsub },
                    { "title", title }, { "content_text", content }, { "post_date", now() }, { "user_name", u.getAttribute("name") },
                    { "user_thumbnail_url", u.getAttribute("thumbnail") }, { "click_count", "0" }, { "avg_rating", "0" },
                    { "rating_count", "0" }, { "share_url", "http://www.radio-host.example/ShareApp/Post/" + m.get("PostID") + ".html" } };
            for (String[] a : attrs) p.setAttribute(a[0], a[1]);
            first(share, "posts").appendChild(p);
            pending.remove(m.get("PostID"));
            text(ex, "SUCCESS");
            return;
        }
        // --- the ad server (https://ad-server.example/hmapi/api/adx.do) ---
        case "adx.do":
            e = find(ads, "ad", "code", q.get("k"));
            record("ad k=" + q.get("k") + " s=" + q.get("s") + " w=" + q.get("w") + (e == null ? " (unknown code)" : " -> " + e.getAttribute("id")));
            xml(ex, e == null ? "<ad id=\"0\"/>" : xml(e, ""));
            return;
        // --- Twitter (http://api.twitter.example/) ---
        case "request_token": {
            // Hands out a request token without checking the consumer key or the OAuth signature,
            // both of which Twitter verifies; any caller gets one, with "rs" plus the token as its
            // secret.
            String token = "rt" + nextToken++;
            requestTokens.put(token, null);
            send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=rs" + token + "&oauth_callback_confirmed=true");
            return;
        }
        case "authorize": {
            // Facebook shows a login dialog and then returns to a redirect URI; here any non-empty
            // client_id gets an access token in the response body at once, and the scope is only
            // logged.
            if (host.contains("facebook")) {
                if (q.getOrDefault("client_id", "").isEmpty()) { send(ex, 400, "text/plain", "error=invalid_client"); return; }
                String token = "fb" + nextToken++;
                fbTokens.add(token);
                record("facebook authorize client_id=" + q.get("client_id") + " scope=" + q.get("scope"));
                send(ex, 200, "text/plain", "access_token=" + token + "&expires_in=3600");
                return;
            }
            // Twitter shows a sign-in and consent page at this step; here the server answers at
            // once with a 302 to a fixed callback URL, ignoring any callback the app registered,
            // with no user step.
            if (!requestTokens.containsKey(q.get("oauth_token"))) { send(ex, 401, "text/plain", "unknown request token"); return; }
            String verifier = "v" + nextToken++;
            requestTokens.put(q.get("oauth_token"), verifier);
            ex.getResponseHeaders().set("Location", TWITTER_CALLBACK + "?oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + verifier);
            send(ex, 302, "text/html", "");
            return;
        }
        case "access_token": {
            Map<String, String> a = oauth(ex, body);
            String verifier = requestTokens.get(a.get("oauth_token"));
            // Only the verifier is matched against the request token; Twitter also checks the
            // consumer and the request signature.
            if (verifier == null || !verifier.equals(a.get("oauth_verifier"))) { send(ex, 401, "text/plain", "invalid verifier"); return; }
            requestTokens.remove(a.get("oauth_token"));
            String token = "1-at" + nextToken++;
            accessTokens.add(token);
            // Every login becomes the same account, user id 1 and screen name metrofan, whoever
            // authorizes.
            record("twitter login metrofan");
            send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=as" + token + "&user_id=1&screen_name=metrofan");
            return;
        }
        case "update.json": {
            Map<String, String> a = oauth(ex, body);
            // Accepts any access token issued here without checking the signature; unlike Twitter,
            // it neither limits the status length nor rejects a repeated status.
            if (!accessTokens.contains(a.get("oauth_token"))) { send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"); return; }
            // created_at is one fixed value for every tweet and for the user, unlike Twitter,
            // which stamps each tweet when it is posted.
            String status = a.getOrDefault("status", ""), id = String.valueOf(nextToken++), date = "\"created_at\":\"Tue Dec 15 00:00:00 +0000 2026\"";
            record("tweet: " + status);
            send(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + json(status) + "\"," + date
                    + ",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"metrofan\",\"screen_name\":\"metrofan\"," + date + "}}");
            return;
        }
        // --- Facebook (http://graph.facebook.example/me/feed) ---
        case "feed": {
            // Tokens never expire here even though authorize announces expires_in=3600, and the
            // check ignores which app or scope the token was granted for.
            if (!fbTokens.contains(q.get("access_token"))) { send(ex, 400, "text/plain", "error=invalid_token"); return; }
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            String id = "1_" + nextToken++;
            record("facebook feed " + id + " " + new TreeMap<>(f));
            send(ex, 200, "text/plain", "id=" + id);
            return;
        }
        case "survey": // admin: GET /standin/survey?uid=.. makes the member's survey not done again (tests of the survey step)
            if (path.equals("/standin/survey") && user(q.get("uid")) != null) { user(q.get("uid")).setAttribute("survey_status", "NOT_DONE"); text(ex, "NOT_DONE"); return; }
        case "log":
            if (path.equals("/standin/log")) { send(ex, 200, "text/plain; charset=utf-8", String.join("\n", log)); return; }
        }
        // --- files: uploaded media, generated images, media streams, web pages ---
        if (path.startsWith("/ShareApp/Media/") && media.containsKey(name)) {
            send(ex, 200, mime(name), media.get(name));
        } else if (path.startsWith("/img/") && name.endsWith(".png")) {
            Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
            BufferedImage img = size.find() ? new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB)
                    : new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else if (name.matches(".*\\.(mp3|mp4|m3u8)")) {
            send(ex, 200, mime(name), new byte[2048]);
        } else if (name.equals("survey.aspx") && q.containsKey("done") && user(q.get("uid")) != null) {
            user(q.get("uid")).setAttribute("survey_status", "DONE");
            record("survey done " + q.get("uid"));
            ex.getResponseHeaders().set("Location", "survey://done");
            send(ex, 302, "text/html", "");
        } else if (name.endsWith(".ashx") || name.endsWith(".do") || name.endsWith(".json") || name.equals("favicon.ico")) {
            notFound(ex);
        } else {
            Element page = find(pages, "page", "name", name);
            String title = page == null ? name : page.getAttribute("title");
            String content = page == null ? "<p>" + esc(host + path) + "</p>" : page.getTextContent().replace("{uid}", esc(q.getOrDefault("uid", "")));
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                    + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + content + "</body></html>");
        }
    }

    // --- members and passwords ---
    static Element user(String name) { return name == null ? null : find(users, "user", "name", name); }

    static String decrypt(String base64) {
        try {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(SECRET_KEY.getBytes(StandardCharsets.UTF_8)), "RC4"));
            return new String(rc4.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static void record(String line) {
        String entry = LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + line.replace("\n", "\\n");
        log.add(entry);
        System.out.println("RECORD " + entry);
    }

    static String now() { return LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static LocalDate date(String yyyyMMdd) {
        try { return LocalDate.parse(String.valueOf(yyyyMMdd), DateTimeFormatter.BASIC_ISO_DATE); } catch (Exception e) { return null; }
    }

    // The programmes of a channel on a date: the <day> block whose weekdays include that date's.
    static List<Element> programs(Element timetable, LocalDate date) {
        for (Element d : kids(timetable, "day"))
            if (Arrays.asList(d.getAttribute("weekdays").split(" ")).contains(String.valueOf(date.getDayOfWeek().getValue())))
                return kids(d, "program");
        return new ArrayList<>();
    }

    // A category anywhere in the tree of a type (LetsShare, YesICan), by name.
    static Element category(String type, String name) {
        Element tree = find(share, "categories", "type", type);
        if (tree == null) return null;
        NodeList all = tree.getElementsByTagName("category");
        for (int i = 0; i < all.getLength(); i++) if (((Element) all.item(i)).getAttribute("name").equals(name)) return (Element) all.item(i);
        return null;
    }

    static String post(Element p) {
        p.setAttribute("comment_count", String.valueOf(kids(p, "comment").size()));
        return xml(p, "media merchant_info");
    }

    static String mime(String file) {
        return file.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : URLConnection.guessContentTypeFromName(file.toLowerCase());
    }

    // --- XML out: an element with its attributes, and all its content (kids null) or only the named child elements ---
    static String xml(Element e, String kids) {
        List<String> parts = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (kids == null || (" " + kids + " ").contains(" " + n.getNodeName() + " "))) parts.add(xml((Element) n, null));
            else if (n instanceof Text && kids == null) parts.add(esc(n.getNodeValue()));
        }
        return wrap(open(e), parts);
    }

    static String open(Element e) {
        StringBuilder b = new StringBuilder("<").append(e.getTagName());
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) b.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
        return b.append('>').toString();
    }

    static String wrap(String open, List<String> parts) {
        return parts.isEmpty() ? open.replaceFirst(">$", "/>") : open + String.join("", parts) + "</" + open.substring(1).split("[ >]")[0] + ">";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.toString();
    }

    // --- DOM lookups ---
    static Element first(Document d, String tag) { return (Element) d.getElementsByTagName(tag).item(0); }

    static Element find(Document d, String tag, String attr, String value) {
        NodeList all = d.getElementsByTagName(tag);
        for (int i = 0; i < all.getLength(); i++) if (((Element) all.item(i)).getAttribute(attr).equals(value)) return (Element) all.item(i);
        return null;
    }

    static List<Element> kids(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element && n.getNodeName().equals(tag)) list.add((Element) n);
        return list;
    }

    // --- requests ---
    static String dec(String s) { return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    // OAuth parameters from the Authorization header, the form body and the query.
    static Map<String, String> oauth(HttpExchange ex, byte[] body) {
        Map<String, String> m = form(ex.getRequestURI().getRawQuery());
        m.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) for (Matcher p = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth); p.find(); ) m.put(p.group(1), dec(p.group(2)));
        return m;
    }

    // Text parts as UTF-8 strings; a file part's bytes as an ISO-8859-1 string, its name under "<part>.filename".
    static Map<String, String> multipart(HttpExchange ex, byte[] body) {
        Map<String, String> m = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return m;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            if (f.find()) m.put(n.group(1) + ".filename", f.group(1));
            else value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            m.put(n.group(1), value);
        }
        return m;
    }

    // --- answers ---
    static void xml(HttpExchange ex, String xml) throws IOException { send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml); }

    static void text(HttpExchange ex, String s) throws IOException { send(ex, 200, "text/plain; charset=utf-8", s); }

    static String text(Element e, String tag) { return kids(e, tag).isEmpty() ? "" : kids(e, tag).get(0).getTextContent().trim(); }

    static void notFound(HttpExchange ex) throws IOException { send(ex, 404, "text/plain", "not found"); }

    static void send(HttpExchange ex, int code, String type, String s) throws IOException { send(ex, code, type, s.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
