/*
 * Stand-in for the media and streaming servers the app's tracks live on: plain audio files for
 * `remote` tracks, M3U/PLS lists for `playlist` entries, and a Shoutcast v1 live stream with its
 * /7.html status page for `stream` tracks (read by MetadataTask). Serves stubs/media (system
 * property mediahost.root) on 127.0.0.1:
 *   GET /media/<file>  the file; ${host} in .m3u/.pls becomes 127.0.0.1:<port>
 *   GET /stream        stream.wav looped, paced at its bitrate, while the listener stays connected
 *   GET /7.html        CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaHost {
    public static final int MAX_LISTENERS = 32;
    private static final Map<String, String> TYPES = Map.of("wav", "audio/wav", "mp3", "audio/mpeg",
            "ogg", "audio/ogg", "m3u", "audio/x-mpegurl", "pls", "audio/x-scpls");

    private final Path root = Paths.get(System.getProperty("mediahost.root", "stubs/media"));
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private volatile String songTitle = "Karaoke Tone";
    private HttpServer server;
    private ExecutorService executor;
    private byte[] streamHeader;
    private byte[] streamData;
    private int byteRate;

    public static MediaHost start(int port) throws IOException {
        MediaHost host = new MediaHost();
        host.loadStream();
        host.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediahost");
            t.setDaemon(true);
            return t;
        });
        host.server.setExecutor(host.executor);
        host.server.createContext("/", host::handle);
        host.server.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mediahost.port", 8765);
        System.out.println(start(port).url("/"));
    }

    /* Splits stream.wav into its header (sizes set to "unknown", as streamed WAVs do) and its samples. */
    private void loadStream() throws IOException {
        byte[] wav = Files.readAllBytes(root.resolve("stream.wav"));
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) byteRate = b.getInt(pos + 16);
            if (id.equals("data")) {
                streamHeader = Arrays.copyOf(wav, pos + 8);
                ByteBuffer.wrap(streamHeader).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(pos + 4, -1);
                streamData = Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (byteRate <= 0 || streamData == null || streamData.length == 0) throw new IOException("bad stream.wav");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // In the /7.html reply, STREAMSTATUS is always 1, while a real server of this kind
            // reports 0 when no source is feeding the stream.
            if (!ex.getRequestMethod().equals("GET")) send(ex, 404, "text/plain", "not found");
            else if (path.equals("/stream")) stream(ex);
            else if (path.equals("/7.html")) send(ex, 200, "text/html", "<html><body>" + listeners.get() + ",1," + peak.get()
                    + "," + MAX_LISTENERS + "," + clients.size() + "," + byteRate * 8 / 1000 + "," + songTitle + "</body></html>");
            else if (path.startsWith("/media/")) media(ex, path.substring(7));
            else send(ex, 404, "text/plain", "not found");
        } finally {
            ex.close();
        }
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = root.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        byte[] body = Files.readAllBytes(file);
        if (ext.equals("m3u") || ext.equals("pls")) {
            body = new String(body, StandardCharsets.UTF_8).replace("${host}", "127.0.0.1:" + getPort())
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), body);
    }

    private void stream(HttpExchange ex) throws IOException {
        clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Karaoke Stand-in Radio");
            // The stream is answered with an ordinary HTTP 200 status line, while a real version 1
            // ICY server answers with the status line ICY 200 OK.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(streamHeader);
            int chunk = Math.max(1, byteRate / 10);
            for (int pos = 0; ; ) {
                int n = Math.min(chunk, streamData.length - pos);
                out.write(streamData, pos, n);
                out.flush();
                pos = (pos + n) % streamData.length;
                Thread.sleep(n * 1000L / byteRate);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
