/*
 * Tests BooksActivity against the server's replies. Each test first opens the screen and waits for
 * its three books. The tests cover reading a PDF into the cache and opening the viewer, refusing a
 * non-PDF, buy links with and without a scheme, and the advert popup.
 */
package com.cyvotix.kkcardsinfo.Books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvotix.kkcardsinfo.AppTestBase;
import com.cyvotix.kkcardsinfo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class BooksActivityTest extends AppTestBase {
    private BooksActivity activity;
    private RecyclerView list;

    private void openBooks() throws Exception {
        activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.rv_set);
        // Row 2 must also be bound, because book() reads the view holder, which is null for a row
        // not yet laid out.
        waitFor("the books", () -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
    }

    private View book(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * performClick runs the listener at once, so a buy link's intent can be checked right after.
     */
    private void click(int position, int button) {
        book(position).findViewById(button).performClick();
    }

    @Test
    public void listsBooksAndReadOpensViewerOnCachedPdf() throws Exception {
        openBooks();
        assertFalse(requests("fetch_books").isEmpty());
        assertEquals("Moon Festival Lore", ((TextView) book(2).findViewById(R.id.tv_book_title)).getText().toString());
        click(0, R.id.btnRead);
        // Both the started viewer and the ebook_view request are awaited before anything is
        // checked.
        waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null && !requests("ebook_view").isEmpty());
        Intent viewer = startedBy(activity);
        assertEquals(BooksPDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        File pdf = new File(viewer.getStringExtra("bookUrl"));
        // The downloaded file must sit directly in the activity's cache directory.
        assertEquals(activity.getCacheDir(), pdf.getParentFile());
        // The file must begin with the PDF signature %PDF, read as ASCII bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF"));
        assertEquals("1", requests("ebook_view").get(0).get("ebook_id"));
    }

    @Test
    public void readRefusesAnythingButPdf() throws Exception {
        openBooks();
        // Reading book 1 must show a Failed popup, start nothing and send no ebook_view request.
        click(1, R.id.btnRead);
        waitFor("the failure popup", () -> shownDialog("Failed") != null);
        assertNull(startedBy(activity));
        assertTrue(requests("ebook_view").isEmpty());
    }

    @Test
    public void buyViewsLinkAddingSchemeWhenMissing() throws Exception {
        openBooks();
        click(0, R.id.btnBuy);
        Intent view = startedBy(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.books-host.example/shop/1", view.getDataString());
        // startedBy takes the intent off the queue, so this call sees only book 1's intent. That
        // link already has https, which is kept.
        click(1, R.id.btnBuy);
        assertEquals("https://www.books-host.example/shop/2", startedBy(activity).getDataString());
    }

    @Test
    public void advertPopupOpensItsLink() throws Exception {
        openBooks();
        // Waits until the newest dialog is a MaterialDialog with a custom view.
        waitFor("the advert", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() != null);
        MaterialDialog ad = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The advert is requested for the EBOOKS section.
        assertEquals("EBOOKS", requests("fetch_ad").get(0).get("section"));
        assertNotNull(ad.getCustomView().findViewById(R.id.iv_ad));
        // The positive button must open the advert's link as an ACTION_VIEW intent.
        ad.getActionButton(DialogAction.POSITIVE).performClick();
        Intent open = startedBy(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.books-host.example/shop", open.getDataString());
    }
}
