/*
 * Checks that each of the four section buttons starts its matching activity, and that this
 * activity, built from that very intent, opens without finishing. checkActivities(true) makes
 * Robolectric fail on an intent that resolves to no declared activity, so a missing manifest entry
 * also fails the test. Buttons and screens are paired by index, so the two arrays must stay in the
 * same order.
 */
package com.cyvotix.kkcardsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyvotix.kkcardsinfo.Books.BooksActivity;
import com.cyvotix.kkcardsinfo.Calculator.CalculatorActivity;
import com.cyvotix.kkcardsinfo.Videos.VideosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectSectionActivityTest extends AppTestBase {

    @Test
    public void eachEntryOpensItsScreen() {
        shadowOf(app).checkActivities(true);
        Activity sections = Robolectric.buildActivity(SelectSectionActivity.class).setup().get();
        int[] buttons = {R.id.btn_section_cards, R.id.btn_section_videos, R.id.btn_section_books, R.id.btn_section_calculator};
        Class<?>[] screens = {MainActivity.class, VideosActivity.class, BooksActivity.class, CalculatorActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            sections.findViewById(buttons[i]).performClick();
            Intent intent = startedBy(sections);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            assertFalse(screen.isFinishing());
        }
    }
}
