package com.cyvotix.kkcardsinfo.Utils.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.cyvotix.kkcardsinfo.Books.BooksPDFViewerActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.SharedData;
import com.cyvotix.kkcardsinfo.Utils.objects.BookInfo;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.CardViewHolder> {
    /**
     * Stored by reference, with no copy; adapter position i is books.get(i), and the count follows
     * this list's size.
     */
    List<BookInfo> books;
    Context mContext;
    /**
     * Progress dialog of the most recent download; each downloadFile call replaces it, and the
     * response callbacks hide whichever dialog the field holds when they run.
     */
    MaterialDialog dialog;

    public BooksAdapter(List<BookInfo> books, Context context)
    {
        this.books = books;
        mContext = context;
    }


    /**
     * Returns the record at an adapter position; outside 0..getItemCount()-1 the list throws
     * IndexOutOfBoundsException.
     */
    public BookInfo getObjectAtPosition(int position)
    {
        return books.get(position);
    }



    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still lets the XML's layout params apply.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_book, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {


        cardViewHolder.tv_book_title.setText(books.get(i).book_title);
        cardViewHolder.tv_book_description.setText(books.get(i).book_description);

        if (mContext != null)
        {
            Picasso.with(mContext).load(books.get(i).book_image).into(cardViewHolder.iv_book_image);
        }


        // Copied into final locals so the anonymous listeners capture this item's values instead
        // of reading the list later, when position i may hold another book.
        final String bookLink = books.get(i).book_link;
        final String bookUrl = books.get(i).book_url;
        final int bookid = books.get(i).book_id;

        cardViewHolder.btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    Log.e("KKAPP",bookUrl);
                    // Exceptions thrown while starting the request are caught here; errors from
                    // the request itself arrive later, asynchronously, in onFailure.
                    downloadFile(bookid, bookUrl, "book.pdf");
                }
                catch (Exception ex)
                {
                    SharedData.getSingletonInstance(mContext).displayPopupMessage("Error", ex.getLocalizedMessage());
                }
            }
        });

        cardViewHolder.btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if (bookLink.startsWith("http://") || bookLink.startsWith("https://")) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookLink));
                        // If no installed app handles the URI, startActivity throws
                        // ActivityNotFoundException, which the catch below shows as a popup.
                        mContext.startActivity(myIntent);
                    }
                    else
                    {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+bookLink));
                        mContext.startActivity(myIntent);
                    }
                }
                catch (Exception ex)
                {
                    SharedData.getSingletonInstance(mContext).displayPopupMessage("Error", ex.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Caches the views of one inflated cardview_book, so binding does not repeat the findViewById
     * lookups.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        MyCustomTextViewBold tv_book_title;
        MyCustomTextView tv_book_description;
        ImageView iv_book_image;
        Button btnRead;
        Button btnBuy;



        CardViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.cv);
            tv_book_title = (MyCustomTextViewBold)itemView.findViewById(R.id.tv_book_title);
            tv_book_description = (MyCustomTextView)itemView.findViewById(R.id.tv_book_description);
            iv_book_image = (ImageView)itemView.findViewById(R.id.iv_book_image);
            btnRead = (Button)itemView.findViewById(R.id.btnRead);
            btnBuy = (Button)itemView.findViewById(R.id.btnBuy);

        }
    }


    /**
     * Starts an asynchronous GET and returns at once; the handler callbacks below carry out the
     * rest of the flow on completion.
     */
    private void downloadFile(final int bookid, final String bookUrl, String fileName) {

        if (mContext != null)
        {
            dialog = new MaterialDialog.Builder(mContext)
                    .title(R.string.loading)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .show();
            dialog.show();
        }

        File cacheDirectory = mContext.getCacheDir();
        // Every download writes to the same cache file, so the viewer gets the most recently
        // fetched book.
        final File tmpFile = new File(cacheDirectory.getPath() + "/" + "book.pdf");

        AsyncHttpClient client = new AsyncHttpClient();
        // A response whose Content-Type header does not match this list is delivered to onFailure
        // instead of onSuccess.
        String[] allowedTypes = new String[] { "application/pdf" };
        client.get(bookUrl, new BinaryHttpResponseHandler( allowedTypes ) {

            @Override
            public void onFailure(int statusCode,Header[] headers, byte[] binaryData,Throwable e){
                Log.e("KKAPP", "onFailure: "+e.getLocalizedMessage());
                if (mContext != null)
                {
                    SharedData.getSingletonInstance(mContext).displayPopupMessage("Failed", e.getLocalizedMessage());
                }

            }

            @Override
            public void onSuccess(int statusCode,Header[] headers, byte[] binaryData){
                Log.e("KKAPP", "onSuccess");

                    try {
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        try {
                            fos.write(binaryData);
                        } finally {
                            fos.close();
                        }
                        Log.e("KKAPP", tmpFile.getAbsoluteFile().toString());
                        // Reached only after the file is written, so an IOException skips both the
                        // view record and the viewer launch.
                        SharedData.getSingletonInstance(mContext).ebook_viewed(bookid);
                        Intent intent = new Intent(mContext, BooksPDFViewerActivity.class);
                        // The bookUrl extra carries the local file path, not the remote URL.
                        intent.putExtra("bookUrl", tmpFile.getAbsoluteFile().toString());
                        mContext.startActivity(intent);

                    } catch (IOException e) {
                        if (mContext != null) {
                            SharedData.getSingletonInstance(mContext).displayPopupMessage("Error", e.getLocalizedMessage());
                        }

                    } finally {
                        // The isShowing check lets this hide and the one in onFinish run in either
                        // order without hiding twice.
                        if (dialog.isShowing()) {
                            dialog.hide();
                        }
                    }


                }

                @Override
                public void onFinish() {
                    Log.e("KKAPP", "onFinish");
                    if (dialog.isShowing()) {
                        dialog.hide();
                    }


                    super.onFinish();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }
            });
    }
}
