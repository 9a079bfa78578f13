/*
 * Stands in for Google Drive (the Drive v3 REST service) in runs, which can't be reached here: a
 * small HTTP server on 127.0.0.1 (an ephemeral port) that keeps one account's files in memory and
 * does for real the requests DriveServiceHelper makes through the Drive client. The app reaches it
 * when the default shared preference DRIVE_ROOT_URL holds rootUrl().
 *
 * Requests (paths below the root URL, every one needing an "Authorization: Bearer" token):
 *   GET    drive/v3/files?q=..&fields=..           files.list; q joins with "and" the forms
 *                                                   name contains 'x', modifiedTime > 'time',
 *                                                   trashed = true|false
 *   POST   drive/v3/files                          files.create from JSON metadata
 *   GET    drive/v3/files/{id}                     files.get: metadata
 *   GET    [download/]drive/v3/files/{id}?alt=media  files.get: the content
 *   PATCH  drive/v3/files/{id}                     files.update of the metadata
 *   DELETE drive/v3/files/{id}                     files.delete
 *   POST   upload/drive/v3/files?uploadType=resumable, PATCH upload/drive/v3/files/{id}?uploadType=
 *          resumable: create/update with content, in the resumable protocol the client uses: the
 *          metadata first, answered with a session Location, then the content PUT to it.
 * POST with X-HTTP-Method-Override counts as the method it names; a body may come gzip-encoded. fields selects the members of
 * the answer ("files(a, b)" in a list; "*" all); without it Drive's default members are sent.
 * A folder is a file of mimeType application/vnd.google-apps.folder; "root" names the root folder.
 */
