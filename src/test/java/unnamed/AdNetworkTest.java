/*
 * Robolectric tests for banner loading and click redirects against LocalServer. Its paths get
 * canned status codes, redirects, bodies and cookies, and it records request headers and posted
 * requests. Loaders post results to a main-looper Handler that copies each Message into a list,
 * and load waits for the task, idles the looper and takes the oldest message. Each test starts
 * with a new server and stops it afterwards.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;

import com.mad.view.OrmmaView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Banner loading and ad clicks against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies the message because the looper recycles the original
            // after handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Message load(BannerLoader loader, String url) throws Exception {
        // Waits at most 10 seconds for the loader task, then idles the main looper so that its
        // posted result reaches handler.
        loader.execute(url).get(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // If no message arrived, remove(0) throws and the test fails.
        return messages.remove(0);
    }

    /** The cookies stored for url, sorted. */
    private static List<String> cookies(String url) {
        // CookieManager returns one "; "-joined string, and sorting makes the comparison
        // independent of cookie order.
        String[] stored = CookieManager.getInstance().getCookie(url).split("; ");
        Arrays.sort(stored);
        return Arrays.asList(stored);
    }

    @Test
    public void loadsBanners() throws Exception {
        // Two banners: one html source and one with only src and no duration field.
        server.answer("/banner", 200, null, "{\"spaceid\":7,\"refresh_time\":30,\"banners\":"
                + "[{\"source_type\":\"html\",\"src\":\"<html><head></head></html>\"},{\"src\":\"<b>ad</b>\"}]}");
        server.answer("/empty", 200, null, "");
        server.answer("/nocontent", 204, null, "");
        server.cookies.add("a=1");
        server.cookies.add("b=2");

        Message loaded = load(new BannerLoader(handler, app), server.url("/banner"));
        // The codes seen here are 1000 for a parsed group, 1001 for an empty body and 1002 for a
        // 204 answer.
        assertEquals(1000, loaded.what);
        assertEquals(Arrays.asList("a=1", "b=2"), cookies(server.url("/banner")));
        // The request carried Accept-Language ru-RU.
        assertEquals("ru-RU", server.lastHeaders.getFirst("Accept-Language"));
        ContentGroup group = (ContentGroup) loaded.getData().getSerializable("data");
        // refresh_time 30 reads back as 30000, so seconds become milliseconds.
        assertEquals(30000, group.getRefreshTime());
        assertTrue(group.getContents().get(0) instanceof HtmlContent);
        // The banner without a duration reads back as 15000.
        assertEquals(15000, (long) group.getContents().get(1).getDuration());
        assertEquals("<b>ad</b>", group.getContents().get(1).getUrl());

        assertEquals(1001, load(new BannerLoader(handler, app), server.url("/empty")).what);
        assertEquals(1002, load(new BannerLoader(handler, app), server.url("/nocontent")).what);

        // The fallback loader gives a single UrlContent whose url is the requested address,
        // whatever the body holds.
        Message fallback = load(new FallbackBannerLoader(handler, app), server.url("/banner"));
        assertEquals(1000, fallback.what);
        BannerContent only = ((ContentGroup) fallback.getData().getSerializable("data")).getContents().get(0);
        assertTrue(only instanceof UrlContent);
        assertEquals(server.url("/banner"), only.getUrl());
    }

    @Test
    public void clickFollowsRedirectToTheView() throws Exception {
        server.answer("/click", 302, server.url("/landing"), "");
        server.answer("/landing", 200, null, "<html>landing</html>");
        server.answer("/loop", 302, server.url("/loop"), "");
        server.cookies.add("a=1");
        server.cookies.add("b=2");
        OrmmaView view = new OrmmaView(app, "space-1", null);

        // processUrl follows the 302 to /landing, stores the server's cookies and starts an
        // ACTION_VIEW intent for the final url.
        new RedirectHandler(view, server.url("/click")).processUrl();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url("/landing"), opened.getDataString());
        assertEquals(Arrays.asList("a=1", "b=2"), cookies(server.url("/landing")));

        // An encoded query is opened exactly as given, neither decoded nor re-encoded.
        new RedirectHandler(view, server.url("/landing?q=a+b%2Fc")).processUrl();
        assertEquals(server.url("/landing?q=a+b%2Fc"), shadowOf(app).getNextStartedActivity().getDataString());

        // a redirect cycle opens nothing
        new RedirectHandler(view, server.url("/loop")).processUrl();
        // /loop redirects to itself, and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unsupportedSchemeIsReported() throws Throwable {
        server.answer("/click", 302, "foo://elsewhere", "");
        server.answer("/report", 200, null, "");
        OrmmaView view = new OrmmaView(app, "space-1", null);
        view.adConfig = BannerContent.create("div");
        view.adConfig.setBugReportUrl(server.url("/report"));

        new RedirectHandler(view, server.url("/click")).processUrl();

        // A redirect to the foo scheme is not opened. A request goes to the bug-report url with
        // the message and the Redirect category form-encoded in its query.
        assertEquals("/report?message=Not+supported+redirect+url+%3D+foo%3A%2F%2Felsewhere&category=Redirect",
                server.posts.poll(10, SECONDS));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
