/*
 * Tests MetadataTask against a MediaHost status page and against a bare HttpServer. query() runs
 * the task for a stream URI, blocks on get(), then idles the main looper so listener callbacks
 * land in calls. Stream info objects and "uri code" strings share one list, so each test checks
 * both what was reported and in what order. Every error case delivers its code first and
 * StreamInfo.empty() right after it.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final List<Object> calls = new ArrayList<>();

    private void query(String streamUri) throws Exception {
        new MetadataTask(new MetadataTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        }).execute(streamUri).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusPageGivesListenersAndTitleWithCommas() throws Exception {
        MediaHost host = MediaHost.start(0);
        try {
            host.setSongTitle("Tone, in A");
            // Opening the stream and reading one byte makes one live listener on the host before
            // the query runs, which is why currentListeners is 1. The connection is closed only
            // after the query.
            HttpURLConnection listener = (HttpURLConnection) new URL(host.url("/stream")).openConnection();
            InputStream in = listener.getInputStream();
            in.read();
            query(host.url("/stream"));
            listener.disconnect();
        } finally {
            host.stop();
        }
        assertEquals(1, calls.size());
        StreamInfo info = (StreamInfo) calls.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals("Tone, in A", info.getSongTitle());
    }

    @Test
    public void unreachableHostGivesErrorThenEmpty() throws Exception {
        MediaHost host = MediaHost.start(0);
        String uri = host.url("/stream");
        // The host is stopped before the query, so the connection fails and the task reports -2
        // before the empty info.
        host.stop();
        query(uri);
        assertEquals(2, calls.size());
        assertEquals(uri + " -2", calls.get(0));
        assertSame(StreamInfo.empty(), calls.get(1));
    }

    @Test
    public void pagesThatAreNotStatusPagesGiveTheirCodesThenEmpty() throws Exception {
        String[] page = {null};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task's requests reach only this /7.html context, so page[0] alone decides each
        // reply.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
            // With no page, the reply is 404 and -1 declares that no body follows. Otherwise the
            // reply is 200 with the page's exact byte length.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            query(uri);
            page[0] = "<html><body>Not a radio</body></html>";
            query(uri);
            page[0] = "<html><body>1,1,many,32,1,64,Song</body></html>";
            query(uri);
        } finally {
            server.stop(0);
        }
        // The three queries map as follows: the 404 gives -3, the plain HTML page gives -1, and
        // the comma list containing "many" gives -3. Each is followed by the empty info.
        assertEquals(Arrays.asList(uri + " -3", StreamInfo.empty(), uri + " -1", StreamInfo.empty(),
                uri + " -3", StreamInfo.empty()), calls);
    }
}
