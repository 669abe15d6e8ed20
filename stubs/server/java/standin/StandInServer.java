/*
 * Stand-in for the app's two servers, which can't be had here: https://movies-api.example
 * (api/MovieApiService) and https://backend.example (api/AuthApiService), plus the media host the
 * app loads images, video, subtitles and the update file from. One JDK HTTP server on 127.0.0.1
 * answers all of them from stubs/server/data.json and does the work for real: pages and totals,
 * search, listings with their order and filters, the TV login code flow, profile by bearer token,
 * bookmarks, watchlists, histories, the version check and the episode data (its URL encoded the way
 * MovieApiService.hexXorDecrypt reads it). Tests and the README's start command start it
 * in-process; start() points the app at it through the system properties rophimm.moviesApiUrl,
 * rophimm.backendUrl and rophimm.mediaUrl.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** MovieApiService.XOR_KEY, the key the app decodes episode URLs with. */
    private static final String XOR_KEY = "YOUR_XOR_KEY";
    private static final String DATA_FILE = "stubs/server/data.json";
    /**
     * Every video served here, trailer or episode, runs this many seconds whatever the movie,
     * while the app's real media files each have their own length. The subtitle and thumbnail
     * tracks are cut to the same length, so their cues stay within the video.
     */
    private static final int VIDEO_SECONDS = 20;
    private static final int CODE_SECONDS = 300;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    private static String base;
    private static JsonObject data;
    private static final Map<String, JsonObject> tvCodes = new HashMap<>();
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final Random random = new Random();

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            String text = value instanceof String s ? s : GSON.toJson(value);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private StandInServer() {
    }

    /**
     * Starts the server (a free port on 127.0.0.1; after stop() the same port again) and points the
     * app at it; returns its base URL.
     */
    public static synchronized String start() {
        if (server == null) {
            int port = base == null ? 0 : Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            reset();
        }
        System.setProperty("rophimm.moviesApiUrl", base);
        System.setProperty("rophimm.backendUrl", base);
        System.setProperty("rophimm.mediaUrl", base);
        return base;
    }

    /** Stops the server, as a host that went down: nothing listens at its address until start(). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
        server = null;
    }

    /** Reloads the data file and forgets TV codes and issued tokens. */
    public static synchronized void reset() {
        try {
            String text = Files.readString(Paths.get(DATA_FILE)).replace("{base}", base);
            data = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tvCodes.clear();
        tokens.clear();
        for (JsonElement u : data.getAsJsonArray("users")) {
            tokens.put(str(u, "token"), u.getAsJsonObject().get("id").getAsInt());
        }
    }

    /** What a phone does with a TV login code: the code's status becomes confirmed for that user. */
    public static synchronized void confirmTvCode(String code, String userId) {
        JsonObject tv = tvCodes.get(code);
        if (tv == null || user(Integer.parseInt(userId)) == null) {
            throw new IllegalArgumentException("unknown code or user: " + code + ", " + userId);
        }
        String token = "tv-" + Long.toHexString(random.nextLong());
        tokens.put(token, Integer.parseInt(userId));
        tv.addProperty("status", "confirmed");
        tv.addProperty("userId", Integer.parseInt(userId));
        tv.addProperty("accessToken", token);
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (StandInServer.class) {
                reply = route(ex, body);
            }
        } catch (RuntimeException e) {
            reply = Reply.json(400, error(e.toString()));
        }
        byte[] bytes = reply.body;
        int status = reply.status;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null || status != 200 ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (r != null && r.matches() && Integer.parseInt(r.group(1)) < bytes.length) {
            int from = Integer.parseInt(r.group(1));
            int to = r.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(r.group(2)), bytes.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            bytes = java.util.Arrays.copyOfRange(bytes, from, to + 1);
            status = 206;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply route(HttpExchange ex, String body) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        JsonObject in = post && !body.isBlank() ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        Matcher m;
        // media
        if ((m = match("/media/img/([\\w.-]+)\\.png", path)) != null) {
            return new Reply(200, "image/png", StandInMedia.png(m.group(1)));
        }
        if ((m = match("/media/video/([\\w.-]+)\\.mp4", path)) != null) {
            return new Reply(200, "video/mp4", StandInMedia.video(m.group(1), VIDEO_SECONDS));
        }
        if ((m = match("/media/sub/(\\d+)/(\\w+)\\.vtt", path)) != null) {
            JsonObject movie = movie(Integer.parseInt(m.group(1)) / 1000);
            String label = data.getAsJsonObject("subtitleLabels").has(m.group(2))
                    ? str(data.getAsJsonObject("subtitleLabels"), m.group(2)) : m.group(2);
            return vtt(StandInMedia.subtitles(label, movie == null ? "" : str(movie, "name"), VIDEO_SECONDS));
        }
        if ((m = match("/media/thumbs/(\\d+)\\.vtt", path)) != null) {
            return vtt(StandInMedia.thumbnails(base, Integer.parseInt(m.group(1)), VIDEO_SECONDS));
        }
        if (match("/media/update/[\\w.-]+\\.apk", path) != null) {
            return new Reply(200, "application/vnd.android.package-archive", StandInMedia.updateFile());
        }
        // movies-api: home, lists, listings, search
        if (match("/api/v1/apps/home", path) != null) {
            List<JsonObject> hot = sorted(filter(mv -> num(mv, "hot") > 0), "HOT");
            JsonObject movies = obj("status", true, "result", pubs(hot.subList(0, Math.min(hot.size(), intq(q, "limit", 20)))));
            JsonObject topics = obj("status", true, "result", obj("items", data.get("topics")));
            return Reply.json(200, obj("movies", movies, "topics", topics));
        }
        if (match("/api/v1/lists/homepageLists", path) != null) {
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement c : data.getAsJsonArray("collections")) {
                JsonObject copy = c.getAsJsonObject().deepCopy();
                copy.add("movies", pubs(movies(c.getAsJsonObject().getAsJsonArray("movies"))));
                all.add(copy);
            }
            JsonObject page = page(all, q);
            return Reply.json(200, obj("status", true, "result", obj("collections", page.get("items"),
                    "page", page.get("page"), "totalPages", page.get("totalPage"))));
        }
        if (match("/api/v1/categories", path) != null) {
            return Reply.json(200, obj("data", data.get("categories")));
        }
        if ((m = match("/api/v1/movies/by-category/([\\w-]+)", path)) != null) {
            String slug = m.group(1);
            return listing(filter(mv -> has(mv, "categories", slug)), q, false);
        }
        if ((m = match("/api/v1/apps/movies/by-topic/([\\w-]+)", path)) != null) {
            String slug = m.group(1);
            return listing(filter(mv -> has(mv, "topics", slug)), q, true);
        }
        if ((m = match("/api/v1/apps/movies/by-type/([\\w-]+)", path)) != null) {
            String slug = m.group(1);
            return listing(filter(mv -> slug.equals(str(mv, "type"))), q, false);
        }
        if ((m = match("/api/v1/apps/movies/by-language/([\\w-]+)", path)) != null) {
            String slug = m.group(1);
            return listing(filter(mv -> has(mv, "versions", slug)), q, false);
        }
        if (match("/api/v1/movies/search", path) != null) {
            String k = plain(q.getOrDefault("keyword", ""));
            return listing(filter(mv -> plain(str(mv, "name") + " " + str(mv, "originName") + " " + str(mv, "slug"))
                    .contains(k)), q, false);
        }
        if (match("/api/v1/actors/search", path) != null) {
            String k = plain(q.getOrDefault("keyword", ""));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement p : data.getAsJsonArray("people")) {
                if (plain(str(p, "name") + " " + str(p, "originalName")).contains(k)) found.add(person(str(p, "slug")));
            }
            JsonObject page = page(found, q);
            return Reply.json(200, obj("result", obj("casts", page.get("items")), "meta", meta(page)));
        }
        // movies-api: one actor, one movie, episodes
        if ((m = match("/api/v1/apps/movies/by-actor/([\\w-]+)", path)) != null) {
            String slug = m.group(1);
            JsonObject actor = person(slug);
            if (actor == null) return Reply.json(404, error("Không tìm thấy diễn viên"));
            List<JsonObject> films = filter(mv -> has(mv, "actors", slug) || has(mv, "directors", slug));
            JsonArray related = new JsonArray();
            for (JsonElement p : data.getAsJsonArray("people")) {
                String other = str(p, "slug");
                if (!other.equals(slug) && films.stream().anyMatch(mv -> has(mv, "actors", other))) related.add(person(other));
            }
            actor.add("movies", pubs(films));
            actor.add("relatedActors", related);
            return Reply.json(200, obj("status", true, "actor", actor));
        }
        if ((m = match("/api/v1/movies/by-slug/app/([\\w-]+)", path)) != null) {
            JsonObject movie = movieBySlug(m.group(1));
            if (movie == null) return Reply.json(404, error("Không tìm thấy phim"));
            return Reply.json(200, obj("status", true, "result", pub(movie), "relatedMovies", pubs(related(movie))));
        }
        if ((m = match("/api/v1/movies/related/(\\d+)", path)) != null) {
            JsonObject movie = movie(Integer.parseInt(m.group(1)));
            return Reply.json(200, pubs(movie == null ? List.of() : related(movie)));
        }
        if ((m = match("/api/v1/movies/relations/by-slug/([\\w-]+)", path)) != null) {
            JsonObject movie = movieBySlug(m.group(1));
            if (movie == null) return Reply.json(404, error("Không tìm thấy phim"));
            JsonObject p = pub(movie);
            return Reply.json(200, obj("status", true, "result", obj("directors", p.get("directors"),
                    "actors", p.get("actors"), "regions", refs(movie, "regions"), "studios", refs(movie, "studios"),
                    "networks", refs(movie, "networks"), "medias", p.get("medias"))));
        }
        if ((m = match("/api/v1/episodes/by-idMovie/(\\d+)", path)) != null) {
            JsonObject movie = movie(Integer.parseInt(m.group(1)));
            return Reply.json(200, movie == null ? new JsonArray() : GSON.toJsonTree(episodes(movie)));
        }
        if ((m = match("/api/v1/movies/upview/(\\d+)", path)) != null) {
            JsonObject movie = movie(Integer.parseInt(m.group(1)));
            if (movie == null) return Reply.json(404, error("Không tìm thấy phim"));
            movie.addProperty("views", num(movie, "views") + 1);
            return Reply.json(200, obj("status", true, "views", movie.get("views")));
        }
        if ((m = match("/embed/tv/([\\w-]+)/(\\w+)", path)) != null) {
            return embed(movieBySlug(m.group(1)), m.group(2));
        }
        if ((m = match("/api/v1/apps/check-version/(\\d+)", path)) != null) {
            JsonObject latest = data.getAsJsonObject("latestVersion");
            boolean current = Integer.parseInt(m.group(1)) >= latest.get("version_code").getAsInt();
            return Reply.json(200, obj("is_using_latest", current ? 1 : 0, "force_update", data.get("forceUpdate"),
                    "latest_version", latest));
        }
        // backend: TV login; /tv/confirm stands in for the phone that scans the QR code
        if (post && match("/api/v1/auth/tv/request", path) != null) {
            String code = newCode();
            String expiresAt = Instant.now().plusSeconds(CODE_SECONDS).truncatedTo(ChronoUnit.SECONDS).toString();
            tvCodes.put(code, obj("status", "pending", "expiresAt", expiresAt));
            return Reply.json(200, obj("code", code, "qrPayload", base + "/tv/confirm?code=" + code,
                    "expiresAt", expiresAt, "expiresInSeconds", CODE_SECONDS));
        }
        if ((m = match("/api/v1/auth/tv/status/(\\w+)", path)) != null) {
            JsonObject tv = tvCodes.get(m.group(1));
            if (tv == null) return Reply.json(404, obj("status", "not_found"));
            if (str(tv, "status").equals("pending") && Instant.now().isAfter(Instant.parse(str(tv, "expiresAt")))) {
                tv.addProperty("status", "expired");
            }
            if (!str(tv, "status").equals("confirmed")) return Reply.json(200, obj("status", tv.get("status")));
            JsonObject u = user(tv.get("userId").getAsInt());
            return Reply.json(200, obj("status", "confirmed", "accessToken", tv.get("accessToken"), "user",
                    obj("id", str(u, "id"), "name", u.get("name"), "email", u.get("email"), "avatar", u.get("avatar"))));
        }
        if (match("/tv/confirm", path) != null) {
            if (!tvCodes.containsKey(q.get("code")) || q.get("user") == null) return Reply.json(404, error("Thiếu mã hoặc người dùng"));
            confirmTvCode(q.get("code"), q.get("user"));
            return Reply.json(200, obj("status", true, "message", "Đã xác nhận đăng nhập TV"));
        }
        // the signed-in user's endpoints (both hosts)
        JsonObject user = bearer(ex);
        if (path.startsWith("/api/v1/users/") || path.startsWith("/api/v1/watchlist") || path.startsWith("/api/v1/histories")) {
            if (user == null) return Reply.json(401, error("Unauthorized"));
        } else {
            return Reply.json(404, error("Not found"));
        }
        if (match("/api/v1/users/profile", path) != null) {
            JsonObject profile = user.deepCopy();
            for (String k : List.of("token", "bookmarks", "watchlists", "histories")) profile.remove(k);
            return Reply.json(200, profile);
        }
        JsonObject marks = user.getAsJsonObject("bookmarks");
        if (match("/api/v1/users/bookmarks", path) != null) {
            if (!post) return Reply.json(200, obj("movieIds", marks.get("movie"), "actorIds", marks.get("actor")));
            JsonArray list = marks.getAsJsonArray(str(in, "type"));
            if (list == null) return Reply.json(400, error("type phải là movie hoặc actor"));
            JsonElement id = GSON.toJsonTree(in.get("id").getAsInt());
            boolean added = !list.remove(id);
            if (added) list.add(id);
            return Reply.json(200, added);
        }
        if ((m = match("/api/v1/users/bookmarks/(movie|actor)", path)) != null) {
            List<JsonObject> items = new ArrayList<>();
            JsonArray ids = marks.getAsJsonArray(m.group(1));
            for (int i = ids.size() - 1; i >= 0; i--) {           // newest first
                JsonObject item = m.group(1).equals("movie") ? pub(movie(ids.get(i).getAsInt()))
                        : person(personId(ids.get(i).getAsInt()));
                if (item != null) items.add(item);
            }
            JsonObject page = page(items, q);
            return Reply.json(200, obj("data", page.get("items"), "meta", obj("page", page.get("page"),
                    "totalPages", page.get("totalPage"), "total", page.get("total"))));
        }
        JsonArray lists = user.getAsJsonArray("watchlists");
        if ((m = match("/api/v1/watchlist/checkWatchlist/(\\d+)", path)) != null) {
            JsonArray out = new JsonArray();
            JsonElement movieId = GSON.toJsonTree(Integer.parseInt(m.group(1)));
            for (JsonElement w : lists) {
                JsonArray movies = w.getAsJsonObject().getAsJsonArray("movies");
                out.add(obj("id", w.getAsJsonObject().get("id"), "name", w.getAsJsonObject().get("name"),
                        "check", movies.contains(movieId), "totalMovies", movies.size()));
            }
            return Reply.json(200, obj("status", true, "message", "OK", "data", out));
        }
        if (post && match("/api/v1/watchlist/addWatchlist", path) != null) {
            JsonObject w = find(lists, "id", in.get("watchlistId").getAsInt());
            if (w == null) return Reply.json(404, error("Không tìm thấy danh sách"));
            JsonElement movieId = GSON.toJsonTree(in.get("movieId").getAsInt());
            JsonArray movies = w.getAsJsonArray("movies");
            boolean added = !movies.remove(movieId);
            if (added) movies.add(movieId);
            return Reply.json(200, obj("status", true, "check", added));
        }
        if (post && match("/api/v1/watchlist", path) != null) {
            String name = in.has("name") ? str(in, "name").trim() : "";
            if (name.isEmpty()) return Reply.json(400, error("Tên danh sách trống"));
            int id = 1;
            for (JsonObject u : objects(data.getAsJsonArray("users"))) {
                for (JsonObject w : objects(u.getAsJsonArray("watchlists"))) id = Math.max(id, num(w, "id") + 1);
            }
            lists.add(obj("id", id, "name", name, "movies", new JsonArray()));
            return Reply.json(200, obj("status", true, "data", obj("id", id, "name", name)));
        }
        if (match("/api/v1/watchlist/with-movie", path) != null) {
            JsonArray out = new JsonArray();
            for (JsonObject w : objects(lists)) {
                out.add(obj("id", w.get("id"), "name", w.get("name"), "totalMovies", w.getAsJsonArray("movies").size(),
                        "movies", pubs(movies(w.getAsJsonArray("movies")))));
            }
            return Reply.json(200, out);
        }
        JsonArray histories = user.getAsJsonArray("histories");
        if (post && match("/api/v1/histories", path) != null) {
            int episodeId = in.get("episodeId").getAsInt();
            JsonObject movie = movie(episodeId / 1000);
            if (movie == null || episode(movie, episodeId) == null) return Reply.json(404, error("Không tìm thấy tập phim"));
            String now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            JsonObject h = find(histories, "movieId", num(movie, "id"));
            if (h == null) {
                int id = 1;
                for (JsonObject o : objects(histories)) id = Math.max(id, num(o, "id") + 1);
                h = obj("id", id, "movieId", movie.get("id"), "createdAt", now, "episodes", new JsonArray());
                histories.add(h);
            }
            JsonArray eps = h.getAsJsonArray("episodes");
            JsonObject old = find(eps, "episodeId", episodeId);
            if (old != null) eps.remove(old);
            JsonArray reordered = new JsonArray();            // the latest watched episode comes first
            reordered.add(obj("episodeId", episodeId, "currentTime", in.get("currentTime"), "duration", in.get("duration")));
            reordered.addAll(eps);
            h.add("episodes", reordered);
            h.addProperty("updatedAt", now);
            return Reply.json(200, obj("status", true));
        }
        if (match("/api/v1/histories", path) != null) {
            List<JsonObject> sorted = new ArrayList<>(objects(histories));
            sorted.sort(Comparator.comparing((JsonObject h) -> str(h, "updatedAt")).reversed());
            JsonArray out = new JsonArray();
            for (JsonObject h : sorted.subList(0, Math.min(sorted.size(), intq(q, "limit", 20)))) {
                out.add(obj("id", h.get("id"), "movie", pub(movie(num(h, "movieId"))), "createdAt", h.get("createdAt"),
                        "updatedAt", h.get("updatedAt"), "episodesData", historyEpisodes(h)));
            }
            return Reply.json(200, obj("data", out));
        }
        if ((m = match("/api/v1/histories/continue-watching/(\\d+)", path)) != null) {
            int episodeId = Integer.parseInt(m.group(1));
            JsonObject h = find(histories, "movieId", episodeId / 1000);
            JsonObject e = h == null ? null : find(h.getAsJsonArray("episodes"), "episodeId", episodeId);
            return Reply.json(200, e != null ? e : obj("episodeId", episodeId, "currentTime", 0, "duration", 0));
        }
        if ((m = match("/api/v1/histories/(\\d+)", path)) != null) {
            JsonObject h = find(histories, "movieId", Integer.parseInt(m.group(1)));
            JsonArray out = new JsonArray();
            if (h != null) {
                out.add(obj("id", h.get("id"), "userId", user.get("id"), "movieId", h.get("movieId"),
                        "episodesData", historyEpisodes(h), "createdAt", h.get("createdAt"), "updatedAt", h.get("updatedAt")));
            }
            return Reply.json(200, out);
        }
        return Reply.json(404, error("Not found"));
    }

    // ---- answers built from the data -----------------------------------------------------------

    /** A listing: the filters and order the app sends (movieType, subtitleType, order), then a page. */
    private static Reply listing(List<JsonObject> movies, Map<String, String> q, boolean underMovies) {
        String type = q.getOrDefault("movieType", "NONE"), sub = q.getOrDefault("subtitleType", "NONE");
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject mv : movies) {
            if ((type.equals("NONE") || type.equals("null") || type.equalsIgnoreCase(str(mv, "type")))
                    && (sub.equals("NONE") || sub.equals("null") || has(mv, "versions", sub.toLowerCase(Locale.ROOT)))) {
                kept.add(mv);
            }
        }
        JsonObject page = page(sorted(kept, q.getOrDefault("order", "NONE")), q);
        JsonArray items = pubs(objects(page.getAsJsonArray("items")));
        return Reply.json(200, obj("status", true, "result", underMovies ? obj("movies", items) : items, "meta", meta(page)));
    }

    /** LATEST (and NONE) by update time, HOT by the hot score, TOP_VIEW by views; newest first. */
    private static List<JsonObject> sorted(List<JsonObject> movies, String order) {
        List<JsonObject> out = new ArrayList<>(movies);
        Comparator<JsonObject> by = switch (order) {
            case "HOT" -> Comparator.comparingInt(mv -> num(mv, "hot"));
            case "TOP_VIEW" -> Comparator.comparingInt(mv -> num(mv, "views"));
            default -> Comparator.comparing(mv -> str(mv, "updatedAt"));
        };
        out.sort(by.reversed());
        return out;
    }

    /** One page of items: limit as asked, at most the data's maxPageSize. */
    private static JsonObject page(List<JsonObject> items, Map<String, String> q) {
        int limit = Math.max(1, Math.min(intq(q, "limit", 20), data.get("maxPageSize").getAsInt()));
        int page = Math.max(1, intq(q, "page", 1));
        int from = Math.min(items.size(), (page - 1) * limit);
        JsonArray slice = new JsonArray();
        items.subList(from, Math.min(items.size(), from + limit)).forEach(slice::add);
        return obj("items", slice, "page", page, "totalPage", Math.max(1, (items.size() + limit - 1) / limit),
                "total", items.size());
    }

    private static JsonObject meta(JsonObject page) {
        return obj("page", page.get("page"), "totalPage", page.get("totalPage"), "total", page.get("total"));
    }

    /** A movie as the app reads it: references resolved, images, trailer and latest episodes added. */
    private static JsonObject pub(JsonObject movie) {
        if (movie == null) return null;
        JsonObject p = movie.deepCopy();
        String slug = str(movie, "slug");
        p.add("categories", refs(movie, "categories"));
        for (String k : List.of("actors", "directors")) {
            JsonArray people = new JsonArray();
            for (JsonElement s : movie.getAsJsonArray(k)) people.add(person(s.getAsString()));
            p.add(k, people);
        }
        String img = base + "/media/img/" + slug;
        p.addProperty("poster", img + "-poster.png");
        p.addProperty("thumbnail", img + "-thumb.png");
        p.addProperty("logoUrl", img + "-logo.png");
        p.addProperty("imageName", img + "-title.png");
        JsonArray medias = new JsonArray();
        for (String t : List.of("BACKDROP", "IMAGE", "LOGO")) {
            medias.add(obj("type", t, "url", img + "-" + t.toLowerCase(Locale.ROOT) + ".png"));
        }
        p.add("medias", medias);
        if (movie.get("trailer").getAsBoolean()) p.addProperty("trailerUrl", base + "/media/video/trailer-" + slug + ".mp4");
        JsonArray latest = new JsonArray();
        List<JsonObject> eps = episodes(movie);
        for (JsonElement server : movie.getAsJsonArray("servers")) {
            eps.stream().filter(e -> str(e, "server").equals(server.getAsString())).reduce((a, b) -> b).ifPresent(latest::add);
        }
        p.add("latestEpisodes", latest);
        for (String k : List.of("seasons", "servers", "subtitles", "intro", "outro", "trailer", "topics", "versions",
                "regions", "studios", "networks", "hot")) {
            p.remove(k);
        }
        return p;
    }

    private static JsonArray pubs(List<JsonObject> movies) {
        JsonArray out = new JsonArray();
        for (JsonObject mv : movies) out.add(pub(mv));
        return out;
    }

    /**
     * The episodes of a movie: per server, per season, its episode count. Id = movie id * 1000 +
     * server index * 100 + season * 10 + number. The video URL is hex(url XOR key) in encrypted_url.
     */
    private static List<JsonObject> episodes(JsonObject movie) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray servers = movie.getAsJsonArray("servers"), seasons = movie.getAsJsonArray("seasons");
        boolean single = str(movie, "type").equals("movie");
        for (int s = 0; s < servers.size(); s++) {
            for (int season = 1; season <= seasons.size(); season++) {
                for (int n = 1; n <= seasons.get(season - 1).getAsInt(); n++) {
                    int id = num(movie, "id") * 1000 + s * 100 + season * 10 + n;
                    JsonArray subs = new JsonArray();
                    int priority = 1;
                    for (JsonElement lang : movie.getAsJsonArray("subtitles")) {
                        String l = lang.getAsString();
                        subs.add(obj("url", base + "/media/sub/" + id + "/" + l + ".vtt", "language", l,
                                "label", str(data.getAsJsonObject("subtitleLabels"), l), "priority", priority++));
                    }
                    JsonObject config = obj("thumbs", base + "/media/thumbs/" + id + ".vtt", "subtitles", subs);
                    for (String k : List.of("intro", "outro")) {
                        JsonArray span = movie.getAsJsonArray(k);
                        if (span != null) {
                            config.add(k + "Start", span.get(0));
                            config.add(k + "End", span.get(1));
                        }
                    }
                    out.add(obj("id", id, "name", single ? "Full" : String.valueOf(n), "slug", single ? "full" : "tap-" + n,
                            "server", servers.get(s), "season_number", season, "movieId", movie.get("id"),
                            "type", movie.get("type"), "poster", base + "/media/img/ep-" + id + ".png",
                            "encrypted_url", encode(base + "/media/video/ep-" + id + ".mp4"),
                            "config", GSON.toJson(config), "subtitles", subs));
                }
            }
        }
        return out;
    }

    private static JsonObject episode(JsonObject movie, int id) {
        return episodes(movie).stream().filter(e -> num(e, "id") == id).findFirst().orElse(null);
    }

    /** The embed data of an episode ("latest": the last one of the first server). */
    private static Reply embed(JsonObject movie, String episodeId) {
        List<JsonObject> eps = movie == null ? List.of() : episodes(movie);
        JsonObject ep = null;
        if (episodeId.equals("latest")) {
            for (JsonObject e : eps) if (str(e, "server").equals(str(eps.get(0), "server"))) ep = e;
        } else {
            ep = eps.stream().filter(e -> String.valueOf(num(e, "id")).equals(episodeId)).findFirst().orElse(null);
        }
        if (ep == null) return Reply.json(200, obj("status", false, "message", "Không tìm thấy tập phim"));
        JsonObject out = obj("episode", ep, "movie", pub(movie), "tag", ep.get("server"));
        JsonArray others = new JsonArray();
        int index = eps.indexOf(ep);
        if (index + 1 < eps.size() && str(eps.get(index + 1), "server").equals(str(ep, "server"))) {
            out.add("nextEpisode", eps.get(index + 1));
        }
        for (JsonObject e : eps) {
            if (!str(e, "server").equals(str(ep, "server")) && num(e, "id") % 100 == num(ep, "id") % 100) {
                others.add(obj("id", e.get("id"), "server", e.get("server"), "link", "",
                        "encrypted_url", e.get("encrypted_url"), "config", e.get("config")));
            }
        }
        out.add("otherServer", others);
        return Reply.json(200, obj("status", true, "data", out));
    }

    /** A history's episodes as the JSON string both apps' parsers read (ids, names, times in seconds). */
    private static String historyEpisodes(JsonObject h) {
        JsonObject movie = movie(num(h, "movieId"));
        JsonArray out = new JsonArray();
        for (JsonObject e : objects(h.getAsJsonArray("episodes"))) {
            JsonObject ep = episode(movie, num(e, "episodeId"));
            if (ep == null) continue;
            out.add(obj("id", ep.get("id"), "episodeId", ep.get("id"), "name", ep.get("name"), "server", ep.get("server"),
                    "season_number", ep.get("season_number"), "currentTime", e.get("currentTime"),
                    "duration", e.get("duration")));
        }
        return GSON.toJson(out);
    }

    private static List<JsonObject> related(JsonObject movie) {
        return filter(mv -> mv != movie && mv.getAsJsonArray("categories").asList().stream()
                .anyMatch(c -> has(movie, "categories", c.getAsString())));
    }

    /** A data table's entries named by a movie's slug list (regions, studios, networks, categories). */
    private static JsonArray refs(JsonObject movie, String table) {
        JsonArray out = new JsonArray();
        for (JsonElement s : movie.getAsJsonArray(table)) {
            JsonObject item = find(data.getAsJsonArray(table), "slug", s.getAsString());
            if (item != null) out.add(item);
        }
        return out;
    }

    private static JsonObject person(String slug) {
        JsonObject p = find(data.getAsJsonArray("people"), "slug", slug);
        if (p == null) return null;
        p = p.deepCopy();
        p.addProperty("avatarUrl", base + "/media/img/actor-" + slug + ".png");
        return p;
    }

    private static String personId(int id) {
        JsonObject p = find(data.getAsJsonArray("people"), "id", id);
        return p == null ? "" : str(p, "slug");
    }

    private static JsonObject movie(int id) {
        return find(data.getAsJsonArray("movies"), "id", id);
    }

    private static JsonObject movieBySlug(String slug) {
        return find(data.getAsJsonArray("movies"), "slug", slug);
    }

    private static List<JsonObject> movies(JsonArray ids) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject mv = movie(id.getAsInt());
            if (mv != null) out.add(mv);
        }
        return out;
    }

    private static List<JsonObject> filter(Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject mv : objects(data.getAsJsonArray("movies"))) if (keep.test(mv)) out.add(mv);
        return out;
    }

    private static JsonObject user(int id) {
        return find(data.getAsJsonArray("users"), "id", id);
    }

    private static JsonObject bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer id = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        return id == null ? null : user(id);
    }

    private static String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 6) sb.append(letters.charAt(random.nextInt(letters.length())));
        return tvCodes.containsKey(sb.toString()) ? newCode() : sb.toString();
    }

    /** What MovieApiService.hexXorDecrypt undoes: each char XOR the repeating key, two hex digits each. */
    static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            sb.append(String.format("%02x", (url.charAt(i) ^ XOR_KEY.charAt(i % XOR_KEY.length())) & 0xff));
        }
        return sb.toString();
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static Reply vtt(String text) {
        return new Reply(200, "text/vtt; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intq(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Lower case without Vietnamese marks, so "ngo nho" finds "Ngõ Nhỏ". */
    private static String plain(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace('đ', 'd'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").trim();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] == null ? JsonNull.INSTANCE
                    : kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static JsonObject error(String message) {
        return obj("status", false, "message", message);
    }

    private static JsonObject find(JsonArray array, String key, Object value) {
        for (JsonObject o : objects(array)) {
            JsonElement v = o.get(key);
            if (v != null && !v.isJsonNull() && (value instanceof Integer i ? v.getAsInt() == i : v.getAsString().equals(value))) {
                return o;
            }
        }
        return null;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private static boolean has(JsonObject o, String key, String value) {
        return o.getAsJsonArray(key).contains(GSON.toJsonTree(value));
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }
}
