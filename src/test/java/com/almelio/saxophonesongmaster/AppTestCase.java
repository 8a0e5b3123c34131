package com.almelio.saxophonesongmaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up: the app's process statics start fresh, and the server hosts point at a local content server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context context;
    protected ContentServer server;
    protected File serverFolder;

    @Before
    public void resetApp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        MyApplication.initialized = false;
        MyApplication.songList = null;
        MyApplication.maxTabs = 2;
        MyApplication.lastSongIndex = -1;
        MainActivity.sortId = R.id.byDefault;
        MyApplication.memoryCache.currentHost = null;
        serverFolder = Files.createTempDirectory("server").toFile();
        server = new ContentServer(serverFolder);
        for (int i = 0; i < ServerHosts.SERVER_HOSTS.length; i++)
            ServerHosts.SERVER_HOSTS[i] = server.host();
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
        File file = new File(serverFolder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31);
        return data;
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, and the background work it waits for, until nothing is left for the given time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
