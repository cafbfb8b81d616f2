// Stand-in for the media platform's HTTP API that ServiceManager and ApiClient call (login and
// sessions, folders, tags, video upload and list, task status, live keys): a small server on
// 127.0.0.1 under the same paths as the platform's URLs.
package mediaapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Users come from lines "email:password:name[:live[:Folder1,Folder2]]" (live "1" may go live) and
 * one optional line "tags:a,b,c" of known tags. Usage: MediaApiServer port usersFile storageDir.
 * The RTMP server handed out is ahora.rtmp.url (default rtmp://127.0.0.1:1935/live).
 */
public class MediaApiServer {
    static final String API = "/api/api2/api-movil/";
    static final int PAGE = 20, STEP = 25;
    static final SecureRandom RND = new SecureRandom();

    public static class User {
        public String email, password, name;
        public boolean live;
        public List<String> folders = new ArrayList<>();
    }

    public static class Video {
        public String id, email, title, description, tags, cats, folder, type;
        public File file;
        public long seconds;
        public int estado = 1, transcoding, thumb;
    }

    private final Map<String, User> users = new HashMap<>(), sessions = new ConcurrentHashMap<>(), keys = new ConcurrentHashMap<>();
    private final Set<String> live = ConcurrentHashMap.newKeySet(), tags = Collections.synchronizedSet(new TreeSet<>());
    private final List<Video> videos = new CopyOnWriteArrayList<>();
    private final File dir;
    private final String rtmp;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "media-api");
        t.setDaemon(true);
        return t;
    });
    public final String url;

    public MediaApiServer(int port, List<String> lines, File storage) throws IOException {
        for (String l : lines) {
            String[] p = l.trim().split(":", 5);
            if (p[0].equals("tags") && p.length > 1) {
                for (String t : p[1].split(",")) if (!t.trim().isEmpty()) tags.add(t.trim());
            } else if (p.length >= 3 && !p[0].startsWith("#")) {
                User u = new User();
                u.email = p[0];
                u.password = p[1];
                u.name = p[2];
                u.live = p.length > 3 && p[3].equals("1");
                if (p.length > 4) for (String f : p[4].split(",")) if (!f.trim().isEmpty()) u.folders.add(f.trim());
                users.put(u.email.toLowerCase(), u);
            }
        }
        dir = storage;
        dir.mkdirs();
        rtmp = System.getProperty("ahora.rtmp.url", "rtmp://127.0.0.1:1935/live");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                send(x, 200, "application/json", js(err(500)).getBytes(UTF_8));
            } finally {
                x.close();
            }
        });
        server.setExecutor(pool);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on port (0: any free one) with users given as lines of the users file. */
    public static MediaApiServer start(int port, File storage, String... lines) throws IOException {
        return new MediaApiServer(port, Arrays.asList(lines), storage);
    }

    public static void main(String[] a) throws IOException {
        System.out.println(new MediaApiServer(Integer.parseInt(a[0]), Files.readAllLines(Paths.get(a[1])), new File(a[2])).url);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<Video> videos() {
        return videos;
    }

    public Set<String> sessions() {
        return sessions.keySet();
    }

    public Set<String> liveKeys() {
        return live;
    }

    private void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        Map<String, String> f = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), f);
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = x.getRequestBody().readAllBytes();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/form-data") && b.find()) {
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || part.length() < h + 6) continue;
                String head = part.substring(0, h), data = part.substring(h + 4, part.length() - 2);
                String name = attr(head, "name"), fn = attr(head, "filename");
                if (fn != null) {
                    f.put("file", data);
                    f.put("filename", fn);
                } else if (name != null) f.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
            }
        } else form(new String(body, UTF_8), f);

        if (p.startsWith("/public/img/")) {
            send(x, 200, "image/png", png(p));
        } else if (p.startsWith("/public/files/")) {
            Video v = videos.stream().filter(o -> p.endsWith("/" + o.file.getName())).findFirst().orElse(null);
            if (v == null) send(x, 404, "text/plain", new byte[0]);
            else {
                x.getResponseHeaders().set("Content-Type", "video/mp4");
                x.sendResponseHeaders(200, v.file.length());
                try (OutputStream o = x.getResponseBody()) {
                    Files.copy(v.file.toPath(), o);
                }
            }
        } else if (p.equals("/public/task/status/index.php")) {
            Video v = video(f.get("id"));
            String type = String.valueOf(f.get("type"));
            if (v == null || !type.matches("transcoding|thumb")) {
                send(x, 404, "application/json", js(err(404)).getBytes(UTF_8));
                return;
            }
            int pct;
            synchronized (v) {
                if (type.equals("transcoding")) pct = v.transcoding = Math.min(100, v.transcoding + STEP);
                else pct = v.transcoding < 100 ? 0 : (v.thumb = Math.min(100, v.thumb + STEP));
                if (v.thumb == 100) v.estado = 2;
            }
            send(x, 200, "application/json", js(map("progress", pct == 100 ? "end" : "processing", "percentage", pct)).getBytes(UTF_8));
        } else if (p.equals("/rtmp/publish")) {
            // nginx-rtmp on_publish hook: only keys handed out by v2/en-vivo/rtmp may publish.
            send(x, keys.containsKey(String.valueOf(f.get("name"))) ? 200 : 403, "text/plain", new byte[0]);
        } else if (p.startsWith(API)) {
            send(x, 200, "application/json", js(api(p.substring(API.length()), f)).getBytes(UTF_8));
        } else send(x, 404, "text/plain", new byte[0]);
    }

    private Map<String, Object> api(String path, Map<String, String> f) throws IOException {
        String token = f.getOrDefault("user_token", ""), k = f.getOrDefault("key_live", "");
        User u = sessions.get(token);
        if (path.equals("login-user")) {
            String email = f.getOrDefault("rudo_email", ""), pass = f.getOrDefault("rudo_password", "");
            if (email.isEmpty() || pass.isEmpty()) return err(100);
            u = users.get(email.toLowerCase());
            if (u == null || !u.password.equals(pass)) return err(103);
            String t = token();
            sessions.put(t, u);
            return map("status", "ok", "user", map("user_token", t, "nombre", u.name, "logo", url + "/public/img/user-" + Math.abs(u.email.hashCode()) + ".png"));
        }
        if (path.equals("tags")) {
            String term = f.getOrDefault("term", "").toLowerCase();
            List<Object> l = new ArrayList<>();
            synchronized (tags) {
                for (String t : tags) if (t.toLowerCase().contains(term)) l.add(map("label", t, "value", t));
            }
            return map("status", "ok", "tags", l);
        }
        if (u == null) return err(path.equals("videos/ingresar") ? 100 : 101);
        switch (path) {
            case "login-user/verificar":
                return map("status", "ok");
            case "cerrar-sesion-user":
                sessions.remove(token);
                return map("status", "ok");
            case "carpetas": {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < u.folders.size(); i++) l.add(map("id", String.valueOf(i + 1), "nombre", u.folders.get(i)));
                return map("status", "ok", "categorias", l);
            }
            case "videos": {
                List<Object> l = new ArrayList<>();
                for (int i = videos.size() - 1; i >= 0; i--) if (videos.get(i).email.equals(u.email)) l.add(json(videos.get(i)));
                int from = Math.min(l.size(), Integer.parseInt(f.getOrDefault("page", "0")) * PAGE);
                return map("status", "ok", "files", l.subList(from, Math.min(l.size(), from + PAGE)));
            }
            case "videos/ingresar": {
                if (f.getOrDefault("title", "").isEmpty()) return err(101);
                if (!f.containsKey("file")) return err(106);
                if (f.get("file").isEmpty()) return err(116);
                Video v = new Video();
                synchronized (videos) {
                    v.id = String.valueOf(videos.size() + 1);
                    String fn = f.get("filename");
                    v.file = new File(dir, v.id + (fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : ""));
                    Files.write(v.file.toPath(), f.get("file").getBytes(ISO_8859_1));
                    v.email = u.email;
                    v.title = f.get("title");
                    v.description = f.getOrDefault("description", "");
                    v.tags = f.getOrDefault("tags", "");
                    v.cats = f.getOrDefault("cats", "");
                    v.type = f.getOrDefault("type", "v");
                    int c = v.cats.matches("\\d+") ? Integer.parseInt(v.cats) : 0;
                    v.folder = c > 0 && c <= u.folders.size() ? u.folders.get(c - 1) : "";
                    v.seconds = seconds(v.file);
                    for (String t : v.tags.split(",")) if (!t.trim().isEmpty()) tags.add(t.trim());
                    videos.add(v);
                }
                return map("status", "ok", "video", json(v));
            }
            case "v2/en-vivo/rtmp": {
                if (!u.live) return err(102);
                String key = token();
                keys.put(key, u);
                return map("status", "ok", "rtmp", map("url", rtmp + "/" + key, "key_live", key));
            }
            case "v2/en-vivo/ingresar":
                if (keys.get(k) != u) return err(104);
                live.add(k);
                return map("status", "ok", "vivo", map("key", k));
            case "v2/en-vivo/eliminar":
                if (keys.get(k) != u) return err(104);
                keys.remove(k);
                live.remove(k);
                return map("status", "ok");
        }
        return err(404);
    }

    private Video video(String id) {
        return videos.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
    }

    private Map<String, Object> json(Video v) {
        return map("id", v.id, "titulo", v.title, "descripcion", v.description, "tags", v.tags, "carpeta", v.folder,
                "key_video", v.file.getName(), "tipo_archivo", v.type, "estado", v.estado, "publicado", v.estado == 2 ? 1 : 0,
                "duracion", String.format("%02d:%02d:%02d", v.seconds / 3600, v.seconds / 60 % 60, v.seconds % 60),
                "duracion_s", String.valueOf(v.seconds), "imagenes", map("medium", url + "/public/img/video-" + v.id + ".png"),
                "url_directa", url + "/public/files/" + v.file.getName());
    }

    /** Whole seconds of an MP4 file from its moov/mvhd box; 0 when it has none. */
    static long seconds(File file) {
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            long pos = 0, end = r.length();
            while (pos + 8 <= end) {
                r.seek(pos);
                long size = r.readInt() & 0xffffffffL;
                int type = r.readInt();
                if (size == 1) size = r.readLong();
                else if (size == 0) size = end - pos;
                if (type == 0x6d6f6f76) { // moov: go into its children
                    end = pos + size;
                    pos = r.getFilePointer();
                    continue;
                }
                if (type == 0x6d766864) { // mvhd
                    int version = r.read();
                    r.skipBytes(version == 1 ? 19 : 11);
                    long scale = r.readInt() & 0xffffffffL, duration = version == 1 ? r.readLong() : r.readInt() & 0xffffffffL;
                    return scale == 0 ? 0 : Math.round((double) duration / scale);
                }
                if (size < 8) break;
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    static byte[] png(String seed) throws IOException {
        BufferedImage i = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 9; y++) for (int x = 0; x < 16; x++) i.setRGB(x, y, seed.hashCode() + x * 0x0f0800 + y * 0x1c);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    static String token() {
        return String.format("%032x", new BigInteger(128, RND));
    }

    static String attr(String head, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static void form(String s, Map<String, String> f) throws IOException {
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    static Map<String, Object> err(int code) {
        return map("status", "error", "code_error", code);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String js(Object v) {
        if (v == null || v instanceof Number) return String.valueOf(v);
        StringJoiner j;
        if (v instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(js(e.getKey()) + ":" + js(e.getValue()));
            return j.toString();
        }
        if (v instanceof Collection) {
            j = new StringJoiner(",", "[", "]");
            for (Object o : (Collection<?>) v) j.add(js(o));
            return j.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toString().toCharArray())
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return s.append('"').toString();
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
