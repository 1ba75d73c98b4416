/*
 * Shows a single news item in full and lets the user share it. newInstance stores the NewsInfo as
 * a Serializable in the arguments bundle. onCreateView reads it back, fills the title, date and
 * long-content views, loads news_img with Picasso and wires the share button. The share button
 * opens a list dialog whose choice goes through shareOptionIds: 1 shares a link through
 * MainActivity's shareDialog, and 2 sends the title and long content through an ACTION_SEND
 * chooser. The options menu is trimmed as in the list fragment, so the host must be MainActivity.
 */
package com.cyvotix.kkcardsinfo.Tab04_NewsData;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.cyvotix.kkcardsinfo.MainActivity;
import com.cyvotix.kkcardsinfo.R;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextView;
import com.cyvotix.kkcardsinfo.Utils.CustomViews.MyCustomTextViewBold;
import com.cyvotix.kkcardsinfo.Utils.objects.NewsInfo;
import com.squareup.picasso.Picasso;

public class Tab04Fragment_02NewsDetail extends Fragment {

    // Key for the NewsInfo in the fragment arguments
    private static final String DESCRIBABLE_KEY = "newsInfoItem";
    /**
     * Filled in onCreateView and read later by the share callbacks, so a share uses the item on
     * screen.
     */
    private NewsInfo newsInfo;

    // use this to create instances of this fragment
    public static Tab04Fragment_02NewsDetail newInstance(NewsInfo item) {
        // The item travels in the arguments bundle rather than a constructor, so the framework can
        // restore it when it recreates the fragment.
        Tab04Fragment_02NewsDetail fragment = new Tab04Fragment_02NewsDetail();
        Bundle args = new Bundle();
        //add the data here
        args.putSerializable(DESCRIBABLE_KEY, item);
        fragment.setArguments(args);
        return fragment;
    }

    //region OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment contributes to the options menu
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the same actions and search as the list screen; the cast requires a MainActivity
        // host.
        super.onCreateOptionsMenu(menu, inflater);
        // hide all actions
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_card).setVisible(false);
        menu.findItem(R.id.action_report).setVisible(false);
        ((MainActivity) getActivity()).showSearch(false);
    }
    //endregion

    //use the onCreateView to get the data from setArguments()
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate our Layout File
        View viewInflatedLayout = inflater.inflate(R.layout.tab04_fragment_02news_image, container, false);

        //we setup all of the Views
        MyCustomTextViewBold headline = (MyCustomTextViewBold)viewInflatedLayout.findViewById(R.id.textViewTitle);
        MyCustomTextView date = (MyCustomTextView)viewInflatedLayout.findViewById(R.id.textViewDate);
        MyCustomTextView info = (MyCustomTextView)viewInflatedLayout.findViewById(R.id.textViewInfo);

        ImageView image = (ImageView)viewInflatedLayout.findViewById(R.id.imageView);

        //store the newsInfo from the fragment arguments so we can use this later.
        newsInfo = (NewsInfo) getArguments().getSerializable(DESCRIBABLE_KEY);
        //Fill our views with data...
        headline.setText(newsInfo.news_title);
        date.setText(newsInfo.news_date);
        info.setText(newsInfo.news_content_long);
        // The next line replaces this one; LinkMovementMethod extends ScrollingMovementMethod, so
        // the text still scrolls while links become clickable.
        info.setMovementMethod(new ScrollingMovementMethod());
        info.setMovementMethod(LinkMovementMethod.getInstance());
        // Picasso needs a Context, so the image is loaded only while an activity is attached.
        if(getActivity() != null) {
            Picasso.with(getActivity())
                    .load(newsInfo.news_img)
                    .into(image);
        }
        ImageButton share = (ImageButton)viewInflatedLayout.findViewById(R.id.imageButton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // options and shareOptionIds are parallel arrays: tapping "E-Mail" gives which =
                // 1, which maps to id 2.
                String options[] = {"Facebook", "E-Mail"};
                final int shareOptionIds[] = {1, 2};
                new MaterialDialog.Builder(getActivity())
                        .title(getActivity().getString(R.string.options))
                        .items(options)
                        .itemsIds(shareOptionIds)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                int shareOptionId = shareOptionIds[which];
                                if (shareOptionId == 1) {
                                    Log.e("KKAPP", "Share Facebook Pressed");
                                    //share using dialog
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                                .setContentTitle(newsInfo.news_title)
                                                .setContentDescription(
                                                        newsInfo.news_content)
                                                .setContentUrl(Uri.parse("http://www.app-host.example/index.php/api/news_share/" + newsInfo.news_id))
                                                .build();

                                        ((MainActivity)getActivity()).shareDialog.show(linkContent);
                                    }
                                } //end if
                                // The ids are distinct, so only one of the two branches runs for a
                                // given choice.
                                if (shareOptionId == 2) {
                                    Log.e("KKAPP", "Share E-Mail Pressed");
                                    // With type text/plain the chooser lists any app that handles
                                    // ACTION_SEND, not just mail apps.
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, newsInfo.news_title);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, newsInfo.news_content_long);
                                    startActivity(Intent.createChooser(sendIntent, "Send Email"));
                                } //end if

                            }
                        })
                        .show();
            }
        });


        return viewInflatedLayout;
    }


}
