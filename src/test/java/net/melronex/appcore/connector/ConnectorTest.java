/*
 * Checks that Connector.downloadFile reports a failure and leaves nothing cached when a response
 * ends mid-body. A local ServerSocket answers one connection with a chunked header and a single
 * chunk, then closes without the terminating zero-size chunk.
 */
package net.melronex.appcore.connector;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDownloadCutShortLeavesNoCachedFile() throws IOException {
        // Port 0 lets the system pick any free port, which is read back to build the URL.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {  // the connection drops after the first chunk
                    socket.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nPNG..\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/files/reef.png";
            String[] error = new String[1];
            Connector.getInstance().downloadFile(context, url, null, new Connector.FileCallback() {
                public void onStart() {
                }

                public void onComplete(String failure, String fileName) {
                    error[0] = failure;
                }
            });
            // Asserted straight after the call, so onComplete must already have run by the time
            // downloadFile returns.
            assertNotNull(error[0]);
            assertFalse(Connector.getInstance().isCached(context, url, null));
        }
    }
}
