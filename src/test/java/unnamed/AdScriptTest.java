/*
 * Checks under Robolectric that the version check copies the bundled ORMMA, bridge and MRAID
 * scripts into the content provider, that AssetDownloadTask adds a newer MRAID row fetched from
 * LocalServer, and that BaseBannerWrapper builds a page for each banner type with the stored
 * scripts inlined. Stored rows are read back through last(), so whatever row comes last counts as
 * the current script.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mad.controller.version.VersionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled scripts in the provider, their updates, and the banner pages they go into. */
@RunWith(RobolectricTestRunner.class)
public class AdScriptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** {version, blob} of the table's last row. */
    private String[] last(Uri table) {
        // No sort order is passed, so the provider's default ordering decides which row moveToLast
        // reaches; an empty table gives null, and a caller indexing it then throws
        // NullPointerException.
        try (Cursor c = resolver.query(table, new String[] {"version", "blob"}, null, null, null)) {
            return c.moveToLast() ? new String[] {c.getString(0), c.getString(1)} : null;
        }
    }

    @Test
    public void bundledScriptsGoToTheProviderAndUpdate() throws Exception {
        // today's check with the version server counts as done, so no request leaves the test
        app.getSharedPreferences("mad_sync", 0).edit().putLong("last_update", System.currentTimeMillis()).commit();

        new VersionController(app).checkForUpdates();
        // checkForUpdates works in the background, so this waits up to 100 × 50 ms = 5 s for
        // local_version to leave 0 before reading the tables.
        for (int i = 0; i < 100 && app.getSharedPreferences("mad_sync", 0).getInt("local_version", 0) == 0; i++) {
            Thread.sleep(50);
        }
        // Only the version and the opening assignment of each script body are checked, not the
        // whole text.
        assertEquals("1.7", last(MadContract.OrmmaTable.contentUri)[0]);
        assertTrue(last(MadContract.OrmmaTable.contentUri)[1].contains("window.ormma ="));
        assertTrue(last(MadContract.OrmmaBridgeTable.contentUri)[1].contains("window.ormmaview ="));
        assertEquals("1.6", last(MadContract.MraidTable.contentUri)[0]);
        assertTrue(last(MadContract.MraidTable.contentUri)[1].contains("window.mraid ="));

        LocalServer server = new LocalServer();
        server.answer("/mraid.js", 200, null, "window.mraid = {version: 2};");
        // get(10, SECONDS) blocks until the task ends, so the new row exists before the asserts; a
        // slower task fails the test with TimeoutException.
        new AssetDownloadTask(app, MadContract.MraidTable.contentUri).execute(server.url("/mraid.js"), "1.8").get(10, SECONDS);
        server.stop();
        assertEquals("1.8", last(MadContract.MraidTable.contentUri)[0]);
        // The expected blob ends in a newline that the served body lacks.
        assertEquals("window.mraid = {version: 2};\n", last(MadContract.MraidTable.contentUri)[1]);
    }

    /**
     * Each marker must directly close a script element, which shows the blobs inserted by
     * buildsBannerPages were inlined into the page.
     */
    private String page(String type, String source) throws Throwable {
        BannerContent content = BannerContent.create(type);
        content.setUrl(source);
        String html = new BaseBannerWrapper(content, app).buildHtml();
        for (String script : new String[] {"ORMMA_JS", "BRIDGE_JS", "MRAID_JS"}) {
            assertTrue(type + " page lacks " + script, html.contains(script + "</script>"));
        }
        return html;
    }

    @Test
    public void buildsBannerPages() throws Throwable {
        // Marker strings are stored as blobs so page() can locate where each script lands.
        String[][] rows = {{"ORMMA_JS"}, {"BRIDGE_JS"}, {"MRAID_JS"}};
        Uri[] tables = {MadContract.OrmmaTable.contentUri, MadContract.OrmmaBridgeTable.contentUri, MadContract.MraidTable.contentUri};
        for (int i = 0; i < tables.length; i++) {
            ContentValues values = new ContentValues();
            values.put("version", "1");
            values.put("blob", rows[i][0]);
            resolver.insert(tables[i], values);
        }

        // The div type wraps the source in a centred div after a head that opens with a style
        // element.
        String div = page("div", "<b>ad</b>");
        assertTrue(div.startsWith("<html><head><style>"));
        assertTrue(div.endsWith("<div align=\"center\"><b>ad</b></div></body></html>"));

        String html = page("html", "<html><head></head><body>ad</body></html>");
        // An html source keeps its own markup, with event_reporter.js inserted just before its
        // head closes.
        assertTrue(html.contains("<script src=\"event_reporter.js\" type=\"text/javascript\"></script></head><body>ad</body>"));

        assertTrue(page("script", "show();").contains("<script type=\"text/javascript\">show();</script>"));

        LocalServer server = new LocalServer();
        server.answer("/ad", 200, null, "<i>remote</i>");
        // The url type fetches the source from the server; as with the download above, the fetched
        // body gains a trailing newline.
        String url = page("url", server.url("/ad"));
        server.stop();
        assertTrue(url.endsWith("<div align=\"center\"><i>remote</i>\n</div></body></html>"));
    }
}
