/*
 * Exercises HttpRequester against an in-process BackendStub that serves a temporary server folder.
 * It covers pings, GET and POST calls, enveloped requests, remote file queries, and plain, paged
 * and direct transfers, plus cipher-protected file services. Each test first registers a fresh
 * Robolectric activity with FXPlatform, because the preference helpers here reach shared
 * preferences through it. Setup writes docs/a.txt and docs/b.txt on the server side, while local
 * is the client-side folder for saved and uploaded files. Tests that switch on the Http scope do
 * so before their named requester makes its first call.
 */
package fox.core.comm.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import fox.core.comm.SessionManager;
import fox.core.util.ByteUtil;
import fox.ninetales.FXPlatform;
import fox.stubs.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private File local;
    private BackendStub server;
    private String address;
    /**
     * The shared default requester; tests that need the Http scope or their own session state take
     * a named one from HttpRequester.get instead.
     */
    private final HttpRequester requester = HttpRequester.getDefault();

    @Before
    public void start() throws Exception {
        // setup() drives the activity through its creation lifecycle so its folders and
        // preferences are usable, and it is registered before any helper calls getMainActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FXPlatform.getInstance().setMainActivity(activity);
        root = folder.newFolder("server");
        local = folder.newFolder("local");
        // The Chinese character makes a.txt longer in UTF-8 bytes than in characters, so wrong
        // decoding or a size taken in characters shows up in the assertions.
        write(new File(root, "docs/a.txt"), "alpha 甲");
        write(new File(root, "docs/b.txt"), "beta");
        // Port 0 lets the stub pick a free port, and getAddress gives the base URL that tests
        // append paths to.
        server = new BackendStub(root, 0);
        address = server.getAddress();
    }

    @After
    public void stop() {
        server.close();
    }

    private static File write(File file, String content) throws Exception {
        return write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private static File write(File file, byte[] content) throws Exception {
        // Parent folders are made first so nested paths such as docs/a.txt can be written in one
        // call; Files.write replaces any existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void setPreference(String section, String key, String value) {
        FXPlatform.getInstance().getMainActivity().getSharedPreferences(section, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * commit writes synchronously, so the Http flag and publicKey string are in place before the
     * next request reads them.
     */
    private static void turnOnHttpScope() {
        FXPlatform.getInstance().getMainActivity().getSharedPreferences("security", Context.MODE_PRIVATE).edit().putBoolean("Http", true).commit();
        setPreference("security", "publicKey", "000102030405060708090a0b0c0d0e0f");
    }

    /**
     * Header names are matched ignoring case, because the envelope keeps whatever case the server
     * sent; returns null when the header is absent.
     */
    private static String header(JSONObject envelope, String name) throws Exception {
        JSONObject headers = envelope.getJSONObject("header");
        for (java.util.Iterator<String> it = headers.keys(); it.hasNext();) {
            String key = it.next();
            if (key.equalsIgnoreCase(name)) {
                return headers.getString(key);
            }
        }
        return null;
    }

    /**
     * Builds a repeatable byte pattern whose values wrap when cast; for example, i = 100 gives
     * 3100 / 7 = 442, which becomes the byte -70.
     */
    private static byte[] pages(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 / 7);
        }
        return bytes;
    }

    @Test
    public void pingAnswersWhetherTheServerIsUp() throws Exception {
        assertTrue(requester.ping(address + "/", 3000));
        int port;
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the
        // second ping must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertFalse(requester.ping("http://127.0.0.1:" + port, 3000));
    }

    @Test
    public void getSendsQueryAndKeepsTheSessionCookie() throws Exception {
        // The ampersand and the Chinese text check that query values are percent-encoded in the
        // given encoding and decoded back by the echo service.
        HttpResponse first = HttpRequester.getDefault().get(address + "/services/echo", null, map("q", "查询 1&2"), "UTF-8", 5000);
        JSONObject json = new JSONObject(new String(first.getData(), first.encoding));
        assertEquals(200, first.getCode());
        assertEquals("GET", json.getString("method"));
        assertEquals("查询 1&2", json.getJSONObject("data").getString("q"));
        // Keeps only the name=value part of the cookie, dropping attributes such as Path.
        String jsessionId = first.getResponseProperty("set-cookie").split(";")[0];

        // A fresh getDefault call with no parameters must still send that cookie, so the session
        // cookie outlives a single call.
        HttpResponse second = HttpRequester.getDefault().get(address + "/services/echo", null, null, "UTF-8", 5000);
        assertTrue(new JSONObject(new String(second.getData(), second.encoding)).getString("cookie").contains(jsessionId));
    }

    @Test
    public void postSendsAForm() throws Exception {
        // With the form content type, post sends the map as url-encoded fields, which the echo
        // service reports back under data.
        HttpResponse response = requester.post(address + "/services/echo", map("Content-Type", "application/x-www-form-urlencoded"), map("user", "张三", "age", "30"), "UTF-8", 5000);
        JSONObject json = new JSONObject(new String(response.getData(), response.encoding));
        assertEquals("POST", json.getString("method"));
        assertEquals("张三", json.getJSONObject("data").getString("user"));
        assertEquals("30", json.getJSONObject("data").getString("age"));
    }

    @Test
    public void requestWrapsTheAnswerInAnEnvelope() throws Exception {
        // request returns an envelope: code 0 on success, data holding the service reply whose own
        // data echoes the posted id, and header holding the response headers.
        JSONObject json = requester.request(address + "/services/account/query", map("Content-Type", "application/json"), new JSONObject().put("id", 7).toString(), "UTF-8", 5000, false, null);
        assertEquals(0, json.getInt("code"));
        assertEquals(7, json.getJSONObject("data").getJSONObject("data").getInt("id"));
        assertTrue(header(json, "Fox-Session").startsWith("session"));

        // A missing service comes back as an envelope with the HTTP status as code and the
        // server's text as message, not as an exception.
        JSONObject missing = requester.request(address + "/nothing", null, "{}", "UTF-8", 5000, false, null);
        assertEquals(404, missing.getInt("code"));
        assertEquals("no service at /nothing", missing.getString("message"));
    }

    @Test
    public void requestUnderTheHttpScopeUsesTheSessionKeyItGot() throws Exception {
        turnOnHttpScope();
        HttpRequester secure = HttpRequester.get("secure");
        Map<String, String> header = map("Content-Type", "application/x-www-form-urlencoded");

        // On the first call the server sees an empty passport; the passport it hands out arrives
        // in the Fox-Passport response header.
        JSONObject first = secure.request(address + "/services/login", header, "{\"user\":\"li\"}", "UTF-8", 5000, true, "t1");
        assertEquals(0, first.getInt("code"));
        assertEquals("li", first.getJSONObject("data").getJSONObject("data").getString("user"));
        assertEquals("", first.getJSONObject("data").getString("passport"));
        String passport = header(first, "Fox-Passport");

        // The second call carries that same passport, so the named requester stored what the login
        // returned and sends it on later calls.
        JSONObject second = secure.request(address + "/services/balance", header, "{\"account\":\"A1\"}", "UTF-8", 5000, true, "t2");
        assertEquals(passport, second.getJSONObject("data").getString("passport"));
        assertEquals("A1", second.getJSONObject("data").getJSONObject("data").getString("account"));
    }

    @Test
    public void fileQueriesDescribeRemoteFiles() throws Exception {
        // Read before any query, so the stamp compared below is the file's own last-modified time
        // in milliseconds.
        long stamp = new File(root, "docs/a.txt").lastModified();
        assertTrue(requester.isRemoteFileExists(address, null, "docs/a.txt", 5000));
        assertFalse(requester.isRemoteFileExists(address, null, "docs/none.txt", 5000));
        assertArrayEquals(new String[] { "a.txt", "b.txt" }, requester.listRemoteFile(address, null, "docs", 5000));
        // An empty filter lists the same names as no filter.
        assertArrayEquals(new String[] { "a.txt", "b.txt" }, requester.listRemoteFile(address, null, "docs", "", 5000));
        assertEquals(new File(root, "docs/a.txt").length(), requester.getRemoteFileSize(address, null, "docs/a.txt", 5000));
        // A missing file reports size -1 rather than throwing.
        assertEquals(-1, requester.getRemoteFileSize(address, null, "docs/none.txt", 5000));
        assertEquals(String.valueOf(stamp), requester.getRemoteFileStamp(address, null, "docs/a.txt", 5000));
        String[] stamps = requester.listRemoteFileStamps(address, null, "docs", 5000);
        // Each stamp entry joins a file name and its last-modified time with ITEM_SPLITOR, in the
        // same order as the listing, a.txt first.
        assertEquals("a.txt" + HttpRequester.ITEM_SPLITOR + stamp, stamps[0]);
        assertEquals(2, requester.listRemoteFileStamps(address, null, "docs", null, 5000).length);
        assertEquals("alpha 甲", new String(requester.getRemoteFileContent(address, null, "docs/a.txt", null, 5000), StandardCharsets.UTF_8));
        assertTrue(requester.resolvePath(address, null, "docs", null, 5000).getBoolean("directory"));
    }

    @Test
    public void downloadUploadAndBatchDownloadMoveFiles() throws Exception {
        File saved = new File(local, "got/a.txt");
        // The got folder does not exist yet, so saving to a File also creates its parent folders.
        assertTrue(requester.download(address, null, "docs/a.txt", saved, 5000, false));
        assertEquals("alpha 甲", read(saved));
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        // Here the target is an in-memory stream rather than a file, and the final flag is true.
        assertTrue(requester.download(address, null, "docs/b.txt", thumbnail, 5000, true));
        assertEquals("beta", thumbnail.toString("UTF-8"));

        File upload = write(new File(local, "report.txt"), "报告 content");
        // With no remote name given, the upload keeps the local file name under the server's up
        // folder.
        assertTrue(requester.upload(address, null, "up", null, upload, 5000));
        assertEquals("报告 content", read(new File(root, "up/report.txt")));

        File dir = new File(local, "album");
        write(new File(dir, "one.txt"), "1");
        write(new File(dir, "sub/two.txt"), "2");
        // Uploading a folder under the name album.zip sends it as a zip whose entries keep paths
        // relative to that folder, such as sub/two.txt.
        assertTrue(requester.upload(address, null, "up", "album.zip", dir, 5000));
        try (ZipFile zip = new ZipFile(new File(root, "up/album.zip"))) {
            assertTrue(zip.getEntry("one.txt") != null && zip.getEntry("sub/two.txt") != null);
        }
        // Any zip built for the folder upload is not left in local afterwards.
        assertFalse(new File(local, "album.zip").exists());

        File saveDir = new File(local, "batch");
        // The names are resolved under the remote docs folder and saved flat into batch, which did
        // not exist before.
        assertTrue(requester.batchDownload(address, null, "docs", new String[] { "a.txt", "b.txt" }, saveDir, true, 5000));
        assertEquals("alpha 甲", read(new File(saveDir, "a.txt")));
        assertEquals("beta", read(new File(saveDir, "b.txt")));
    }

    @Test
    public void breakpointTransfersGoPageByPageWithProgress() throws Exception {
        // 2600 bytes in 1024-byte pages gives three pages at offsets 0, 1024 and 2048, the last
        // one holding 552 bytes.
        byte[] content = pages(2600);
        File upload = write(new File(local, "big.bin"), content);
        // A one-element array lets the lambda add up the progress amounts, which must total 100
        // once every page is sent.
        double[] progress = new double[1];
        assertTrue(requester.breakpointUpload(address, null, "paged", null, upload, 5000, 1, (task, amount) -> progress[0] += amount));
        assertArrayEquals(content, Files.readAllBytes(new File(root, "paged/big.bin").toPath()));
        assertEquals(100D, progress[0], 1e-9);
        assertEquals(Arrays.asList("pagingUploadFile:0", "pagingUploadFile:1024", "pagingUploadFile:2048"), server.pagesAsked);
        // A finished upload removes its .pagerecord file from beside the source.
        assertFalse(new File(local, "big.bin.pagerecord").exists());

        progress[0] = 0;
        server.pagesAsked.clear();
        File saved = new File(local, "down/big.bin");
        assertTrue(requester.breakpointDownload(address, null, "paged/big.bin", saved, 5000, 1, (task, amount) -> progress[0] += amount));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertEquals(100D, progress[0], 1e-9);
        // The download is paged the same way: three requests for 2600 bytes.
        assertEquals(3, server.pagesAsked.size());

        // A folder at the target path stops the server from writing the file, so this upload
        // fails.
        new File(root, "blocked/big.bin").mkdirs();
        assertFalse(requester.breakpointUpload(address, null, "blocked", null, upload, 5000, 1, null));
        // After the failed upload, the page record stays beside big.bin so a later call can
        // resume.
        assertTrue(new File(local, "big.bin.pagerecord").exists());
    }

    @Test
    public void breakpointDownloadResumesFromThePageRecord() throws Exception {
        byte[] content = pages(2600);
        write(new File(root, "paged/big.bin"), content);
        File saved = new File(local, "big.bin");
        // Builds a record for a partly done download: total size 2600 as a long, page size 1024 as
        // an int, then one byte per page with only the first marked done.
        try (RandomAccessFile record = new RandomAccessFile(new File(local, "big.bin.pagerecord"), "rw")) {
            record.write(ByteUtil.long2byteArray(2600));
            record.write(ByteUtil.int2byteArray(1024));
            record.write(new byte[] { 1, 0, 0 });
        }
        // The .tmp file already holds the first page, matching the record.
        write(new File(local, "big.bin.tmp"), Arrays.copyOf(content, 1024));
        double[] progress = new double[1];
        assertTrue(requester.breakpointDownload(address, null, "paged/big.bin", saved, 5000, 1, (task, amount) -> progress[0] += amount));
        // Only the pages not marked done are fetched.
        assertEquals(Arrays.asList("pagingDownloadFile:1024", "pagingDownloadFile:2048"), server.pagesAsked);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        // Each page counts as 100 / 3 of the progress whatever its length, so the two fetched
        // pages report 200 / 3, not a byte-based share of about 60.6.
        assertEquals(200D / 3, progress[0], 1e-9);

        byte[] shrunk = Arrays.copyOf(content, 1500);
        write(new File(root, "paged/big.bin"), shrunk);
        // This record holds only the old size 2600, which no longer matches the 1500-byte remote
        // file, while the .tmp still holds the old content.
        write(new File(local, "big.bin.pagerecord"), ByteUtil.long2byteArray(2600));
        write(new File(local, "big.bin.tmp"), content);
        assertTrue(requester.breakpointDownload(address, null, "paged/big.bin", saved, 5000, 1, null));
        // The saved file equals the shrunk one, so the stale record and temporary data were not
        // resumed from.
        assertArrayEquals(shrunk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void directDownloadAndUploadReachAnyUrl() throws Exception {
        File byGet = new File(local, "get.json");
        // An explicit GET sends the parameters as a query, and the echo service's JSON answer is
        // written to the file.
        assertTrue(requester.directDownload(address + "/services/export", null, map("month", "2026-12"), byGet, 5000, "GET", true));
        JSONObject json = new JSONObject(read(byGet));
        assertEquals("GET", json.getString("method"));
        assertEquals("2026-12", json.getJSONObject("data").getString("month"));

        File byPost = new File(local, "post.json");
        // Without a method argument, directDownload sends a POST, as the echoed method shows.
        assertTrue(requester.directDownload(address + "/services/export", null, map("month", "十二月"), byPost, 5000));
        json = new JSONObject(read(byPost));
        assertEquals("POST", json.getString("method"));
        assertEquals("十二月", json.getJSONObject("data").getString("month"));

        File upload = write(new File(local, "photo.jpg"), "jpeg bytes");
        // directUpload posts the file with savePath as a parameter; the file service answers true
        // and stores the file under that folder on the server.
        HttpResponse response = requester.directUpload(address + "/services/fileService", null, map("savePath", "direct"), upload, 5000, false);
        assertEquals(200, response.getCode());
        assertEquals("true", new String(response.getData(), response.encoding));
        assertEquals("jpeg bytes", read(new File(root, "direct/photo.jpg")));

        // A one-off loopback server issues session and passport headers with no body, since length
        // -1 in sendResponseHeaders means no body follows.
        HttpServer issuer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        issuer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Fox-Session", "s9;" + ByteUtil.bytes2Hex(new byte[16]));
            exchange.getResponseHeaders().set("Fox-Passport", "passport9");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        issuer.start();
        try {
            assertTrue(HttpRequester.get("issued").directDownload("http://127.0.0.1:" + issuer.getAddress().getPort() + "/export", null, null, new ByteArrayOutputStream(), 5000));
        } finally {
            issuer.stop(0);
        }
        // The passport from the response headers becomes the name of the key pair that
        // SessionManager keeps for the issued requester.
        assertEquals("passport9", SessionManager.getInstance().get("issued", false).getSecKeyPair().getName());
    }

    @Test
    public void directTransfersUnderTheHttpScopeReachTheFileService() throws Exception {
        turnOnHttpScope();
        HttpRequester secure = HttpRequester.get("secureDirect");
        File upload = write(new File(local, "plan.txt"), "计划");
        HttpResponse response = secure.directUpload(address + "/services/fileService", null, map("savePath", "secure"), upload, 5000, false);
        assertEquals("true", new String(response.getData(), response.encoding));
        assertEquals("计划", read(new File(root, "secure/plan.txt")));

        // The login request runs on the same named requester before the download, so the download
        // goes out with whatever session that request left.
        secure.request(address + "/services/login", map("Content-Type", "application/json"), "{}", "UTF-8", 5000, false, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file service is reached directly with app and path parameters, and the bytes come
        // back exactly as stored.
        assertTrue(secure.directDownload(address + "/services/fileService", null, map("app", "downloadFile", "path", "docs/a.txt"), out, 5000));
        assertEquals("alpha 甲", new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void fileServiceWithACipherEncryptsBothWays() throws Exception {
        // The cipher key is stored in the fileServiceCipher section and keyed by the service path,
        // so it applies to calls made through that path.
        setPreference("fileServiceCipher", "services/secureFiles", "0f0e0d0c0b0a09080706050403020100");
        // Listing, reading and uploading through the ciphered service all yield plain content, so
        // the data is encrypted and decrypted on both ends.
        assertArrayEquals(new String[] { "a.txt", "b.txt" }, requester.listRemoteFile(address, "services/secureFiles", "docs", 5000));
        assertEquals("alpha 甲", new String(requester.getRemoteFileContent(address, "services/secureFiles", "docs/a.txt", null, 5000), StandardCharsets.UTF_8));
        File upload = write(new File(local, "secret.txt"), "机密");
        assertTrue(requester.upload(address, "services/secureFiles", "safe", null, upload, 5000));
        assertEquals("机密", read(new File(root, "safe/secret.txt")));
    }
}
