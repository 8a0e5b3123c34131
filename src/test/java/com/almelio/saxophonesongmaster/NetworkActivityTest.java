/*
 * Runs NetworkActivity with a request code, a queue of URL and target-file pairs in
 * MyApplication's static arrays and a local HTTP server, then judges the outcome by the result
 * code the activity sets: 5904 when every file arrived, 5905 when one failed, and 5906 when
 * cancelled or offline. The cases cover resuming a partial .tmp file with a Range request, a
 * server that ignores ranges, a slow body, cancelling while the server is down, the mobile-data
 * warning and its remembered choice, and the catalogue download started by the splash screen.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkActivityTest extends AppTestCase {

    /**
     * Fills urlPaths and filePaths pairwise and nulls the slot after the last pair as the end
     * marker; the arguments "a","x","b","y" fill slots 0 and 1 and null slot 2, and a trailing odd
     * argument is ignored.
     */
    private void queue(String... pathsAndTargets) {
        int i = 0;
        for (; i < pathsAndTargets.length / 2; i++) {
            MyApplication.urlPaths[i] = pathsAndTargets[2 * i];
            MyApplication.filePaths[i] = pathsAndTargets[2 * i + 1];
        }
        MyApplication.urlPaths[i] = null;
        MyApplication.filePaths[i] = null;
    }

    /**
     * Marks the app initialized, starts the activity with the request code, and waits up to 100
     * rounds of idleFor(100) for it to finish, leaving the result code on its shadow.
     */
    private NetworkActivity run(int requestCode) {
        MyApplication.initialized = true;
        Intent intent = new Intent(context, NetworkActivity.class).putExtra("RequestCode", requestCode);
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class, intent).setup();
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++)
            idleFor(100);
        return controller.get();
    }

    @Test
    public void downloadsEveryQueuedFileAndResumesAPartialOne() throws Exception {
        setWifi();
        byte[] first = bytes(3000), second = bytes(2000);
        serve("song001/a.mp3", first);
        serve("song001/b.png", second);
        File dir = context.getFilesDir();
        // The first 1000 bytes of the file are left as a.mp3.tmp; the download must ask for the
        // rest with bytes=1000- and end up with all 3000 bytes.
        Files.write(new File(dir, "a.mp3.tmp").toPath(), Arrays.copyOf(first, 1000));
        queue("http://server1.example/saxophonesongmaster/song001/a.mp3", dir + "/a.mp3",
              "http://server1.example/saxophonesongmaster/song001/b.png", dir + "/b.png");
        NetworkActivity activity = run(5537);
        assertEquals(5904, shadowOf(activity).getResultCode());
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "a.mp3").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "b.png").toPath()));
        assertTrue(server.requests.contains("song001/a.mp3 bytes=1000-"));
    }

    @Test
    public void aMissingFileFailsTheDownloadButAGoodFileAfterItIsKept() throws Exception {
        setWifi();
        serve("song001/good.png", bytes(2000));
        // Paths may be relative to the server, as here, or full URLs, as in the test above.
        queue("song001/missing.mp3", context.getFilesDir() + "/missing.mp3",
              "song001/good.png", context.getFilesDir() + "/good.png");
        assertEquals(5905, shadowOf(run(5537)).getResultCode());
        // The later file is still fetched, with no .tmp left behind, even though the earlier one
        // failed.
        assertTrue(new File(context.getFilesDir(), "good.png").isFile());
        assertFalse(new File(context.getFilesDir(), "good.png.tmp").exists());
    }

    /** A server that sends every file whole, whatever range is asked, pausing halfway for the given time. */
    private void serveWholeFiles(final byte[] body, final long pauseMillis) throws IOException {
        // Port 0 lets the system pick a free loopback port, which pointHostsAt then makes the app
        // use.
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        whole.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Always 200 with the full length, so a client that asked for a range still gets
                // the whole body.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                // An interruption only ends the pause early; the second half is still written.
                try {
                    Thread.sleep(pauseMillis);
                } catch (InterruptedException e) {
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
                out.close();
            }
        });
        whole.start();
        pointHostsAt("localhost:" + whole.getAddress().getPort());
    }

    @Test
    public void aServerThatSendsTheWholeFileReplacesThePartOfIt() throws Exception {
        setWifi();
        byte[] file = bytes(3000);
        serveWholeFiles(file, 0);
        File dir = context.getFilesDir();
        // With this stale 1000-byte .tmp, appending the 200 body would give 4000 bytes; the check
        // requires exactly the 3000 bytes sent.
        Files.write(new File(dir, "a.mp3.tmp").toPath(), Arrays.copyOf(file, 1000));
        queue("song001/a.mp3", dir + "/a.mp3");
        assertEquals(5904, shadowOf(run(5537)).getResultCode());
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "a.mp3").toPath()));
    }

    @Test
    public void aFileWhoseReadTimedOutOnceIsKeptWhenTheRestArrives() throws Exception {
        setWifi();
        byte[] file = bytes(20000);
        // Each response stalls 5500 ms after its first 10000 bytes, and the test still expects all
        // 20000 bytes in the file.
        serveWholeFiles(file, 5500);
        queue("song001/slow.mp3", context.getFilesDir() + "/slow.mp3");
        assertEquals(5904, shadowOf(run(5537)).getResultCode());
        assertArrayEquals(file, Files.readAllBytes(new File(context.getFilesDir(), "slow.mp3").toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAlsoWhileTheServerCannotBeReached() throws Exception {
        setWifi();
        // Stopped so the download cannot connect while the progress dialog is up; it is started
        // again at the end of the test.
        server.stop();
        queue("song001/big.mp4", context.getFilesDir() + "/big.mp4");
        MyApplication.initialized = true;
        Intent intent = new Intent(context, NetworkActivity.class).putExtra("RequestCode", 5537);
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class, intent).setup().get();
        // Lets the activity show its progress dialog before cancel is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes the screen at once with 5906.
        assertTrue(activity.isFinishing());
        assertEquals(5906, shadowOf(activity).getResultCode());
        // The background task, read by reflection, must also end within 50 rounds of 100 ms rather
        // than stay stuck on the unreachable server.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(activity, "downloadTask");
        for (int i = 0; i < 50 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
            idleFor(100);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        startServer();
    }

    @Test
    public void mobileDataAsksFirstUnlessToldNotTo() throws Exception {
        // This case runs without setWifi and expects the mobile-data warning with its check_noti
        // box.
        serve("song001/c.mp3", bytes(2000));
        queue("song001/c.mp3", context.getFilesDir() + "/c.mp3");
        MyApplication.initialized = true;
        Intent intent = new Intent(context, NetworkActivity.class).putExtra("RequestCode", 5537);
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class, intent).setup().get();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.findViewById(R.id.check_noti) != null);
        assertFalse(activity.isFinishing());
        warning.findViewById(R.id.check_noti).performClick();
        warning.findViewById(R.id.download).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++)
            idleFor(100);
        assertEquals(5904, shadowOf(activity).getResultCode());

        // c.mp3 is removed so the second run has a file to fetch; with check_noti ticked earlier,
        // that run finishes with 5904 and its latest dialog has no check_noti box.
        new File(context.getFilesDir(), "c.mp3").delete();
        assertEquals(5904, shadowOf(run(5537)).getResultCode());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.check_noti));
    }

    @Test
    public void offlineShowsTheNoNetworkAlert() {
        setOffline();
        queue("song001/c.mp3", context.getFilesDir() + "/c.mp3");
        MyApplication.initialized = true;
        Intent intent = new Intent(context, NetworkActivity.class).putExtra("RequestCode", 5537);
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class, intent).setup().get();
        // While offline, the alert stays open and the result is already set to 5906 before the
        // user acts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(5906, shadowOf(activity).getResultCode());
    }

    @Test
    public void catalogueUpdateAtStartShowsTheDownloadedCatalogue() throws Exception {
        // Serves the catalogue file from stubs/content under the name the app requests; the splash
        // screen is given 3500 ms before it starts its download.
        serve("saxophonesongmaster_v13.xml", Files.readAllBytes(new File("stubs/content/saxophonesongmaster_v13.xml").toPath()));
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        idleFor(3500);
        // The splash's download carries request code 6539; once it has run, no further update is
        // needed, and the main screen built from the splash's next intent lists Take Five second,
        // from the downloaded catalogue.
        assertEquals(6539, runStartedDownload(splash.get()).getIntExtra("RequestCode", 0));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertFalse(MyApplication.isUpdateNeeded(context));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listViewSongs);
        assertEquals("Take Five", ((SongListItem) list.getAdapter().getItem(1)).getTitle());
    }
}
