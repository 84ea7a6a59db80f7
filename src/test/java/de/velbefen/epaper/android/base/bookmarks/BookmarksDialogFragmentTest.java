/*
 * Robolectric tests of bookmarks in the reader, run with the PageWebView shadow so page web views
 * can be drawn and pressed. The first test sets a bookmark by a long press and checks the proposed
 * name and the refusal of an empty one. It then follows the bookmark through the server's stored
 * list, the list dialog, the page and pin it opens, its deletion and a re-add from the list's own
 * button. The second signs up an account over HTTP, stores two bookmarks for it, logs in through
 * the settings dialog and opens each. Helpers drive touches and pager scrolls, find dialogs by
 * fragment tag, locate the drawn pin and send requests to the backend's local port.
 */
package de.velbefen.epaper.android.base.bookmarks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;
import de.velbefen.epaper.android.base.util.Cfg;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.menu;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.next;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks (J20-J22) in issue 122501 of the stand-in, whose page 1 is one article ("Linux on old laptops"), shown
 * from (16, 42) to (304, 414) on the phone's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class BookmarksDialogFragmentTest {

    /**
     * Set by a long press in the reader: saved with a name, listed, opened with its pin, synced and deleted; the list's
     * own button sets one on the current page.
     */
    @Test
    public void bookmarkSetOnAPageIsListedOpensItsPageAndIsDeleted() throws Exception {
        // The returned controller's activity is the reader, whose pager holds the issue's pages.
        FragmentActivity reader = (FragmentActivity) AbstractRenderActivityTest.openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        ViewPager pager = reader.findViewById(R.id.pager);
        // The point (160, 200) lies inside the article's area, so the proposed name includes the
        // article title; the same point comes back as the pin later.
        longPress(webView(pager), 160, 200);
        // The dialog must already be shown: the dialog helper casts the tagged fragment and calls
        // getDialog() without a null check.
        Dialog add = dialog(reader, AddBookmarkDialogFragment.TAG);
        EditText name = add.findViewById(R.id.bookmark_name);
        assertEquals("Magazine 12 - January 2025 (with disc), " + reader.getString(R.string.page) + " 1, Linux on old laptops", name.getText().toString());
        // An empty name must be refused with a toast while the dialog stays, which is why the same
        // dialog's OK is pressed again below.
        name.setText("");
        add.findViewById(R.id.ok).performClick();
        // trim() tolerates whitespace around the toast text.
        assertEquals(reader.getString(R.string.err_bookmark_name_cannot_be_empty), ShadowToast.getTextOfLatestToast().trim());
        name.setText("Old laptops");
        add.findViewById(R.id.ok).performClick();
        // Settling lets the save reach the server before its stored list is fetched.
        settle();
        assertEquals(reader.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        // The server's copy is read with the app's own auth token, so the bookmark must have been
        // sent under that account.
        JSONArray stored = storedBookmarks(AppContext.prefs().getAuthToken());
        assertEquals(1, stored.length());
        assertEquals("Old laptops", stored.getJSONObject(0).getString("text"));
        // The tag field holds the issue id, 122501 here.
        assertEquals(122501, stored.getJSONObject(0).getLong("tag"));
        assertEquals(1, stored.getJSONObject(0).getInt("page"));

        // Moving to index 3 leaves the bookmarked page, so finding the pager at index 0 later
        // shows the bookmark moved it.
        turnTo(pager, 3);
        menu(reader, R.id.bookmarks);
        ListView list = dialog(reader, BookmarksDialogFragment.TAG).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Old laptops", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The page label is 1-based: page 1 is pager index 0, as checked after the click.
        assertEquals(reader.getString(R.string.page) + " 1", ((TextView) row.findViewById(R.id.page)).getText().toString());
        shadowOf(list).performItemClick(0);
        settle();
        assertEquals(0, pager.getCurrentItem());
        // The pin's lower left corner must land where the long press was, (160, 200).
        assertEquals(new Point(160, 200), pin(webView(pager)));

        menu(reader, R.id.bookmarks);
        list = dialog(reader, BookmarksDialogFragment.TAG).findViewById(R.id.list);
        // The long-click listener is called directly with a null view; it asks for confirmation in
        // an alert, whose positive button is pressed next.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(reader.getString(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        // This same list object is checked again at the end, so its adapter must update in place
        // after both the delete and the add.
        assertEquals(0, list.getAdapter().getCount());
        // With no bookmarks left, the info view shows the empty-result text.
        assertEquals(reader.getString(R.string.bookmark_zero_results), ((TextView) dialog(reader, BookmarksDialogFragment.TAG).findViewById(R.id.info)).getText().toString());
        assertEquals(0, storedBookmarks(AppContext.prefs().getAuthToken()).length());

        // The list's own add button proposes a bookmark for the current page, which is index 0
        // after the jump.
        dialog(reader, BookmarksDialogFragment.TAG).findViewById(R.id.insert_new).performClick();
        settle();
        add = dialog(reader, AddBookmarkDialogFragment.TAG);
        // Without a long press the proposed name has no article title, only the issue and page.
        assertEquals("Magazine 12 - January 2025 (with disc), " + reader.getString(R.string.page) + " 1", ((TextView) add.findViewById(R.id.bookmark_name)).getText().toString());
        // The proposed name is accepted unchanged.
        add.findViewById(R.id.ok).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Bookmarks the account set on another device arrive with the login; one opens its page in the reader, one of an
     * issue that is not on the device its detail screen.
     */
    @Test
    public void bookmarksOfTheAccountArriveAfterLoginAndOpenTheirPage() throws Exception {
        // The nanoTime suffix gives each run a fresh address, so sign-up does not meet an existing
        // account.
        String email = "reader." + System.nanoTime() + "@example.org";
        // The token from the sign-up reply authorises the bookmark upload that follows; the email
        // is form-encoded with Uri.encode, the password sent as is.
        String token = new JSONObject(request("sign-up?output=json", "username=" + Uri.encode(email) + "&password=secret1")).getString("token");
        // This bookmark marks page 1 of issue 122501 with coordinates and zoom as another device
        // would store them; the reader is expected to place its pin at (160, 200).
        JSONObject bookmark = new JSONObject().put("text", "Laptops").put("tag", 122501).put("page", 1).put("x", 530)
                .put("y", 639.3).put("zoom", 0.3).put("mode", 1).put("hash", "h" + System.nanoTime()).put("deleted", false)
                .put("created_at", 1735000000).put("updated_at", 1735000000);
        // The copy changes text, issue and hash, so the server keeps two distinct bookmarks.
        JSONObject other = new JSONObject(bookmark.toString()).put("text", "Backups").put("tag", 112501).put("hash", "h" + System.nanoTime());
        // Both are stored before the app starts, so they can reach the device only through the
        // login.
        request("bookmarks-store?output=json&token=" + token, "bookmarks=" + Uri.encode(new JSONArray().put(bookmark).put(other).toString()));
        // Only issue 122501 is put on the device, so the two bookmarks take different paths when
        // opened.
        FragmentActivity library = (FragmentActivity) AbstractRenderActivityTest.launchWithIssue(122501, Cfg.DownloadVariant.FULL).get();

        Host.openSettings(library).findViewById(R.id.login).performClick();
        Host.settle();
        Dialog login = dialog(library, "LOGIN");
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.ok).performClick();
        Host.settle();
        // The bookmarks list opens as a child fragment of the settings dialog, not of the
        // activity.
        dialog(library, SettingsDialogFragment.TAG).findViewById(R.id.bookmarks).performClick();
        Host.settle();

        ListView list = null;
        // Hence the search in the settings fragment's child fragment manager; if no
        // BookmarksDialogFragment is found, list stays null and the count check throws.
        for (Fragment f : library.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG).getChildFragmentManager().getFragments()) {
            if (f instanceof BookmarksDialogFragment) {
                list = f.getView().findViewById(R.id.list);
            }
        }
        assertEquals(2, list.getAdapter().getCount());
        // Positions are looked up by title, so the test does not rely on list order.
        shadowOf(list).performItemClick(row(list, "Backups"));
        Host.settle();
        // For the issue not on the device the tap starts the shop detail screen with its remote id
        // and the BOOKMARKS caller.
        Intent detail = shadowOf(library).getNextStartedActivity();
        assertEquals(AppContext.modConfig().getShopDetailActivity().getName(), detail.getComponent().getClassName());
        // -1 is the default, so a missing extra fails the check.
        assertEquals(112501, detail.getLongExtra("domain_document_remote_id", -1));
        assertEquals(ShopDetailActivity.CallType.BOOKMARKS.name(), detail.getStringExtra("extras_caller"));
        shadowOf(list).performItemClick(row(list, "Laptops"));
        Host.settle();
        // For the downloaded issue the tap starts the reader, built from the captured intent by
        // next.
        Activity reader = next(library).get();
        ViewPager pager = reader.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(new Point(160, 200), pin(webView(pager)));
    }

    /** The position of the row titled TITLE. */
    private static int row(ListView list, String title) {
        // getView gets no recycled view, so each row is inflated fresh to read its title; the
        // first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString().equals(title)) {
                return i;
            }
        }
        // An AssertionError fails the test naming the title instead of returning an invalid
        // position.
        throw new AssertionError(title + " not listed");
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Throws NullPointerException if no fragment has the tag and ClassCastException if it is
        // not a DialogFragment.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Holds a finger on VIEW at X, Y until the press counts as long. */
    private static void longPress(WebView view, float x, float y) throws InterruptedException {
        // The view is drawn once into a bitmap of its own size before the touch; createBitmap
        // throws for a zero width or height, so the view must be laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // Both events share down time t; the up event comes 1000 ms later, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by one second passes the long-press timeout while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Turns the pager to INDEX as a swipe does, to the end of its scroll (pages out of reach are dropped). */
    private static void turnTo(ViewPager pager, int index) throws InterruptedException {
        // setCurrentItem may start a smooth scroll; one second of looper time and two
        // computeScroll calls drive it to its end so the pager rests at INDEX.
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        settle();
    }

    /** Where VIEW draws the bookmark_target pin (its lower left corner), or null. */
    private static Point pin(WebView view) {
        // Pins are gathered by a Canvas subclass that intercepts drawBitmap; the pixels themselves
        // are never used.
        final List<Point> pins = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Robolectric's bitmap shadow remembers the resource a bitmap came from, which
                // singles out the pin among other bitmaps.
                if (shadowOf(bitmap).getCreatedFromResId() == R.drawable.bookmark_target) {
                    // The corner is left and top plus the bitmap height: a 30 px tall pin drawn at
                    // (160, 170) gives (160, 200).
                    pins.add(new Point(Math.round(left), Math.round(top) + bitmap.getHeight()));
                }
            }
        });
        // Only the first pin drawn is returned.
        return pins.isEmpty() ? null : pins.get(0);
    }

    private static JSONArray storedBookmarks(String token) throws Exception {
        // A GET with the token; the reply's bookmarks array is the server's list for that account.
        return new JSONObject(request("bookmarks?output=json&token=" + token, null)).getJSONArray("bookmarks");
    }

    /** The stand-in's answer to PATH, posted with the form BODY unless null. */
    private static String request(String path, String body) throws Exception {
        // The backend listens on the loopback address at the port Host.backend() reports.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.backend().getPort() + "/" + path).openConnection();
        // Enabling output turns the request into a POST; with a null body it stays a GET.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written as UTF-8 bytes as given, so encoding form values, such as
                // with Uri.encode, is the caller's job.
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The delimiter \A matches only the start of input, so next() returns the whole body as
        // one token; an empty body throws NoSuchElementException.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
