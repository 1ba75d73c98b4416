/*
 * Opens a PdfRenderer on the file named by the "bookUrl" extra and shows page 0; the previous and
 * next buttons then call showPage with pageIndex minus or plus one. showPage is the only method
 * that changes pageIndex, the page label and the button states, so these always match the page on
 * screen. onDestroy closes the renderer. If the file cannot be opened, a popup shows the error and
 * pdfRenderer stays null.
 */
package com.cyvotix.kkcardsinfo.Books;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.SharedData;

import java.io.File;
import java.io.IOException;

/**
 * Shows the downloaded book one page at a time. The extra "bookUrl" holds the path of the local
 * PDF file that BooksAdapter wrote to the cache.
 */
public class BooksPDFViewerActivity extends AppCompatActivity {

    private ImageView iv_pdf_page;
    private TextView tv_pdf_page;
    private Button btn_pdf_previous;
    private Button btn_pdf_next;
    private PdfRenderer pdfRenderer;
    /**
     * Zero-based index of the page on screen, set by showPage once a page has rendered.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        iv_pdf_page = (ImageView) findViewById(R.id.iv_pdf_page);
        tv_pdf_page = (TextView) findViewById(R.id.tv_pdf_page);
        btn_pdf_previous = (Button) findViewById(R.id.btn_pdf_previous);
        btn_pdf_next = (Button) findViewById(R.id.btn_pdf_next);

        // Each button steps one page from pageIndex; showPage disables the button at either end,
        // so the steps stay within the document.
        btn_pdf_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(pageIndex - 1);
            }
        });
        btn_pdf_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(pageIndex + 1);
            }
        });

        try {
            // The renderer owns the descriptor and closes it with itself.
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(getIntent().getStringExtra("bookUrl")),
                    ParcelFileDescriptor.MODE_READ_ONLY));
            // Showing page 0 also sets the label and the first button states.
            showPage(0);
        } catch (IOException e) {
            // pdfRenderer stays null here, which is why onDestroy checks it.
            SharedData.getSingletonInstance(this).displayPopupMessage("Error", e.getLocalizedMessage());
        }
    }

    /**
     * Renders page index at the screen's width on white and enables the buttons that lead to
     * another page.
     */
    private void showPage(int index) {
        // PdfRenderer allows only one open page at a time, so this page is closed below before the
        // next call opens another.
        PdfRenderer.Page page = pdfRenderer.openPage(index);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height keeps the page's aspect ratio at the screen width, using integer division: a
        // 612x792 page on a 1080-pixel screen gives 1080*792/612 = 1397 pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent and render draws only the page content, so this fill gives
        // the page its white background.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();

        iv_pdf_page.setImageBitmap(bitmap);
        pageIndex = index;
        // The label is one-based: index 0 of a 12-page file is shown as page 1 of 12.
        tv_pdf_page.setText(getString(R.string.pdf_page, index + 1, pdfRenderer.getPageCount()));
        btn_pdf_previous.setEnabled(index > 0);
        // Next is enabled only while another page follows, so on a one-page file both buttons are
        // disabled.
        btn_pdf_next.setEnabled(index + 1 < pdfRenderer.getPageCount());
    }

    @Override
    protected void onDestroy() {
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        super.onDestroy();
    }

}
