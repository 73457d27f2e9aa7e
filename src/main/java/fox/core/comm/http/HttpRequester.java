/*
 * Wraps an HTTP client for one remote service. It offers plain GET and POST calls that carry a
 * JSESSIONID cookie kept per instance. It offers a session-aware `send`/`request` path: this adds
 * trace and session headers, encrypts bodies when SecurityScope.Http is active, and updates the
 * shared SessionManager from the Fox-Session and Fox-Passport reply headers. It also offers a
 * family of file-service calls: list, size, stamp, download, upload, batch download, and paged
 * uploads and downloads that can resume. Instances are cached per name in a static registry, and
 * that name keys the session looked up in SessionManager. File-service calls form-encode a
 * request, may encrypt it through FileServiceCipher keyed by the service name, send it through
 * `post`, and decode the reply with the same cipher. Paged transfers keep their progress in a
 * ".pagerecord" side file, so a later call skips the pages already marked.
 */
package fox.core.comm.http;

import android.util.Base64;

import fox.core.IProcess;
import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.resource.FileUtils;
import fox.core.security.ICipher;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityScope;
import fox.core.util.ByteUtil;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.NetworkUtil;
import fox.core.util.StringUtil;
import fox.core.util.http.FormEntry;
import fox.core.util.http.HttpURLClient;
import fox.core.version.VersionScale;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequester {

    private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String ABSOLUTE_PATH = "absolute";
    public static final String RELATIVE_PATH = "relative";
    /**
     * Default charset for URL-encoding file-service bodies and form entries and for every
     * HttpURLClient this class builds. Methods that take their own `encoding` parameter use that
     * one for their body instead.
     */
    private static String encoding = "UTF-8";
    /**
     * Service path appended to the address by getFileServiceURL when a file-service call passes a
     * null name.
     */
    private static String FILE_SERVICE_NAME = "services/fileService";

    public static String ITEM_SPLITOR = "\t";
    /**
     * Splits list and stamp responses into entries, and joins the paths sent by batchDownload.
     */
    public static String LINE_SPLITOR = "\n";

    /**
     * Maps a trace id to a numeric token while a `request` call for it is running. The map is
     * concurrent because requests on different threads share it. Concurrent calls with the same
     * trace id share one token until whichever finishes first removes the entry in its finally
     * block.
     */
    private static Map<String, Long> tokenRegister = new ConcurrentHashMap<String, Long>();
    /**
     * Static, so token numbers are unique across all instances in the process, not per instance.
     */
    private static AtomicLong tokenSeed = new AtomicLong(0);

    /**
     * getAndAdd returns the value before the increment, so the first token handed out is 0, then
     * 1, 2 and so on.
     */
    private long generateTokenID() {
        return tokenSeed.getAndAdd(1);
    }

    /**
     * Cache of instances by key. It is a plain HashMap, so every access goes through the
     * synchronized block in get(String).
     */
    private static Map<String, HttpRequester> register = new HashMap<String, HttpRequester>();

    /**
     * Returns the cached instance for a name, creating and storing it on first use, so repeated
     * calls with one name share cookie state and session. A null name is stored under defaultKey,
     * but the instance is built with the original null, so the default instance's `name` field is
     * null and its session lookups use null.
     */
    public static HttpRequester get(String name) {
        String key = name;
        if (key == null) {
            key = defaultKey;
        }
        HttpRequester requester = null;
        // Lookup and insert run under one lock, so two threads asking for a new name cannot both
        // create an instance.
        synchronized (register) {
            requester = register.get(key);
            if (requester == null) {
                requester = new HttpRequester(name);
                register.put(key, requester);
            }
        }
        return requester;
    }

    /**
     * Key for the default instance: "fox_default_" followed by the class-load time in
     * milliseconds. It is unlikely to collide with a name a caller chooses.
     */
    private static String defaultKey = String.format("fox_default_%d", System.currentTimeMillis());

    public static HttpRequester getDefault() {
        return HttpRequester.get(null);
    }

    /**
     * Private, so instances exist only through get(String) and getDefault().
     */
    private HttpRequester(String name) {
        this.name = name;
    }

    /**
     * Session key for SessionManager, used by send, createFileServiceHeader, directDownload and
     * directUpload. File-service methods take a separate `name` parameter that shadows this field.
     * That parameter is the service path and the FileServiceCipher key, not the session key.
     */
    private String name;

    private static String getHost(URL url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url.getHost());
        sb.append(":");
        int port = url.getPort();
        if (port == -1) {
            port = 80;
        }
        sb.append(port);
        return sb.toString();
    }

    /**
     * Creates a client that is configured but not connected. It sets the method, Host and a fixed
     * set of browser-like headers, then applies the caller's params after the defaults. Callers
     * add Content-Length or Cookie afterwards and must call connect() before write() and read().
     */
    public HttpURLClient createHttpURLClient(String url, String requestType, Map<String, String> params, int timeout) throws Exception {
        URL targetUrl = new URL(url);
        HttpURLClient client = new HttpURLClient(targetUrl, timeout, encoding);
        client.setRequestMethod(requestType);
        String host = getHost(targetUrl);
        client.setRequestProperty("Host", host);
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept", "text/html,application/json,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        client.setRequestProperty("User-Agent", "Fox");
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
        // A null params map means only the default headers are sent.
        if (params != null) {
            for (String propKey : params.keySet()) {
                String propValue = params.get(propKey);
                client.setRequestProperty(propKey, propValue);
            }
        }
        return client;
    }

    /**
     * Reports whether the service answers. It strips trailing slashes, appends
     * "/publicity/pingService" and issues a GET with no extra headers. The result is true only for
     * status 200. Any exception, including a timeout, is logged and turned into false, so this
     * method never throws.
     */
    public boolean ping(String url, int timeout) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("/publicity/pingService");
        url = sb.toString();
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, "GET", null, timeout);
            client.connect();
            client.read();
            int code = client.getResponseCode();
            return code == 200;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            // Cleanup errors are only logged, so they never replace the value already returned or
            // the exception already thrown.
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Plain GET. The data map becomes a query string whose values are URL-encoded in the given
     * encoding; keys are appended as they are. The stored cookie is sent, and a JSESSIONID in the
     * reply replaces it. Unlike ping, exceptions reach the caller.
     */
    public HttpResponse get(String url, Map<String, String> params, Map<String, String> data, String encoding, int timeout) throws Exception {
        HttpURLClient client = null;
        try {
            if (data != null && data.size() > 0) {
                StringBuilder sb = new StringBuilder();
                if (url.indexOf("?") == -1) {
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.length() - 1);
                    }
                    sb.append(url);
                    sb.append("?");
                } else {
                    sb.append(url);
                }
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    sb.append(key);
                    sb.append("=");
                    sb.append(URLEncoder.encode(value, encoding));
                    sb.append("&");
                }
                // Removes the final '&'. The data map is non-empty here, so at least one pair was
                // appended and the builder ends with '&'.
                url = sb.substring(0, sb.length() - 1);
            }
            client = createHttpURLClient(url, "GET", params, timeout);
            // Sends the whole Set-Cookie value saved from an earlier get or post of this instance.
            if (cookie != null) {
                client.addRequestProperty("Cookie", cookie);
            }
            client.connect();
            byte[] resBytes = client.read();

            // Upper-casing makes the JSESSIONID prefix test case-insensitive. The header is stored
            // in its original case, and when several match, the last one wins.
            String[] cookies = client.getResponseProperties("Set-Cookie");
            for (int i = 0; i < cookies.length; i++) {
                String s = cookies[i].toUpperCase();
                if (s.startsWith("JSESSIONID")) {
                    cookie = cookies[i];
                }
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // The body stays as received. Nothing here decrypts or gunzips it; the caller
            // interprets it using the encoding and headers carried along.
            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Session cookie shared by get and post on this instance. It is set only from responses that
     * carry a JSESSIONID and is never cleared. send, directDownload and the file-service uploads
     * do not use it.
     */
    private String cookie;

    /**
     * Plain POST whose body depends on the type of data. A Map sent with a form Content-Type is
     * form-encoded. A byte[] is sent unchanged, which is how the file-service calls pass bodies
     * they have already encrypted. Anything else is sent as toString() bytes in the given
     * encoding. Null data sends an empty body with Content-Length 0.
     */
    public HttpResponse post(String url, Map<String, String> header, Object data, String encoding, int timeout) throws Exception {
        HttpURLClient client = null;
        byte[] bytes;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            String contentType = "";
            // The body format is chosen from the caller's Content-Type header. Without one,
            // contentType stays empty and a Map falls through to toString().
            if (header != null && header.get("Content-Type") != null) {
                contentType = header.get("Content-Type");
            }
            bytes = new byte[0];
            int byteSize = 0;
            if (data != null) {
                boolean flag = false;
                // For example {a:"1", b:"x y"} becomes "a=1&b=x+y". Pair order follows the map's
                // iteration order, which a HashMap does not fix.
                if (data instanceof Map && contentType.startsWith("application/x-www-form-urlencoded")) {
                    StringBuilder sb = new StringBuilder();
                    Map<String, String> map = (Map) data;
                    for (String key : map.keySet()) {
                        String value = map.get(key);
                        sb.append(key);
                        sb.append("=");
                        sb.append(URLEncoder.encode(value, encoding));
                        sb.append("&");
                    }
                    String content = "";
                    int len = sb.length();
                    // Guards the empty map: with no pairs there is no trailing '&' to cut, and the
                    // body stays "".
                    if (len > 0) {
                        content = sb.substring(0, len - 1);
                    }
                    bytes = content.getBytes(encoding);
                    byteSize = bytes.length;
                    flag = true;
                } else if (data instanceof byte[]) {
                    bytes = (byte[]) data;
                    byteSize = bytes.length;
                    flag = true;
                }
                // Reached for Maps without a form Content-Type and for all other non-byte[]
                // objects.
                if (!flag) {
                    bytes = data.toString().getBytes(encoding);
                    byteSize = bytes.length;
                }
            }
            // Content-Length is set before connect(), because headers must be final before any
            // body bytes are written.
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            if (cookie != null) {
                client.addRequestProperty("Cookie", cookie);
            }
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();

            String[] cookies = client.getResponseProperties("Set-Cookie");
            for (int i = 0; i < cookies.length; i++) {
                String s = cookies[i].toUpperCase();
                if (s.startsWith("JSESSIONID")) {
                    cookie = cookies[i];
                }
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.shutdownInput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Session-aware POST used by `request`. It differs from post in several ways. Form encoding
     * happens only when processData is true and the Content-Type is form. A String is read as a
     * JSON object and flattened. The session id goes out as Fox-Session. The body is encrypted
     * under SecurityScope.Http. No cookie is sent. The reply's session headers update
     * SessionManager, and Fox-Encrypt decides whether the body is decrypted.
     */
    public HttpResponse send(String url, Map<String, String> header, Object data, String encoding, int timeout, boolean processData) throws Exception {
        HttpURLClient client = null;
        byte[] bytes;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            String contentType = "";
            if (header != null && header.get("Content-Type") != null) {
                contentType = header.get("Content-Type");
            }
            bytes = new byte[0];
            int byteSize = 0;
            if (data != null) {
                boolean flag = false;
                // The String branch flattens only top-level keys, using optString. For example
                // '{"a":1,"b":"x"}' becomes "a=1&b=x", and a nested object is sent as its JSON
                // text, URL-encoded.
                if (processData && contentType.startsWith("application/x-www-form-urlencoded")) {
                    if (data instanceof String) {
                        JSONObject json = JsonHelper.parser((String) data);
                        Iterator<String> it = json.keys();
                        StringBuilder sb = new StringBuilder();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = json.optString(key);
                            sb.append(key);
                            sb.append("=");
                            sb.append(URLEncoder.encode(value, encoding));
                            sb.append("&");
                        }
                        String content = "";
                        int len = sb.length();
                        if (len > 0) {
                            content = sb.substring(0, sb.length() - 1);
                        }
                        bytes = content.getBytes(encoding);
                        byteSize = bytes.length;
                        flag = true;
                    } else if (data instanceof Map) {
                        StringBuilder sb = new StringBuilder();
                        Map<String, String> map = (Map) data;
                        for (String key : map.keySet()) {
                            String value = map.get(key);
                            sb.append(key);
                            sb.append("=");
                            sb.append(URLEncoder.encode(value, encoding));
                            sb.append("&");
                        }
                        String content = "";
                        int len = sb.length();
                        if (len > 0) {
                            content = sb.substring(0, sb.length() - 1);
                        }
                        bytes = content.getBytes(encoding);
                        byteSize = bytes.length;
                        flag = true;
                    }
                }
                // Also reached when processData is false or the Content-Type is not form. The
                // object is then sent as its toString() text.
                if (!flag) {
                    bytes = data.toString().getBytes(encoding);
                    byteSize = bytes.length;
                }
            }
            // The lookup uses false, so no session is created before a reply supplies an id. The
            // first call for a name therefore sends no Fox-Session.
            SessionManager sessionManager = SessionManager.getInstance();
            Session session = sessionManager.get(name, false);
            if (session != null) {
                client.setRequestProperty("Fox-Session", session.getId());
            }
            fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
            // Encryption runs after form encoding, so the whole encoded body is ciphered. The
            // public cipher is the default. When the session holds a key pair, its name goes out
            // as Fox-Passport and its own cipher is used instead, so the server knows which key to
            // decrypt with.
            if (securityManager.contains(SecurityScope.Http)) {
                ICipher cipher = securityManager.getPublicCipher();
                if (session != null) {
                    SecKeyPair keyPair = session.getSecKeyPair();
                    if (keyPair != null) {
                        client.setRequestProperty("Fox-Passport", keyPair.getName());
                        cipher = securityManager.getCipher(keyPair);
                    }
                }
                bytes = cipher.encrypt(bytes);
                // byteSize is updated so the Content-Length set below matches the ciphertext and
                // not the plain body.
                byteSize = bytes.length;
            }
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            SecKeyPair keyPair = null;
            // A Fox-Session reply has the form "id;hexkey". The id is taken before the first ';'
            // and the trimmed hex after it becomes key bytes. For example "S1; 0a0b" gives id "S1"
            // and key {0x0a, 0x0b}, which is paired with the Fox-Passport name.
            String passport = client.getResponseProperty("Fox-Passport");
            String sessionId = client.getResponseProperty("Fox-Session");
            if (sessionId != null) {
                String keyHex = null;
                int index = sessionId.indexOf(";");
                if (index != -1) {
                    keyHex = sessionId.substring(index + 1).trim();
                    sessionId = sessionId.substring(0, index);
                }
                boolean reset = false;
                // A new key pair is built only when both the passport name and the hex key are
                // present. Otherwise a Fox-Passport-Reset of "true", compared case-insensitively,
                // asks for the stored pair to be dropped.
                if (passport != null && keyHex != null) {
                    byte[] key = ByteUtil.hex2Bytes(keyHex);
                    keyPair = new SecKeyPair(passport, key);
                } else {
                    String s = client.getResponseProperty("Fox-Passport-Reset");
                    reset = "true".equalsIgnoreCase(s);
                }
                // The first reply carrying an id creates and registers the session under this
                // instance's name. Later replies only overwrite its id.
                if (session == null) {
                    session = new Session();
                    session.setId(sessionId);
                    SessionManager.getInstance().put(name, session);
                } else {
                    session.setId(sessionId);
                }
                // Three outcomes: a reset clears the pair, a new pair replaces the old one, or the
                // stored pair is kept and loaded into keyPair so the decryption below can use it.
                if (reset) {
                    session.setSecKeyPair(null);
                } else if (keyPair != null) {
                    session.setSecKeyPair(keyPair);
                } else {
                    keyPair = session.getSecKeyPair();
                }
            }
            // The body is decrypted only when Fox-Encrypt is "true". The cipher comes from the key
            // pair resolved above, otherwise the public cipher. When the reply had no Fox-Session
            // header, keyPair is still null at this point, so the public cipher is used.
            boolean encrypt = "true".equalsIgnoreCase(client.getResponseProperty("Fox-Encrypt"));
            if (encrypt) {
                ICipher cipher;
                if (keyPair != null) {
                    cipher = securityManager.getCipher(keyPair);
                } else {
                    cipher = securityManager.getPublicCipher();
                }
                resBytes = cipher.decrypt(resBytes);
            }
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.shutdownInput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Never throws. It wraps send and returns a JSON object with code, message, and on HTTP
     * replies also data and header. The code is 0 for status 200, the HTTP status for any other
     * reply, and 1 when an exception occurs. A non-null headers map is modified, because the Fox-*
     * headers are added to the caller's own map.
     */
    public JSONObject request(String url, Map<String, String> headers, Object data, String encoding, int timeout, boolean processData, String traceId) {
        if (traceId == null) {
            traceId = "unknown";
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        // Calls with the same trace id share one token while an earlier call is still in progress.
        // Otherwise a fresh number is drawn. A null trace id is grouped under "unknown".
        Long token = tokenRegister.get(traceId);
        if (token == null) {
            token = generateTokenID();
            tokenRegister.put(traceId, token);
        }
        headers.put("Fox-Trace", traceId);
        headers.put("Fox-Token", String.valueOf(token));
        headers.put("Fox-Scale", VersionScale.get());
        try {
            // If the local IP cannot be found, the failure is only logged and the request goes out
            // without Fox-Client-IP.
            String clientIP = NetworkUtil.getLocalIP();
            headers.put("Fox-Client-IP", clientIP);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        JSONObject json = new JSONObject();
        try {
            HttpResponse response = send(url, headers, data, encoding, timeout, processData);
            if (response.code == 200) {
                json.put("code", 0);
                json.put("message", "success");
                String contentType = response.getResponseProperty("Content-Type");
                // A JSON reply is first decoded with the response encoding. If that fails, for
                // example because the encoding is null or unknown or the JSON does not parse, it
                // is retried with the platform default charset. If the retry also fails, the
                // exception reaches the outer catch and the result gets code 1. Any other content
                // type is returned as a plain string.
                if (contentType != null && contentType.indexOf("application/json") != -1) {
                    try {
                        String s = new String(response.getData(), response.encoding);
                        JSONObject obj = JsonHelper.parser(s);
                        json.put("data", obj);
                    } catch (Exception e) {
                        String s = new String(response.getData());
                        JSONObject obj = JsonHelper.parser(s);
                        json.put("data", obj);
                    }
                } else {
                    String s = new String(response.getData(), response.encoding);
                    json.put("data", s);
                }
            } else {
                // On a non-200 reply the code field carries the HTTP status itself, and the
                // message comes from Reason.parser applied to the body text.
                json.put("code", response.code);
                String s = new String(response.getData(), response.encoding);
                String reason = Reason.parser(s);
                json.put("message", reason);
            }
            // Reply headers are attached on both the success and the status-error paths, but not
            // when an exception was caught.
            json.put("header", response.getResponseHeadersAsJson());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                // The inner try exists because JSONObject.put declares JSONException. A failure
                // while recording the error is dropped, so the method still returns the partial
                // object.
                json.put("code", 1);
                json.put("message", e.getMessage());
            } catch (Exception e1) {
            }
        } finally {
            // The token entry is always removed, even after a failure, so a later request with the
            // same trace id gets a new number.
            tokenRegister.remove(traceId);
        }
        return json;
    }

    private String getFileServiceURL(String address, String name) {
        if (name == null) {
            name = FILE_SERVICE_NAME;
        }
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(address);
        sb.append("/");
        sb.append(name);
        return sb.toString();
    }

    /**
     * Builds a file-service request body. The map is form-encoded in the class default charset,
     * then encrypted with the FileServiceCipher registered for this service name, if any. Without
     * a cipher the plain encoded bytes are returned. An empty map yields empty content, which is
     * still encrypted when a cipher exists.
     */
    private byte[] encodeFileServiceBody(String name, Map<String, String> body) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String key : body.keySet()) {
            String value = body.get(key);
            sb.append(key);
            sb.append("=");
            sb.append(URLEncoder.encode(value, encoding));
            sb.append("&");
        }
        String content = "";
        int len = sb.length();
        if (len > 0) {
            content = sb.substring(0, len - 1);
        }
        byte[] bytes = content.getBytes(encoding);

        FileServiceCipher fileServiceCipher = FileServiceCipher.getInstance();
        ICipher cipher = fileServiceCipher.get(name);
        if (cipher != null) {
            bytes = cipher.encrypt(bytes);
        }
        return bytes;
    }

    /**
     * The reverse of encodeFileServiceBody. When the service name has a cipher, the bytes are
     * decrypted first, and the result is decoded with the given charset.
     */
    private String decodeFileServiceResponse(String name, byte[] bytes, String encoding) throws Exception {
        FileServiceCipher fileServiceCipher = FileServiceCipher.getInstance();
        ICipher cipher = fileServiceCipher.get(name);
        if (cipher != null) {
            byte[] resBytes = cipher.decrypt(bytes);
            return new String(resBytes, encoding);
        }
        return new String(bytes, encoding);
    }

    /**
     * Builds a multipart text field for a named file service. The key is used as given. Without a
     * cipher the value is only URL-encoded. With a cipher the value's UTF-8 bytes are encrypted,
     * hex-encoded and then URL-encoded.
     */
    private FormEntry createFileServiceFormEntry(String name, String key, String value, String contentType) throws Exception {
        FileServiceCipher fileServiceCipher = FileServiceCipher.getInstance();
        ICipher cipher = fileServiceCipher.get(name);
        if (cipher == null) {
            return new FormEntry(key, URLEncoder.encode(value, encoding), contentType);
        } else {
            byte[] bytes = value.getBytes("UTF-8");
            byte[] encryptBytes = cipher.encrypt(bytes);
            String encryptValue = ByteUtil.bytes2Hex(encryptBytes);
            return new FormEntry(key, URLEncoder.encode(encryptValue, encoding), contentType);
        }
    }

    /**
     * Same as the other overload, but it takes the cipher directly and URL-encodes the key as
     * well. directUpload uses it with the session or public cipher, or with null when raw or when
     * HTTP security is off.
     */
    private FormEntry createFileServiceFormEntry(ICipher cipher, String key, String value, String contentType) throws Exception {
        if (cipher == null) {
            return new FormEntry(URLEncoder.encode(key, encoding), URLEncoder.encode(value, encoding), contentType);
        } else {
            byte[] bytes = value.getBytes("UTF-8");
            byte[] encryptBytes = cipher.encrypt(bytes);
            String encryptValue = ByteUtil.bytes2Hex(encryptBytes);
            return new FormEntry(URLEncoder.encode(key, encoding), URLEncoder.encode(encryptValue, encoding), contentType);
        }
    }

    /**
     * Header base for file-service calls. It always sets a form Content-Type. Unless raw, it adds
     * the session id under this instance's name, if a session exists, and the local IP. A failed
     * IP lookup is only logged.
     */
    private Map<String, String> createFileServiceHeader(boolean raw) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        if (!raw) {
            SessionManager sessionManager = SessionManager.getInstance();
            Session session = sessionManager.get(name, false);
            if (session != null) {
                header.put("Fox-Session", session.getId());
            }
            try {
                String clientIP = NetworkUtil.getLocalIP();
                header.put("Fox-Client-IP", clientIP);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return header;
    }

    /**
     * Asks the file service to resolve a path for a scale, where null is sent as an empty string.
     * A 200 reply is decoded with the service cipher and parsed as JSON. Any other status throws,
     * with the code and the undecoded body text in the message.
     */
    public JSONObject resolvePath(String address, String name, String path, String scale, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<>();
        data.put("app", "resolvePath");
        data.put("path", path);
        if (scale == null) {
            scale = "";
        }
        data.put("scale", scale);
        byte[] body = encodeFileServiceBody(name, data);
        // The body is already a byte[], so post sends it unchanged and the charset passed here
        // does not change the bytes.
        HttpResponse rsp = post(url, header, body, "UTF-8", timeout);
        int code = rsp.getCode();
        if (code == 200) {
            String s = decodeFileServiceResponse(name, rsp.data, rsp.encoding);
            return JsonHelper.parser(s);
        } else {
            String errorMsg = new String(rsp.data, rsp.encoding);
            throw new Exception(String.format("code:%s, error:%s", code, errorMsg));
        }
    }

    /**
     * Returns true only when the decoded reply equals "true", ignoring case. A non-200 status
     * throws with the code in the message, instead of returning false.
     */
    public boolean isRemoteFileExists(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<>();
        data.put("app", "fileExists");
        data.put("path", path);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return "true".equalsIgnoreCase(s);
        } else {
            throw new Exception("连接错误code:" + response.code);
        }
    }

    /**
     * Lists the entries under a path. The decoded reply is split on "\n". A non-200 status returns
     * an empty array rather than throwing, so callers cannot tell an error from an empty listing.
     */
    public String[] listRemoteFile(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "list");
        data.put("path", path);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }
        return new String[0];
    }

    /**
     * Same as the three-argument listing, but also sends a scale, with null sent as "".
     */
    public String[] listRemoteFile(String address, String name, String path, String scale, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "list");
        data.put("path", path);
        if (scale == null) {
            scale = "";
        }
        data.put("scale", scale);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }
        return new String[0];
    }

    /**
     * Returns the raw file bytes, decrypted when the service name has a cipher but not decoded as
     * text. A non-200 status returns null.
     */
    public byte[] getRemoteFileContent(String address, String name, String path, String scale, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getContent");
        data.put("path", path);
        if (scale == null) {
            scale = "";
        }
        data.put("scale", scale);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            FileServiceCipher fileServiceCipher = FileServiceCipher.getInstance();
            ICipher cipher = fileServiceCipher.get(name);
            if (cipher != null) {
                return cipher.decrypt(response.data);
            }
            return response.data;
        }
        return null;
    }

    /**
     * Parses the decoded reply as a decimal long. A non-200 status returns -1, which
     * breakpointDownload treats as failure. A reply that is not numeric throws
     * NumberFormatException.
     */
    public long getRemoteFileSize(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getSize");
        data.put("path", path);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return Long.parseLong(s);
        }
        return -1;
    }

    /**
     * Returns the decoded stamp text, or "" on a non-200 status.
     */
    public String getRemoteFileStamp(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getStamp");
        data.put("path", path);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            return decodeFileServiceResponse(name, response.data, response.encoding);
        }
        return "";
    }

    /**
     * Lists the stamps under a path, one entry per line. A non-200 status returns an empty array.
     */
    public String[] listRemoteFileStamps(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "listStamp");
        data.put("path", path);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }
        return new String[0];
    }

    /**
     * Same as the stamp listing above, with an added scale field, where null is sent as "".
     */
    public String[] listRemoteFileStamps(String address, String name, String path, String scale, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<>();
        data.put("app", "listStamp");
        data.put("path", path);
        if (scale == null) {
            scale = "";
        }
        data.put("scale", scale);
        byte[] body = encodeFileServiceBody(name, data);
        HttpResponse response = post(url, header, body, encoding, timeout);
        if (response.code == 200) {
            String s = decodeFileServiceResponse(name, response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }
        return new String[0];
    }

    /**
     * Uses POST with session and encryption handling (raw false).
     */
    public boolean directDownload(String url, Map<String, String> headers, Map<String, String> data, OutputStream out, int timeout) throws Exception {
        return directDownload(url, headers, data, out, timeout, "POST", false);
    }

    /**
     * Streams a response body into `out` and always closes `out` in the finally block, including
     * on failure. When raw, no session, IP or Fox-Scale headers are sent, nothing is encrypted and
     * the session is not updated. Caller headers are merged after the defaults. The method returns
     * true only for status 200, but the body is written to `out` whatever the status. Exceptions
     * are logged and rethrown.
     */
    public boolean directDownload(String url, Map<String, String> headers, Map<String, String> data, OutputStream out, int timeout, String method, boolean raw) throws Exception {
        HttpURLClient client = null;
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            Map<String, String> header = createFileServiceHeader(raw);
            if (headers != null) {
                // putAll after createFileServiceHeader lets a caller replace Content-Type or
                // Fox-Session for this one request.
                header.putAll(headers);
            }
            if (!raw) {
                header.put("Fox-Scale", VersionScale.get());
            }
            // A GET carries data in the query string, built the same way as in get(String,...),
            // and sends no body.
            if ("GET".equalsIgnoreCase(method)) {
                if (data != null && data.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    if (url.indexOf("?") == -1) {
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        sb.append(url);
                        sb.append("?");
                    } else {
                        sb.append(url);
                    }
                    for (String key : data.keySet()) {
                        String value = data.get(key);
                        sb.append(key);
                        sb.append("=");
                        sb.append(URLEncoder.encode(value, encoding));
                        sb.append("&");
                    }
                    url = sb.substring(0, sb.length() - 1);
                }
                client = createHttpURLClient(url, "GET", header, timeout);
                client.connect();
            } else {
                client = createHttpURLClient(url, "POST", header, timeout);
                byte[] bytes = new byte[0];
                int byteSize = 0;
                // Form-encodes the data. A null map leaves an empty body with Content-Length 0.
                if (data != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String key : data.keySet()) {
                        String value = data.get(key);
                        sb.append(key);
                        sb.append("=");
                        sb.append(URLEncoder.encode(value, encoding));
                        sb.append("&");
                    }
                    String content = "";
                    int len = sb.length();
                    if (len > 0) {
                        content = sb.substring(0, len - 1);
                    }
                    bytes = content.getBytes(encoding);
                    byteSize = bytes.length;
                }
                // Unlike send, there is no fallback to the public cipher here. The body is
                // encrypted only when the session already holds a key pair, and that pair's name
                // goes out as Fox-Passport.
                if (!raw) {
                    fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
                    if (securityManager.contains(SecurityScope.Http)) {
                        SecKeyPair keyPair = null;
                        Session session = sessionManager.get(name, false);
                        if (session != null) {
                            keyPair = session.getSecKeyPair();
                        }
                        if (keyPair != null) {
                            client.setRequestProperty("Fox-Passport", keyPair.getName());
                            ICipher cipher = securityManager.getCipher(keyPair);
                            bytes = cipher.encrypt(bytes);
                            byteSize = bytes.length;
                        }
                    }
                }
                client.setRequestProperty("Content-Length", String.valueOf(byteSize));
                client.connect();
                client.write(bytes);
                client.flush();
            }
            // The body is copied into `out` before the headers are inspected, so a non-200 error
            // body also ends up in the stream or file.
            client.read(out);
            out.flush();
            if (!raw) {
                String passport = client.getResponseProperty("Fox-Passport");
                String sessionId = client.getResponseProperty("Fox-Session");
                // The same "id;hexkey" handling as in send. Here the session is fetched with
                // create=true, so a first reply creates it, and the response body is never
                // decrypted.
                if (sessionId != null) {
                    SecKeyPair keyPair = null;
                    String keyHex = null;
                    int index = sessionId.indexOf(";");
                    if (index != -1) {
                        keyHex = sessionId.substring(index + 1).trim();
                        sessionId = sessionId.substring(0, index);
                    }
                    boolean reset = false;
                    if (passport != null && keyHex != null) {
                        byte[] key = ByteUtil.hex2Bytes(keyHex);
                        keyPair = new SecKeyPair(passport, key);
                    } else {
                        String s = client.getResponseProperty("Fox-Passport-Reset");
                        reset = "true".equalsIgnoreCase(s);
                    }
                    Session session = sessionManager.get(name, true);
                    session.setId(sessionId);
                    if (reset) {
                        session.setSecKeyPair(null);
                    } else if (keyPair != null) {
                        session.setSecKeyPair(keyPair);
                    }
                }
            }
            return client.getResponseCode() == 200;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            // Closing here is why the File overload hands over its stream without closing it
            // itself.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.shutdownInput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Saves to a file using POST with session handling (raw false).
     */
    public boolean directDownload(String url, Map<String, String> headers, Map<String, String> data, File saveFile, int timeout) throws Exception {
        return directDownload(url, headers, data, saveFile, timeout, "POST", false);
    }

    /**
     * Creates the missing parent directories, opens the file and passes the stream to the stream
     * overload, which closes it. The file is created or truncated before the request is sent.
     */
    public boolean directDownload(String url, Map<String, String> headers, Map<String, String> data, File saveFile, int timeout, String method, boolean raw) throws Exception {
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));
        return directDownload(url, headers, data, out, timeout, method, raw);
    }

    /**
     * Uploads a file, or a directory packed by GZIPUtil.zipDirectory into a sibling "<path>.zip".
     * The archive is deleted afterwards even when the upload fails. A missing or non-regular file
     * throws FileNotFoundException. Errors while closing the input are ignored.
     */
    public HttpResponse directUpload(String address, Map<String, String> headers, Map<String, String> data, File uploadFile, int timeout, boolean raw) throws Exception {
        boolean isUploadDir = false;
        File file;
        if (uploadFile.isDirectory()) {
            file = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;
        } else {
            file = uploadFile;
        }

        if (file != null && file.isFile()) {
            String fileName = file.getName();
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                return directUpload(address, fileName, in, headers, data, timeout, raw);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
                if (isUploadDir) {
                    FileUtils.get().delete(file);
                }
            }
        } else {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    /**
     * Reads the whole stream into memory and builds multipart entries in this order: app and
     * fileName (only when not raw), the file part, then any extra data fields. When HTTP security
     * is on, field values are encrypted with the session cipher, or else the public cipher. The
     * stream is not closed here.
     */
    public HttpResponse directUpload(String url, String fileName, InputStream in, Map<String, String> headers, Map<String, String> data, int timeout, boolean raw) throws Exception {
        int paramsSize = 0;
        if (data != null) {
            paramsSize = data.size();
        }
        if (fileName == null) {
            fileName = "";
        }
        SessionManager sessionManager = SessionManager.getInstance();
        List<FormEntry> formEntryList = new ArrayList<>();
        SecKeyPair keyPair = null;
        ICipher cipher = null;
        // When raw, or when the Http scope is off, cipher stays null, so the extra data fields
        // below are only URL-encoded.
        if (!raw) {
            fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
            if (securityManager.contains(SecurityScope.Http)) {
                Session session = sessionManager.get(name, false);
                if (session != null) {
                    keyPair = session.getSecKeyPair();
                }
                if (keyPair != null) {
                    cipher = securityManager.getCipher(keyPair);
                }
                if (cipher == null) {
                    cipher = securityManager.getPublicCipher();
                }
            }
            formEntryList.add(createFileServiceFormEntry(cipher, "app", "uploadFile", "text/plain"));
            formEntryList.add(createFileServiceFormEntry(cipher, "fileName", fileName, "text/plain"));
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        int len = -1;
        // Copies in 1 KB reads until EOF. The whole file is held in memory before the request
        // starts.
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }
        byte[] content = byteOut.toByteArray();
        // The file bytes themselves are never encrypted; only the text fields are.
        formEntryList.add(new FormEntry("file", fileName, content, "application/octet-stream"));
        if (paramsSize > 0) {
            for (String key : data.keySet()) {
                String value = data.get(key);
                formEntryList.add(createFileServiceFormEntry(cipher, key, value, "text/plain; charset=UTF-8"));
            }
        }
        HttpURLClient client = null;
        try {
            Map<String, String> header = createFileServiceHeader(raw);
            if (headers != null) {
                header.putAll(headers);
            }
            if (!raw) {
                header.put("Fox-Scale", VersionScale.get());
                // The passport name is sent only when a session key pair was used. With the public
                // cipher, no Fox-Passport header is sent.
                if (keyPair != null) {
                    header.put("Fox-Passport", keyPair.getName());
                }
            }
            client = createHttpURLClient(url, "POST", header, timeout);
            client.connect();
            FormEntry[] formEntries = formEntryList.toArray(new FormEntry[0]);
            client.write(formEntries);
            byte[] resBytes = client.read();
            if (!raw) {
                String passport = client.getResponseProperty("Fox-Passport");
                String sessionId = client.getResponseProperty("Fox-Session");
                if (sessionId != null) {
                    SecKeyPair resKeyPair = null;
                    String keyHex = null;
                    int index = sessionId.indexOf(";");
                    if (index != -1) {
                        keyHex = sessionId.substring(index + 1).trim();
                        sessionId = sessionId.substring(0, index);
                    }
                    boolean reset = false;
                    if (passport != null && keyHex != null) {
                        byte[] key = ByteUtil.hex2Bytes(keyHex);
                        resKeyPair = new SecKeyPair(passport, key);
                    } else {
                        String s = client.getResponseProperty("Fox-Passport-Reset");
                        reset = "true".equalsIgnoreCase(s);
                    }
                    // As in directDownload, the session is created on the first reply carrying an
                    // id. The key pair is then replaced or cleared.
                    Session session = sessionManager.get(name, true);
                    session.setId(sessionId);
                    if (reset) {
                        session.setSecKeyPair(null);
                    } else if (resKeyPair != null) {
                        session.setSecKeyPair(resKeyPair);
                    }
                    // This check sits inside the Fox-Session branch, so a reply that has
                    // Fox-Encrypt but no Fox-Session header is returned without decryption.
                    boolean encrypt = "true".equalsIgnoreCase(client.getResponseProperty("Fox-Encrypt"));
                    if (encrypt) {
                        fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
                        keyPair = session.getSecKeyPair();
                        if (keyPair != null) {
                            cipher = securityManager.getCipher(keyPair);
                        } else {
                            cipher = securityManager.getPublicCipher();
                        }
                        resBytes = cipher.decrypt(resBytes);
                    }
                }
            }
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        } finally {
            if (client != null) {
                try {
                    client.shutdownInput();
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Downloads into a file by wrapping it in a buffered stream, which is always closed here. The
     * stream overload does not close it. A failed request still leaves saveFile created, because
     * the file is opened before the request.
     */
    public boolean download(String address, String name, String path, File saveFile, int timeout, boolean thumbnail) throws Exception {
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));
        try {
            return download(address, name, path, out, timeout, thumbnail);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Requests a whole file, optionally as a thumbnail, and reads the full reply into memory. A
     * non-200 status throws with the status and the body text. The reply must match the fileMD5
     * response header, except when the path starts with "http" or a thumbnail is asked for. The
     * body is gunzipped if needed, then written to `out`, which is left open. It is not passed
     * through FileServiceCipher.
     */
    public boolean download(String address, String name, String path, OutputStream out, int timeout, boolean thumbnail) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");
        data.put("thumbnail", thumbnail ? "true" : "false");
        byte[] bytes = encodeFileServiceBody(name, data);
        int byteSize = bytes.length;
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (resCode != 200) {
                StringBuilder errorSb = new StringBuilder();
                errorSb.append("resCode:");
                errorSb.append(resCode);
                errorSb.append(" ,resMsg:");
                errorSb.append(new String(resBytes, resEncoding));
                String errorMsg = errorSb.toString();
                throw new Exception(errorMsg);
            } else {
                String remoteMD5 = client.getResponseProperty("fileMD5");
                // The digest is taken before gunzipping, so it covers the bytes as sent.
                String localMD5 = MD5Util.digestMD5(resBytes);
                if (!path.startsWith("http") && !thumbnail && !localMD5.equals(remoteMD5)) {
                    StringBuilder errorSb = new StringBuilder();
                    errorSb.append("下载文件失败,文件[");
                    errorSb.append(path);
                    errorSb.append("]检验失败,remoteMD5:");
                    errorSb.append(remoteMD5);
                    errorSb.append(",localMD5:");
                    errorSb.append(localMD5);
                    String errorMsg = errorSb.toString();
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
            }

            // Decompresses only when Content-Encoding contains "gzip". Any other encoding is
            // written as received.
            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (null != contentEncoding && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }
            out.write(resBytes);
            out.flush();
            return true;
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Uploads a file or a zipped directory through the stream overload. A null or empty fileName
     * falls back to the file's own name. A missing file returns false rather than throwing. A
     * temporary zip is deleted in the finally block.
     */
    public boolean upload(String address, String name, String savePath, String fileName, File uploadFile, int timeout) throws Exception {
        boolean isUploadDir = false;
        File file = null;
        if (uploadFile.isDirectory()) {
            file = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;
        } else {
            file = uploadFile;
        }
        if (file != null && file.isFile()) {
            if (fileName == null || fileName.length() == 0) {
                fileName = file.getName();
            }
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                return upload(address, name, savePath, fileName, in, timeout);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
                if (isUploadDir) {
                    FileUtils.get().delete(file);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Sends a multipart form with four cipher-protected text fields (app, savePath, fileName,
     * checkValidity) and an unencrypted file part, reading the whole stream into memory first. It
     * succeeds when the reply, after any gunzip and cipher decoding, equals "true". The stream is
     * not closed here.
     */
    public boolean upload(String address, String name, String savePath, String fileName, InputStream in, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        FormEntry[] formEntries = new FormEntry[5];

        formEntries[0] = createFileServiceFormEntry(name, "app", "uploadFile", "text/plain");
        formEntries[1] = createFileServiceFormEntry(name, "savePath", savePath, "text/plain");
        formEntries[2] = createFileServiceFormEntry(name, "fileName", fileName, "text/plain");
        formEntries[3] = createFileServiceFormEntry(name, "checkValidity", "true", "text/plain");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        int len = -1;
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }

        byte[] content = byteOut.toByteArray();

        formEntries[4] = new FormEntry("file", fileName, content, "application/octet-stream");
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            client.connect();
            client.write(formEntries);
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            // The body text is logged, while the thrown message carries it Base64-encoded with
            // NO_WRAP, so binary or encrypted bytes stay on one line.
            if (resCode != 200) {
                String msg = new String(resBytes, resEncoding);
                logger.error(msg);
                StringBuilder errorSb = new StringBuilder();
                errorSb.append("resCode:");
                errorSb.append(resCode);
                errorSb.append(" ,resMsg:");
                errorSb.append(Base64.encodeToString(resBytes, Base64.NO_WRAP));
                String errorMsg = errorSb.toString();
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (null != contentEncoding && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            String s = decodeFileServiceResponse(name, resBytes, resEncoding);
            return "true".equalsIgnoreCase(s);
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Downloads several files under one directory as a single archive. The paths are joined with
     * "\n", for example ["a","b"] gives "a\nb". The archive is checked against fileMD5, written to
     * "<saveDir>.tmp" and unpacked into saveDir. The temp file is deleted in the finally block,
     * whether the call succeeds or not.
     */
    public boolean batchDownload(String address, String name, String downloadDirectory, String[] downloadFilePaths, File saveDir, boolean checkValidity, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        // Sent on every batch request so the server is asked for the archive without transfer
        // compression. The reply is not gunzipped here.
        header.put("Accept-Encoding", "none");
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFiles");
        data.put("checkValidity", "true");
        data.put("path", downloadDirectory);
        StringBuilder pathSb = new StringBuilder();
        for (int i = 0; i < downloadFilePaths.length; i++) {
            pathSb.append(downloadFilePaths[i]);
            if (i < downloadFilePaths.length - 1) {
                pathSb.append(LINE_SPLITOR);
            }
        }
        String includeFiles = pathSb.toString();
        data.put("includeFiles", includeFiles);
        File tempFile = getTempFile(saveDir.getAbsolutePath());
        File parentFile = tempFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        OutputStream out = null;
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            byte[] bytes = encodeFileServiceBody(name, data);
            int byteSize = bytes.length;
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (resCode != 200) {
                StringBuilder errorSb = new StringBuilder();
                errorSb.append("resCode:");
                errorSb.append(resCode);
                errorSb.append(" ,resMsg:");
                errorSb.append(new String(resBytes, resEncoding));
                String errorMsg = errorSb.toString();
                throw new Exception(errorMsg);
            } else {
                String remoteMD5 = client.getResponseProperty("fileMD5");
                String localMD5 = MD5Util.digestMD5(resBytes);
                if (!localMD5.equals(remoteMD5)) {
                    StringBuilder errorSb = new StringBuilder();
                    errorSb.append("批量下载文件失败,文件[");
                    errorSb.append(downloadDirectory);
                    errorSb.append("]检验失败,remoteMD5:");
                    errorSb.append(remoteMD5);
                    errorSb.append(",localMD5:");
                    errorSb.append(localMD5);
                    String errorMsg = errorSb.toString();
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
            }
            // The temp file is closed, and its reference nulled, before unzipping, so the archive
            // is complete on disk and the finally block does not close it a second time.
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            out.write(resBytes);
            out.close();
            out = null;
            // Entry names are decoded as GBK first. Any exception causes a retry with UTF-8, and a
            // failure of that retry reaches the caller.
            try {
                GZIPUtil.unzipFile(tempFile, saveDir, "GBK");
            } catch (Exception e) {
                GZIPUtil.unzipFile(tempFile, saveDir, "UTF-8");
            }
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            tempFile.delete();
        }
    }

    /**
     * Appends ".tmp" to the path, so "/d/f" gives "/d/f.tmp". Used for batch archives and partial
     * paged downloads.
     */
    private File getTempFile(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(".tmp");
        return new File(sb.toString());
    }

    /**
     * Appends ".zip" to the path. This is where a directory is packed before it is uploaded.
     */
    private File getZipFile(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(".zip");
        return new File(sb.toString());
    }

    /**
     * Appends ".pagerecord" to the path. This file keeps paged transfer progress between calls.
     */
    private File getPageRecord(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(".pagerecord");
        return new File(sb.toString());
    }

    /**
     * Uploads in pages and can resume. pageSize is in KB, and -1 means 5 MiB. An existing record
     * is reused only when its stored total size equals the current file size; the page size stored
     * in the record then replaces the argument. Each page that succeeds is marked in the record at
     * once, so a failure or a false segment reply keeps the marks for the next call. The record is
     * deleted when every page is done, and the method returns that delete result.
     */
    public boolean breakpointUpload(String address, String name, String uploadPath, String fileName, File uploadFile, int timeout, int pageSize, IProcess processContext) throws Exception {
        boolean isUploadDir = false;
        File file;
        if (uploadFile.isDirectory()) {
            file = getZipFile(uploadFile.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;
        } else {
            file = uploadFile;
        }
        if (!file.isFile()) {
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("文件[");
                sb.append(file.getPath());
                sb.append("]不存在");
                logger.debug(sb.toString());
            }
            return false;
        }
        if (fileName == null) {
            fileName = file.getName();
        }
        long totalSize = file.length();
        // Page record layout: 8-byte total size, 4-byte page size, then one done-mark byte per page
        File pageRecordFile = getPageRecord(file.getAbsolutePath());
        RandomAccessFile pageRecFileAccessor = null;
        RandomAccessFile uploadFileAccessor = null;
        int pageCount = 0;
        byte[] marks = null;
        boolean isNew = true;
        if (pageRecordFile.exists()) {
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);
            long size = ByteUtil.byteArray2Long(bytes, 0);
            // A size mismatch means the local file changed, so the old marks are dropped and the
            // record is rewritten below.
            if (size == totalSize) {
                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                pageSize = ByteUtil.byteArray2Int(bytes, 0);
                // Ceiling division. For example, 12 MiB in 5 MiB pages is 2 full pages plus a 2
                // MiB remainder, which gives 3 pages and 3 mark bytes.
                pageCount = (int) (totalSize / pageSize);
                if (totalSize % pageSize > 0) {
                    pageCount++;
                }
                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                isNew = false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新上传");
                }
                pageRecFileAccessor.close();
                isNew = true;
            }
        }
        if (isNew) {
            // Converts the argument from KB to bytes, so 64 becomes 65536. This happens only for a
            // new record, because a resumed one already stores bytes.
            if (pageSize == -1) {
                pageSize = 5 * 1024 * 1024;
            } else {
                pageSize = pageSize * 1024;
            }
            pageCount = (int) (totalSize / pageSize);
            if ((totalSize % pageSize) > 0) {
                pageCount++;
            }
            // Writes the header and one zero mark per page, so every page starts as not yet
            // uploaded.
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);
            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);
            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }
        try {
            // Each uploaded page reports an equal share of 100. With 3 pages that is about 33.33
            // each.
            double amountPerPage = 100D / pageCount;
            boolean result = false;
            uploadFileAccessor = new RandomAccessFile(file, "rw");
            int successCount = 0;
            int i = 0;
            // index moves by pageSize while i counts pages, so marks[i] always covers the bytes
            // from index up to index plus pageSize.
            for (long index = 0; index < totalSize; index += pageSize) {
                if (marks[i] == 1) {
                    successCount++;
                } else {
                    long segmentSize = pageSize;
                    long remaining = totalSize - index;
                    // Only the last page can be shorter. In the 12 MiB example the third segment
                    // starts at 10 MiB and is 2 MiB long.
                    if (remaining < pageSize) {
                        segmentSize = remaining;
                    }
                    uploadFileAccessor.seek(index);
                    byte[] content = new byte[(int) segmentSize];
                    uploadFileAccessor.read(content);
                    if (!uploadSegment(address, name, uploadPath, fileName, content, index, segmentSize, timeout)) {
                        return false;
                    }
                    // Mark bytes start after the 12-byte header (8-byte size plus 4-byte page
                    // size), so page i is at offset i + 12.
                    pageRecFileAccessor.seek(i + 12);
                    marks[i] = 1;
                    pageRecFileAccessor.write(new byte[]{1});
                    successCount++;
                    // After the last page, both files are closed and their references nulled so
                    // the finally block skips them, and the record is removed.
                    if (successCount == pageCount) {
                        pageRecFileAccessor.close();
                        pageRecFileAccessor = null;
                        uploadFileAccessor.close();
                        uploadFileAccessor = null;
                        result = pageRecordFile.delete();
                    }
                    // Progress is reported only for pages sent during this call. Pages already
                    // marked from an earlier call add nothing. Errors from the callback are logged
                    // and do not stop the upload.
                    if (processContext != null) {
                        try {
                            processContext.work("uploading", amountPerPage);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
                i++;
            }
            return result;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (uploadFileAccessor != null) {
                try {
                    uploadFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            // A zip made from a directory is deleted on every exit path, including failures.
            if (isUploadDir) {
                FileUtils.get().delete(file);
            }
        }
    }

    /**
     * Sends one page as a six-field multipart form. The text fields, including index and length as
     * decimal strings, go through the service cipher, and the file part is sent unchanged. A
     * negative index or a non-positive length returns false without any request. A non-200 status
     * throws. Otherwise the method returns whether the gunzipped, decoded reply equals "true".
     */
    private boolean uploadSegment(String address, String name, String path, String fileName, byte[] content, long index, long length, long timeout) throws Exception {
        if (index < 0 || length <= 0) {
            return false;
        }
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        FormEntry[] formEntries = new FormEntry[6];
        formEntries[0] = createFileServiceFormEntry(name, "app", "pagingUploadFile", "text/plain");
        formEntries[1] = createFileServiceFormEntry(name, "savePath", path, "text/plain");
        formEntries[2] = createFileServiceFormEntry(name, "checkValidity", "true", "text/plain");
        formEntries[3] = createFileServiceFormEntry(name, "index", String.valueOf(index), "text/plain");
        formEntries[4] = createFileServiceFormEntry(name, "length", String.valueOf(length), "text/plain");
        formEntries[5] = new FormEntry("file", fileName, content, "application/octet-stream");
        HttpURLClient client = null;
        try {
            // The long timeout is cast to int for the client.
            client = createHttpURLClient(url, "POST", header, (int) timeout);
            client.connect();
            client.write(formEntries);
            byte[] resBytes = client.read();

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (resCode != 200) {
                StringBuilder errorSb = new StringBuilder();
                errorSb.append("resCode:");
                errorSb.append(resCode);
                errorSb.append(" ,resMsg:");
                errorSb.append(new String(resBytes, resEncoding));
                String errorMsg = errorSb.toString();
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (null != contentEncoding && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            String s = decodeFileServiceResponse(name, resBytes, resEncoding);
            return "true".equalsIgnoreCase(s);
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Downloads in pages and can resume. It first asks for the remote size. An answer of -1
     * returns false. A size of 0 reports 100% and returns true without creating the file. Pages go
     * into "<save>.tmp", with marks kept in "<save>.pagerecord". After the last page the record is
     * deleted, an existing saveFile is deleted, and the temp file is renamed into place. The
     * method returns whether those steps succeeded.
     */
    public boolean breakpointDownload(String address, String name, String path, File saveFile, int timeout, int pageSize, IProcess processContext) throws Exception {
        long remoteTotalSize = getRemoteFileSize(address, name, path, timeout);
        if (remoteTotalSize == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("获取文件大小失败");
            }
            return false;
        }
        if (remoteTotalSize == 0) {
            if (processContext != null) {
                try {
                    processContext.work("downloading", 100D);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            return true;
        }
        File parent = saveFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String saveFilePath = saveFile.getAbsolutePath();
        File pageRecordFile = getPageRecord(saveFilePath);
        RandomAccessFile pageRecFileAccessor = null;
        RandomAccessFile tempFileAccessor = null;
        int pageCount = 0;
        long totalSize = 0;
        byte[] marks = null;
        boolean reDownload = true;
        if (pageRecordFile.exists()) {
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);
            totalSize = ByteUtil.byteArray2Long(bytes, 0);
            // The record is reused only if the server still reports the size it was written for.
            // Its stored page size, in bytes, then replaces the argument.
            if (remoteTotalSize == totalSize) {
                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                pageSize = ByteUtil.byteArray2Int(bytes, 0);
                pageCount = (int) (totalSize / pageSize);
                if (totalSize % pageSize > 0) {
                    pageCount++;
                }
                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                reDownload = false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新下载");
                }
                pageRecFileAccessor.close();
                reDownload = true;
            }
        }
        if (reDownload) {
            totalSize = remoteTotalSize;
            // Same rule as the upload: a KB argument is turned into bytes, and -1 means 5 MiB. The
            // size, page size and zero marks are then written as a fresh record.
            if (pageSize == -1) {
                pageSize = 5 * 1024 * 1024;
            } else {
                pageSize = pageSize * 1024;
            }
            pageCount = (int) (totalSize / pageSize);
            if ((totalSize % pageSize) > 0) {
                pageCount++;
            }
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");
            pageRecFileAccessor.seek(0);
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);
            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);
            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }
        try {
            double amountPerPage = 100D / pageCount;
            boolean result = false;
            File tempFile = getTempFile(saveFilePath);
            tempFileAccessor = new RandomAccessFile(tempFile, "rw");
            // Sets the temp file to the full size up front, so each page can be written at its own
            // offset and already written pages stay in place across resumes.
            tempFileAccessor.setLength(totalSize);
            int successCount = 0;
            int i = 0;
            for (long index = 0; index < totalSize; index += pageSize) {
                if (marks[i] == 1) {
                    successCount++;
                } else {
                    long segmentSize = pageSize;
                    long remaining = totalSize - index;
                    if (remaining < pageSize) {
                        segmentSize = remaining;
                    }
                    // A failing segment throws. The exception passes through this method, the
                    // finally block closes both files, and the marks written so far stay in the
                    // record for the next call.
                    byte[] content = downloadSegment(address, name, path, timeout, index, segmentSize);
                    tempFileAccessor.seek(index);
                    tempFileAccessor.write(content);
                    // Same layout as the upload: the mark for page i is at offset i + 12, and it
                    // is written only after the page bytes are in the temp file.
                    pageRecFileAccessor.seek(i + 12);
                    marks[i] = 1;
                    pageRecFileAccessor.write(new byte[]{1});
                    successCount++;
                    if (successCount == pageCount) {
                        pageRecFileAccessor.close();
                        pageRecFileAccessor = null;
                        tempFileAccessor.close();
                        tempFileAccessor = null;
                        result = pageRecordFile.delete();
                        // The old target is removed before the rename, and only after the record
                        // has been deleted.
                        if (result) {
                            if (saveFile.exists()) {
                                saveFile.delete();
                            }
                            result = tempFile.renameTo(saveFile);
                        }
                    }
                    if (processContext != null) {
                        try {
                            processContext.work("downloading", amountPerPage);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
                i++;
            }
            return result;
        } finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (tempFileAccessor != null) {
                try {
                    tempFileAccessor.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Fetches the byte range that starts at `index` and is `length` bytes long. A negative index
     * or a non-positive length returns an empty array without any request. The reply's MD5, taken
     * before gunzip, must match the fileMD5 header; otherwise it throws, as it also does for a
     * non-200 status. The result is gunzipped when Content-Encoding says so and is not passed
     * through FileServiceCipher.
     */
    private byte[] downloadSegment(String address, String name, String path, int timeout, long index, long length) throws Exception {
        if (index < 0 || length <= 0) {
            return new byte[0];
        }
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader(false);
        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "pagingDownloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");
        data.put("index", String.valueOf(index));
        data.put("length", String.valueOf(length));
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(url, "POST", header, timeout);
            byte[] bytes = encodeFileServiceBody(name, data);
            int byteSize = bytes.length;
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();
            client.write(bytes);
            client.flush();
            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();
            if (resCode != 200) {
                StringBuilder errorSb = new StringBuilder();
                errorSb.append("resCode:");
                errorSb.append(resCode);
                errorSb.append(" ,resMsg:");
                errorSb.append(new String(resBytes, resEncoding));
                String errorMsg = errorSb.toString();
                throw new Exception(errorMsg);
            } else {
                String remoteMD5 = client.getResponseProperty("fileMD5");
                String localMD5 = MD5Util.digestMD5(resBytes);
                if (!localMD5.equals(remoteMD5)) {
                    StringBuilder errorSb = new StringBuilder();
                    errorSb.append("下载文件失败,文件[");
                    errorSb.append(path);
                    errorSb.append("]检验失败,remoteMD5:");
                    errorSb.append(remoteMD5);
                    errorSb.append(",localMD5:");
                    errorSb.append(localMD5);
                    String errorMsg = errorSb.toString();
                    logger.error(errorMsg);
                    throw new Exception(errorMsg);
                }
            }
            // Decompression comes after the checksum, so the digest covers the bytes as sent,
            // while the caller receives the decompressed page.
            String contentEncoding = client.getResponseProperty("Content-Encoding");
            if (null != contentEncoding && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }
            return resBytes;
        } finally {
            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
