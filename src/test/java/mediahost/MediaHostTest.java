package mediahost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MediaHostTest {
    @Test
    public void statusPageCountsConnectedListener() throws Exception {
        MediaHost host = MediaHost.start(0);
        try {
            HttpURLConnection stream = (HttpURLConnection) new URL(host.url("/stream")).openConnection();
            InputStream in = stream.getInputStream();
            assertEquals(100, in.readNBytes(100).length);
            HttpURLConnection status = (HttpURLConnection) new URL(host.url("/7.html")).openConnection();
            String page = new String(status.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.startsWith("<html><body>1,1,"));
            stream.disconnect();
        } finally {
            host.stop();
        }
    }
}
