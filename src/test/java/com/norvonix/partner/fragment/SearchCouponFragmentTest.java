/*
 * Exercises the coupon search tab: setUp starts BackendServer and shows a new SearchCouponFragment
 * before each test, keeping its root in view. Searches are checked through the started
 * SearchResultActivity intent, whose q extra is decoded with UrlEncoder, and history through the
 * search_history store key, a semicolon-joined list with the newest word first. The tests cover
 * the totals line, hot words, typed suggestions, removal of spaces, blank input, history chips, a
 * redraw on a BooleanFlag event and clearing.
 */
package com.norvonix.partner.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.SearchResultActivity;
import com.norvonix.partner.event.BooleanFlag;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.util.UrlEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.show;
import static com.norvonix.partner.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coupon tab: totals, hot words, category tiles, suggestions and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchCouponFragmentTest {

    private View view;

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        view = show(new SearchCouponFragment());
    }

    /**
     * Fails unless the next started activity is the result screen, and returns the decoded query;
     * call it once for each search made.
     */
    private static String searched() {
        Intent intent = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return UrlEncoder.decode(intent.getStringExtra("q"));
    }

    private ViewGroup group(int id) {
        return view.findViewById(id);
    }

    @Test
    public void hotWordsSuggestionsAndSearchesOpenResultsAndFillHistory() {
        TextView total = view.findViewById(R.id.coupon_num);
        // Waits for the totals text, which comes with the backend data; the eight hot words and
        // six category tiles are counted after that.
        TestSupport.idleUntil(() -> total.getText().length() > 0);
        assertTrue(total.getText().toString().startsWith("今日共有"));
        assertEquals(8, group(R.id.coupon_hot_container).getChildCount());
        assertEquals(6, group(R.id.coupon_category_container).getChildCount());

        // A hot word searches for its own text.
        group(R.id.coupon_hot_container).getChildAt(0).performClick();
        assertEquals("连衣裙", searched());

        EditText input = view.findViewById(R.id.coupon_gosearch);
        ListView suggestions = view.findViewById(R.id.list_view);
        // Typing shows the suggestion list once the backend answers, and its first entry must
        // contain the typed word.
        input.setText("耳机");
        TestSupport.idleUntil(() -> suggestions.getVisibility() == View.VISIBLE);
        String word = (String) suggestions.getAdapter().getItem(0);
        assertTrue(word.contains("耳机"));
        // Choosing a suggestion searches it and hides the list again.
        suggestions.performItemClick(null, 0, 0);
        assertEquals(word, searched());
        assertEquals(View.GONE, suggestions.getVisibility());

        // Every space, inner ones too, is removed before searching, as the expected query shows.
        input.setText(" 零 食 ");
        view.findViewById(R.id.oksearch).performClick();
        assertEquals("零食", searched());
        // After three searches the history is the typed word, then the suggestion, then the hot
        // word, newest first and joined by semicolons.
        assertEquals("零食;" + word + ";连衣裙", store().getString("search_history", ""));

        // the chips show the history, latest first; a chip searches again and comes to the front
        ViewGroup chips = group(R.id.coupon_his_container);
        assertEquals(3, chips.getChildCount());
        // Index 2 is the oldest chip, the hot word; searching it again puts it in the first chip.
        chips.getChildAt(2).performClick();
        assertEquals("连衣裙", searched());
        assertEquals("连衣裙", ((TextView) chips.getChildAt(0)).getText().toString());

        // a category tile routes its link
        group(R.id.coupon_category_container).getChildAt(0).performClick();
        Intent routed = nextStarted();
        // A category tile starts its link as intent data, here the category coupons page with a
        // channel parameter.
        assertTrue(routed.getDataString().startsWith("https://m.deals-portal.example/op/category/coupons?channel="));
    }

    @Test
    public void blankSearchIsRefusedAndClearEmptiesHistory() {
        EditText input = view.findViewById(R.id.coupon_gosearch);
        input.setText("  ");
        view.findViewById(R.id.oksearch).performClick();
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // another screen's search posts BooleanFlag: the chips are redrawn from the store
        store().putStringNow("search_history", "咖啡;面膜");
        BusProvider.getBus().post(new BooleanFlag(true));
        assertEquals(2, group(R.id.coupon_his_container).getChildCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.search_his_title).getVisibility());

        // Clear empties the stored history and hides both the title and the chip container.
        view.findViewById(R.id.search_his_clear).performClick();
        assertEquals("", store().getString("search_history", ""));
        assertEquals(View.GONE, view.findViewById(R.id.search_his_title).getVisibility());
        assertEquals(View.GONE, group(R.id.coupon_his_container).getVisibility());
    }
}