package de.renlebex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");
    private static final Pattern CLAUSE = Pattern.compile(
            "(name) contains '(.*)'|(modifiedTime) > '(.*)'|(trashed) = (true|false)");

    /** One stored file or folder. */
    public static final class DriveFile {
        public final String id;
        public String name = "Untitled";
        public String mimeType = "application/octet-stream";
        public String description;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public byte[] content = new byte[0];
        public long createdTime, modifiedTime;

        DriveFile(String id) {
            this.id = id;
        }

        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /** A resumable upload begun by its metadata request, waiting for the content. */
    private static final class Upload {
        String fileId;
        JsonObject metadata;
        String fields;
        long length;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final String rootId;
    private int nextId, nextUpload;
    private long lastTime;
    private int requests;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        DriveFile root = newFile();
        root.name = "My Drive";
        root.mimeType = FOLDER_MIME_TYPE;
        rootId = root.id;
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored files and folders (not the root folder), oldest first. */
    public synchronized List<DriveFile> files() {
        List<DriveFile> list = new ArrayList<>(files.values());
        list.removeIf(f -> f.id.equals(rootId));
        return list;
    }

    /** Stores a file in the root folder, as another client of the account would. */
    public synchronized DriveFile add(String name, String description, String content) {
        DriveFile file = newFile();
        file.name = name;
        file.mimeType = "text/csv";
        file.description = description;
        file.parents.add(rootId);
        file.content = content.getBytes(StandardCharsets.UTF_8);
        return file;
    }

    /** How many requests have come in. */
    public synchronized int requests() {
        return requests;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        // No connection is kept alive: a server started later on the same port must not get the
        // client's stale connection to this one.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            // Media downloads come under download/, the rest of the path as for metadata.
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/download/", "/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token passes here; Drive checks that the token is valid, and
            // this stub never does.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(exchange, 401, "Login Required");
                return;
            }
            if (path.startsWith("/upload/drive/v3/files")) {
                upload(exchange, method, path.substring("/upload/drive/v3/files".length()), query, body);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                DriveFile file = newFile();
                if (!setMetadata(exchange, file, json(body))) return;
                send(exchange, 200, select(file, query.get("fields")));
            } else if (path.startsWith("/drive/v3/files/")) {
                DriveFile file = files.get(URLDecoder.decode(path.substring("/drive/v3/files/".length()), "UTF-8"));
                // Drive answers files/root and the root's own id with the root folder. Here the
                // root exists only as a parent, so a get, update or delete of it gives 404.
                if (file == null || file.id.equals(rootId)) {
                    error(exchange, 404, "File not found: " + path.substring("/drive/v3/files/".length()) + ".");
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    exchange.getResponseHeaders().set("Content-Type", file.mimeType);
                    send(exchange, 200, file.content);
                } else if (method.equals("GET")) {
                    send(exchange, 200, select(file, query.get("fields")));
                } else if (method.equals("PATCH")) {
                    // Drive's files.update refuses parents in the body and moves files through
                    // addParents and removeParents. This stub ignores those parameters and
                    // replaces the parents from the body.
                    if (!setMetadata(exchange, file, json(body))) return;
                    send(exchange, 200, select(file, query.get("fields")));
                } else if (method.equals("DELETE")) {
                    // Only this entry goes. Drive also deletes a folder's descendants owned by the
                    // user, while here they stay and keep, as their parent, an id that no longer
                    // exists.
                    files.remove(file.id);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    error(exchange, 405, "Method not allowed");
                }
            } else {
                error(exchange, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad Request: " + e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Every match comes back in one answer with no nextPageToken. Drive pages its results, and
     * pageSize and pageToken are ignored here.
     */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        String fields = query.get("fields");
        String fileFields = null;
        if (fields != null) {
            Matcher m = Pattern.compile("files\\((.*)\\)").matcher(fields);
            fileFields = m.find() ? m.group(1) : "";
        }
        String q = query.get("q");
        for (DriveFile file : files.values()) {
            if (file.id.equals(rootId)) continue;
            if (q == null ? !file.trashed : matches(file, q)) {
                found.add(select(file, fileFields));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (fields == null) answer.put("kind", "drive#fileList");
        answer.put("files", found);
        send(exchange, 200, answer);
    }

    private boolean matches(DriveFile file, String q) {
        for (String clause : q.split("\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            // Clauses other than the three forms end here in a 400, among them or, not,
            // parentheses and 'x' in parents, all of which Drive accepts.
            if (!m.matches()) throw new IllegalArgumentException("Invalid Value: q " + clause);
            boolean match;
            // A case-sensitive substring test. Drive matches name contains only as a prefix, so
            // 'World' finds HelloWorld here but not on Drive.
            if (m.group(1) != null) match = file.name.contains(m.group(2).replace("\\'", "'"));
            else if (m.group(3) != null) match = file.modifiedTime > time(m.group(4));
            else match = file.trashed == Boolean.parseBoolean(m.group(6));
            if (!match) return false;
        }
        return true;
    }

    /** RFC 3339 time; without a zone it is UTC, as Drive reads it. */
    private static long time(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }

    private void upload(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body) throws IOException {
        String uploadId = query.get("upload_id");
        if (!"resumable".equals(query.get("uploadType"))) {
            error(exchange, 400, "Invalid Value: uploadType");
        } else if (uploadId == null) {
            // The metadata request: a new session for the content that follows.
            Upload upload = new Upload();
            upload.fileId = rest.isEmpty() ? null : URLDecoder.decode(rest.substring(1), "UTF-8");
            if (upload.fileId != null && (!method.equals("PATCH") || !files.containsKey(upload.fileId))) {
                error(exchange, 404, "File not found: " + upload.fileId + ".");
                return;
            }
            if (upload.fileId == null && !method.equals("POST")) {
                error(exchange, 405, "Method not allowed");
                return;
            }
            upload.metadata = json(body);
            upload.fields = query.get("fields");
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            upload.length = length == null ? -1 : Long.parseLong(length);
            String id = Integer.toString(++nextUpload);
            uploads.put(id, upload);
            exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files" + rest
                    + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, new byte[0]);
        } else {
            // The content, whole or in chunks given by Content-Range "bytes a-b/total".
            Upload upload = uploads.get(uploadId);
            if (upload == null) {
                error(exchange, 404, "Upload session not found");
                return;
            }
            // Each body is appended whatever start offset its Content-Range gives, so a resent
            // chunk is stored twice; Drive puts a chunk at its offset.
            upload.content.write(body);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            if (range != null && range.contains("/") && !range.endsWith("/*")) {
                upload.length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
            }
            if (upload.length >= 0 && upload.content.size() < upload.length) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
                send(exchange, 308, new byte[0]);
                return;
            }
            uploads.remove(uploadId);
            DriveFile file = upload.fileId == null ? newFile() : files.get(upload.fileId);
            if (file == null) {
                error(exchange, 404, "File not found: " + upload.fileId + ".");
                return;
            }
            if (!setMetadata(exchange, file, upload.metadata)) return;
            file.content = upload.content.toByteArray();
            send(exchange, 200, select(file, upload.fields));
        }
    }

    private DriveFile newFile() {
        DriveFile file = new DriveFile(String.format("1%032x", ++nextId));
        file.createdTime = file.modifiedTime = now();
        files.put(file.id, file);
        return file;
    }

    /** Strictly increasing times, so each change has a modified time of its own. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private boolean setMetadata(HttpExchange exchange, DriveFile file, JsonObject metadata) throws IOException {
        if (metadata.has("parents")) {
            List<String> parents = new ArrayList<>();
            metadata.getAsJsonArray("parents").forEach(p -> parents.add(p.getAsString().equals("root") ? rootId : p.getAsString()));
            for (String parent : parents) {
                DriveFile folder = files.get(parent);
                if (folder == null || !folder.mimeType.equals(FOLDER_MIME_TYPE)) {
                    if (file.parents.isEmpty()) files.remove(file.id);
                    error(exchange, 404, "File not found: " + parent + ".");
                    return false;
                }
            }
            file.parents = parents;
        } else if (file.parents.isEmpty()) {
            file.parents = new ArrayList<>(Collections.singletonList(rootId));
        }
        if (metadata.has("name")) file.name = metadata.get("name").getAsString();
        if (metadata.has("mimeType")) file.mimeType = metadata.get("mimeType").getAsString();
        if (metadata.has("description")) {
            file.description = metadata.get("description").isJsonNull() ? null : metadata.get("description").getAsString();
        }
        if (metadata.has("trashed")) file.trashed = metadata.get("trashed").getAsBoolean();
        file.modifiedTime = now();
        return true;
    }

    private Map<String, Object> select(DriveFile file, String fields) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("kind", "drive#file");
        all.put("id", file.id);
        all.put("name", file.name);
        all.put("mimeType", file.mimeType);
        if (file.description != null) all.put("description", file.description);
        all.put("parents", file.parents);
        all.put("trashed", file.trashed);
        all.put("createdTime", Instant.ofEpochMilli(file.createdTime).toString());
        all.put("modifiedTime", Instant.ofEpochMilli(file.modifiedTime).toString());
        if (!file.mimeType.equals(FOLDER_MIME_TYPE)) all.put("size", Long.toString(file.content.length));
        if ("*".equals(fields)) return all;
        List<String> wanted = fields == null ? DEFAULT_FIELDS : Arrays.asList(fields.trim().split("\\s*,\\s*"));
        // Names in fields that match no member are dropped silently, where Drive answers an
        // invalid field selection with a 400.
        all.keySet().retainAll(wanted);
        return all;
    }

    private void send(HttpExchange exchange, int code, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        // Drive's error body also holds an errors array with domain and reason; this one has only
        // code and message.
        send(exchange, code, Collections.singletonMap("error", error));
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
