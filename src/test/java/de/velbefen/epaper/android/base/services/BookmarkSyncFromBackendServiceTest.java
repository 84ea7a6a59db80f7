/*
 * Checks that the backend bookmark sync does not wipe stored bookmarks when the answer holds no
 * list. All of the app's HTTP traffic is routed through proxy properties to a local HttpServer
 * that answers every request with an empty JSON object. One bookmark is stored, the sync is
 * started, and the bookmark must still be the only one afterwards. The previous proxy properties
 * are saved first and restored in finally, so later tests in the same JVM are not sent to the
 * stopped server.
 */
package de.velbefen.epaper.android.base.services;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static org.junit.Assert.assertEquals;

/** The bookmark sync from the backend (J22) replaces the stored bookmarks only with a list it has read. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncFromBackendServiceTest {

    @Test
    public void answerWithoutABookmarkListKeepsTheStoredBookmarks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body bytes: "{}" is 2 bytes in UTF-8.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // every request of the app, the backend's too, gets that answer through the proxy settings
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The JDK's default nonProxyHosts excludes localhost and 127.*, so it is emptied to route
        // these addresses through the proxy as well.
        System.setProperty("http.nonProxyHosts", "");
        try {
            // The sync runs with saved auth, user id and token.
            AppContext.prefs().saveAuth("17", "t1");
            Bookmark bookmark = new Bookmark();
            bookmark.setHash("h1");
            bookmark.setTitle("Old laptops");
            AppContext.bookmarkDao().insert(bookmark);

            IntentUtil.startBookmarksSyncFromBackend(RuntimeEnvironment.getApplication());
            // Settling inside try lets the sync finish while the server is still running.
            Host.settle();
        } finally {
            server.stop(0);
            System.clearProperty("http.nonProxyHosts");
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
        }

        // Exactly the one bookmark inserted above must remain, with its title unchanged.
        assertEquals(1, AppContext.bookmarkDao().findAll().size());
        assertEquals("Old laptops", AppContext.bookmarkDao().findAll().get(0).getTitle());
    }

    private static void restore(String property, String value) {
        // Null means the property was unset before, so it is cleared rather than set.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }
}
