/*
 * Links each section button in the layout to startActivity for one screen class. This activity
 * does not finish itself, so it stays beneath the section it starts.
 */
package com.cyvotix.kkcardsinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyvotix.kkcardsinfo.Books.BooksActivity;
import com.cyvotix.kkcardsinfo.Calculator.CalculatorActivity;
import com.cyvotix.kkcardsinfo.Videos.VideosActivity;

/**
 * The section screen opened after the sync: the cards app, videos, e-books and the score counter.
 */
public class SelectSectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_section);

        // Each ID must exist in activity_select_section; otherwise findViewById returns null and
        // setting the listener fails.
        openOnClick(R.id.btn_section_cards, MainActivity.class);
        openOnClick(R.id.btn_section_videos, VideosActivity.class);
        openOnClick(R.id.btn_section_books, BooksActivity.class);
        openOnClick(R.id.btn_section_calculator, CalculatorActivity.class);
    }

    /**
     * screen is final so the anonymous listener can capture it; each click builds a new explicit
     * Intent for that class.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectSectionActivity.this, screen));
            }
        });
    }
}
