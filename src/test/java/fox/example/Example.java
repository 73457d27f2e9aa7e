/*
 * Runs one JUnit test under Robolectric that drives the fox.core HTTP and socket clients against
 * two loopback servers from fox.stubs and prints each result. It pings the HTTP server, uploads a
 * note file, lists it, downloads it back, sends a JSON service request, and then makes one socket
 * service call. The platform's main activity is set before any of these calls, and both servers
 * are closed at the end.
 */
package fox.example;

import android.app.Activity;

import fox.core.comm.http.HttpRequester;
import fox.core.comm.socket.ServiceRequester;
import fox.core.resource.FileUtils;
import fox.ninetales.FXPlatform;
import fox.stubs.BackendStub;
import fox.stubs.TradeServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with fox.core, against the stand-ins of its servers: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // An activity built by Robolectric and taken through setup becomes FXPlatform's main
        // activity before any other fox.core call is made.
        FXPlatform.getInstance().setMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
        File folder = Files.createTempDirectory("fox-example").toFile();
        // Port 0 lets each server take a free loopback port, which getAddress and getPort then
        // report.
        BackendStub backend = new BackendStub(folder, 0);
        TradeServerStub tradeServer = new TradeServerStub(0);
        String address = backend.getAddress();
        HttpRequester http = HttpRequester.getDefault();

        System.out.println("ping: " + http.ping(address, 3000));

        File note = FileUtils.get().getRootFile("local://notes/hello.txt");
        FileUtils.get().setContentAsString(note, "hello, fox 你好", "UTF-8");
        System.out.println("upload: " + http.upload(address, null, "notes", null, note, 5000));
        System.out.println("list: " + Arrays.toString(http.listRemoteFile(address, null, "notes", 5000)));
        // The download goes to a second local path, so reading it back in UTF-8 shows whether the
        // mixed-script text survived the upload.
        File copy = FileUtils.get().getRootFile("local://downloads/hello.txt");
        System.out.println("download: " + http.download(address, null, "notes/hello.txt", copy, 5000, false)
                + ", content: " + FileUtils.get().getContentAsString(copy, "UTF-8"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        System.out.println("request: " + http.request(address + "/services/account/query", headers, "{\"account\":\"A1\"}", "UTF-8", 5000, false, null));

        ServiceRequester service = ServiceRequester.get("example");
        // The connect target is built from the trade server's actual port, because that port is
        // only known once the server is running.
        System.out.println("connect: " + service.connect("127.0.0.1:" + tradeServer.getPort()));
        System.out.println("service: " + service.request("trade/query", new JSONObject().put("code", "600001")));

        System.out.println("local://notes resolves to " + FileUtils.get().getRootFilePath("local://notes"));

        // The servers close in the reverse order of their creation, and the temporary folder stays
        // on disk.
        tradeServer.close();
        backend.close();
    }
}
