/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static state,
 * creates a temporary folder, starts a local content server on it and points every server host
 * there; after each test it stops that server. Subclasses put files on the server with serve, set
 * the network state, and open screens from the main list. They drive the downloads those screens
 * start with runStartedDownload, which relies on idleFor to let both the main looper and
 * background threads make progress. The reflection helpers read private fields of screens.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Shared set-up: the app's process statics start fresh, and the server hosts point at a local content server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context context;
    protected ContentServer server;
    protected File serverFolder;

    @Before
    public void resetApp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // These statics live as long as the test process, so values a previous test left behind
        // would otherwise change what the next screen shows.
        MyApplication.initialized = false;
        MyApplication.songList = null;
        MyApplication.maxTabs = 2;
        MyApplication.lastSongIndex = -1;
        MainActivity.sortId = R.id.byDefault;
        // A new temporary folder for each test keeps the files served by one test out of the next.
        serverFolder = Files.createTempDirectory("server").toFile();
        startServer();
    }

    /** A server on the server folder, the app's hosts pointed at it; also after a test stopped the first. */
    protected void startServer() {
        try {
            server = new ContentServer(serverFolder);
        } catch (IOException e) {
            // A server that cannot start fails the test at once, before any host is rewritten.
            throw new AssertionError(e);
        }
        pointHostsAt(server.host());
    }

    /** Every server host of the app is this one, and none is chosen yet. */
    static void pointHostsAt(String host) {
        for (int i = 0; i < ServerHosts.SERVER_HOSTS.length; i++)
            ServerHosts.SERVER_HOSTS[i] = host;
        // Clearing the chosen host makes the finder pick again from the rewritten list, so a host
        // remembered from an earlier server is not reused.
        MyApplication.hostFinder.currentHost = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A file the server serves, at a path under /saxophonesongmaster/. */
    protected File serve(String path, String content) throws IOException {
        return serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    protected File serve(String path, byte[] content) throws IOException {
        // The path is relative to the server folder; missing parent folders are created and an
        // existing file is overwritten.
        File file = new File(serverFolder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A fixed, repeating byte pattern: for example, index 9 gives 279, which wraps to 23.
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31);
        return data;
    }

    /** The bundled catalogue with one text replaced, where the app keeps the one it downloaded. */
    protected void writeLocalCatalogue(String target, String replacement) throws IOException {
        String catalogue = new String(context.getResources().openRawResource(R.raw.song_master).readAllBytes(), StandardCharsets.UTF_8);
        // String.replace swaps every occurrence; if the target text is absent, the catalogue is
        // written unchanged.
        Files.write(new File(context.getFilesDir(), "song_master_local.xml").toPath(),
                catalogue.replace(target, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG image of this size, its pixels varied. */
    protected static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, (x * 7919 + y * 104729) & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Every video that MediaPlayer opens lasts this long. */
    protected static void videosLast(final int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A preparation delay of 0 makes preparation finish without waiting.
                return new ShadowMediaPlayer.MediaInfo(millis, 0);
            }
        });
    }

    protected void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports this as the active, connected network for the app's connectivity
        // checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void setMobile() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the download that the caller started for result, and hands its result back to the caller. */
    protected Intent runStartedDownload(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());
        NetworkActivity download = Robolectric.buildActivity(NetworkActivity.class, intent).setup().get();
        // This waits at most 100 rounds of about 100 ms, so a download that never finishes stops
        // the wait after roughly ten seconds, and its current result code is still handed back.
        for (int i = 0; i < 100 && !download.isFinishing(); i++)
            idleFor(100);
        // The result data is null, so the caller only sees the result code.
        shadowOf(caller).receiveResult(intent, shadowOf(download).getResultCode(), null);
        return intent;
    }

    /** The catalogue row at this position of the main screen's tab, opened as a tap opens it. */
    protected Intent openFromMain(int tabId, int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        ((ListView) main.findViewById(R.id.listViewSongs)).performItemClick(null, position, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** A private field of a screen, for what it shows only through drawing or playing. */
    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found and the call throws.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; each call consumes one started intent.
        return next == null ? null : next.getComponent().getClassName();
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all, which the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, and the background work it waits for, until nothing is left for the given time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks already due, then advances the looper clock by 100 ms so delayed
            // posts fire, then sleeps 20 ms of real time so background threads can post their
            // results.
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early instead of failing the test.
                return;
            }
        }
    }
}
