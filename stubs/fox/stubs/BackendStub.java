/*
 * Stand-in for the app's HTTP back end, which can't be had here. On the JDK's com.sun.net.httpserver,
 * on a loopback port, over a folder it is given:
 * - GET /publicity/pingService answers 200;
 * - a request under /services/ that carries an "app" field is the file service: it does the real
 *   work on the folder's files (decrypting the body or each field, and encrypting its text answers,
 *   where FileServiceCipher has a cipher for that service name, or, for a direct transfer under the
 *   Http security scope, with the passport's key or the public cipher); a missing file answers 404,
 *   and a page of a paged upload that it can't write answers false;
 * - any other request under /services/ is a service that answers JSON made from what it got, keeps a
 *   JSESSIONID cookie and a Fox-Session id, and, when the Http security scope is on (it reads the same
 *   SecurityManager settings as the client in this JVM) and the request came encrypted, decrypts it
 *   with the passport's key or the public cipher, issues a session key and encrypts its answer;
 * - any other path answers 404 with a reason.
 */
package fox.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fox.core.comm.http.FileServiceCipher;
import fox.core.comm.http.HttpRequester;
import fox.core.security.ICipher;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.ByteUtil;
import fox.core.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class BackendStub implements Closeable {

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong seed = new AtomicLong(0);
    private final Map<String, byte[]> passports = new ConcurrentHashMap<>();

    /** "app:index" of each paged download and upload asked for, in order */
    public final List<String> pagesAsked = new CopyOnWriteArrayList<>();

    /**
     * @param root folder the file service works on
     * @param port loopback port, 0 picks a free one (see getAddress)
     */
    public BackendStub(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/publicity/pingService")) {
                reply(exchange, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/services/")) {
                reply(exchange, 404, "application/json", new JSONObject().put("message", "no service at " + path).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring(1);
            ICipher cipher = FileServiceCipher.getInstance().get(name);
            Map<String, String> form = new HashMap<>();
            Map<String, Object[]> files = new HashMap<>();
            ICipher scopeCipher = cipher == null && exchange.getRequestHeaders().containsKey("Fox-Scale")
                    ? scopeCipher(exchange.getRequestHeaders().getFirst("Fox-Passport")) : null;
            if (scopeCipher == null || !readFileServiceForm(exchange, body, scopeCipher, form, files)) {
                readFileServiceForm(exchange, body, cipher, form, files);
            }
            if (form.containsKey("app")) {
                fileService(exchange, cipher, form, files);
            } else {
                service(exchange, path, body, form);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void service(HttpExchange exchange, String path, byte[] body, Map<String, String> form) throws Exception {
        String passport = exchange.getRequestHeaders().getFirst("Fox-Passport");
        SecurityManager securityManager = SecurityManager.getInstance();
        ICipher cipher = scopeCipher(passport);
        if (cipher != null) {
            try {
                body = cipher.decrypt(body);
                form.clear();
                readForm(exchange, body, null, form, new HashMap<>());
            } catch (Exception e) {
                cipher = null;
            }
        }
        JSONObject data;
        try {
            data = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            data = new JSONObject(form);
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JSONObject answer = new JSONObject();
        answer.put("method", exchange.getRequestMethod());
        answer.put("path", path);
        answer.put("data", data);
        answer.put("cookie", cookie == null ? "" : cookie);
        answer.put("passport", passport == null ? "" : passport);

        Matcher matcher = Pattern.compile("JSESSIONID=([^;]+)").matcher(cookie == null ? "" : cookie);
        String jsessionId = matcher.find() ? matcher.group(1) : "js" + seed.incrementAndGet();
        String sessionId = exchange.getRequestHeaders().getFirst("Fox-Session");
        if (sessionId == null) {
            sessionId = "session" + seed.incrementAndGet();
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + jsessionId + "; Path=/");
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        if (cipher == null) {
            exchange.getResponseHeaders().set("Fox-Session", sessionId);
        } else {
            if (passport == null || !passports.containsKey(passport)) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                passport = "passport" + seed.incrementAndGet();
                passports.put(passport, key);
            }
            byte[] key = passports.get(passport);
            exchange.getResponseHeaders().set("Fox-Session", sessionId + ";" + ByteUtil.bytes2Hex(key));
            exchange.getResponseHeaders().set("Fox-Passport", passport);
            exchange.getResponseHeaders().set("Fox-Encrypt", "true");
            bytes = securityManager.getCipher(new SecKeyPair(passport, key)).encrypt(bytes);
        }
        reply(exchange, 200, "application/json; charset=UTF-8", bytes);
    }

    /** the passport's cipher, or the public one before a passport, when the Http scope is on */
    private ICipher scopeCipher(String passport) {
        SecurityManager securityManager = SecurityManager.getInstance();
        if (!securityManager.contains(SecurityScope.Http)) {
            return null;
        }
        return passport != null && passports.containsKey(passport)
                ? securityManager.getCipher(new SecKeyPair(passport, passports.get(passport)))
                : securityManager.getPublicCipher();
    }

    private static boolean readFileServiceForm(HttpExchange exchange, byte[] body, ICipher cipher, Map<String, String> form, Map<String, Object[]> files) {
        form.clear();
        files.clear();
        try {
            readForm(exchange, body, cipher, form, files);
        } catch (Exception e) {
            form.clear();
        }
        return form.containsKey("app");
    }

    private void fileService(HttpExchange exchange, ICipher cipher, Map<String, String> form, Map<String, Object[]> files) throws Exception {
        String app = form.get("app");
        String path = form.get("path") == null ? "" : form.get("path");
        File file = new File(root, path);
        String text;
        if (app.equals("uploadFile") || app.equals("pagingUploadFile")) {
            Object[] part = files.get("file");
            String fileName = form.containsKey("fileName") ? form.get("fileName") : (String) part[0];
            String savePath = form.get("savePath") == null ? "" : form.get("savePath");
            File target = new File(new File(root, savePath), fileName);
            target.getParentFile().mkdirs();
            text = "true";
            if (app.equals("uploadFile")) {
                Files.write(target.toPath(), (byte[]) part[1]);
            } else {
                pagesAsked.add(app + ":" + form.get("index"));
                try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                    out.seek(Long.parseLong(form.get("index")));
                    out.write((byte[]) part[1]);
                } catch (IOException e) {
                    text = "false";
                }
            }
        } else if (app.equals("fileExists")) {
            text = String.valueOf(file.exists());
        } else if (app.equals("resolvePath")) {
            text = new JSONObject().put("path", path).put("exists", file.exists())
                    .put("directory", file.isDirectory()).put("size", file.length()).toString();
        } else if (!file.exists()) {
            reply(exchange, 404, "text/plain; charset=UTF-8", ("file not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (app.equals("list") || app.equals("listStamp")) {
            String[] names = file.list();
            Arrays.sort(names);
            StringBuilder sb = new StringBuilder();
            for (String item : names) {
                if (sb.length() > 0) {
                    sb.append(HttpRequester.LINE_SPLITOR);
                }
                sb.append(item);
                if (app.equals("listStamp")) {
                    sb.append(HttpRequester.ITEM_SPLITOR).append(new File(file, item).lastModified());
                }
            }
            text = sb.toString();
        } else if (app.equals("getSize")) {
            text = String.valueOf(file.length());
        } else if (app.equals("getStamp")) {
            text = String.valueOf(file.lastModified());
        } else if (app.equals("getContent")) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            reply(exchange, 200, "application/octet-stream", cipher == null ? bytes : cipher.encrypt(bytes));
            return;
        } else {
            byte[] bytes;
            if (app.equals("downloadFiles")) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(byteOut)) {
                    for (String item : form.get("includeFiles").split(HttpRequester.LINE_SPLITOR)) {
                        zip.putNextEntry(new ZipEntry(item));
                        zip.write(Files.readAllBytes(new File(file, item).toPath()));
                        zip.closeEntry();
                    }
                }
                bytes = byteOut.toByteArray();
            } else if (app.equals("pagingDownloadFile")) {
                pagesAsked.add(app + ":" + form.get("index"));
                bytes = new byte[Integer.parseInt(form.get("length"))];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(Long.parseLong(form.get("index")));
                    in.readFully(bytes);
                }
            } else {
                bytes = Files.readAllBytes(file.toPath());
            }
            exchange.getResponseHeaders().set("fileMD5", MD5Util.digestMD5(bytes));
            reply(exchange, 200, "application/octet-stream", bytes);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        reply(exchange, 200, "text/plain; charset=UTF-8", cipher == null ? bytes : cipher.encrypt(bytes));
    }

    private static void readForm(HttpExchange exchange, byte[] body, ICipher cipher, Map<String, String> form, Map<String, Object[]> files) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            readPairs(query, form);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
            while (body[pos] != '-') {
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), pos);
                String headers = new String(body, pos + 2, headerEnd - pos - 2, StandardCharsets.UTF_8);
                int end = indexOf(body, delimiter, headerEnd + 4);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                String name = URLDecoder.decode(attribute(headers, "name"), "UTF-8");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    files.put(name, new Object[] { fileName, content });
                } else {
                    String value = URLDecoder.decode(new String(content, StandardCharsets.UTF_8), "UTF-8");
                    form.put(name, cipher == null ? value : new String(cipher.decrypt(ByteUtil.hex2Bytes(value)), StandardCharsets.UTF_8));
                }
                pos = end + delimiter.length;
            }
        } else if (body.length > 0) {
            readPairs(new String(cipher == null ? body : cipher.decrypt(body), StandardCharsets.UTF_8), form);
        }
    }

    private static void readPairs(String s, Map<String, String> form) throws Exception {
        for (String pair : s.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
    }

    private static String attribute(String headers, String key) {
        Matcher matcher = Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] bytes, byte[] target, int from) {
        for (int i = from; i <= bytes.length - target.length; i++) {
            int j = 0;
            while (j < target.length && bytes[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        throw new IllegalArgumentException("malformed multipart body");
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
