/*
 * Robolectric tests of the search box and the search result screen, both built with the search
 * word in the q extra. In setup the test subscribes itself to the event bus and records every
 * BooleanFlag posted, so a test can count how many searches were announced. The tests check
 * suggestions, the saved search history and its order, and the refusal of empty input. They also
 * check result paging in a grid, routing an item to its detail screen, and the no-match case.
 */
package com.norvonix.partner.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.event.BooleanFlag;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.util.UrlEncoder;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.store;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The search box and the result pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    /**
     * Filled by onFlag and read only as a count.
     */
    private final List<BooleanFlag> flags = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        // Registering lets onFlag receive bus events. JUnit makes a new test instance for each
        // test, so flags always start empty.
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onFlag(BooleanFlag flag) {
        flags.add(flag);
    }

    /**
     * Builds either screen type with the word as the q extra.
     */
    private static <T extends Activity> T start(Class<T> type, String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("q", word);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void searchBoxSuggestsAndOpensResults() {
        SearchActivity box = start(SearchActivity.class, "面膜");
        ListView suggestions = box.findViewById(R.id.list_view);
        // Suggestions come from the backend, so the adapter may be null or empty at first.
        TestSupport.idleUntil(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        String word = (String) suggestions.getAdapter().getItem(0);
        assertTrue(word.contains("面膜"));
        // Tapping the first suggestion opens results with the word URL-encoded in q. It also saves
        // the word as the history, posts one flag and closes the box.
        suggestions.performItemClick(null, 0, 0);
        Intent results = nextStarted();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(UrlEncoder.encode(word), results.getStringExtra("q"));
        assertEquals(word, store().getString("search_history", ""));
        assertEquals(1, flags.size());
        assertTrue(box.isFinishing());

        // the search button: empty input is refused; a word is saved and searched
        SearchActivity again = start(SearchActivity.class, "");
        again.findViewById(R.id.ok).performClick();
        assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        ((EditText) again.findViewById(R.id.edt)).setText("UPF50+");
        again.findViewById(R.id.ok).performClick();
        SearchResultActivity page = Robolectric.buildActivity(SearchResultActivity.class, nextStarted()).setup().get();
        assertEquals("UPF50+", text(page, R.id.search_result_edt));
        TextView count = page.findViewById(R.id.search_result_nums);
        TestSupport.playUntil(() -> count.getText().length() > 0);
        assertEquals("共1条结果", count.getText().toString());
        // History keeps the newest word first, joined by semicolons: the typed word, then the
        // earlier suggestion.
        assertEquals("UPF50+;" + word, store().getString("search_history", ""));
        // Each search posts one flag, so two in all.
        assertEquals(2, flags.size());
    }

    @Test
    public void resultsPageByTwentyUntilTheLastAndItemsRoute() {
        // a blank word matches every item (36 in the stand-in's data)
        SearchResultActivity page = start(SearchResultActivity.class, " ");
        TextView count = page.findViewById(R.id.search_result_nums);
        GridView grid = page.findViewById(R.id.message_list_view);
        TestSupport.playUntil(() -> count.getText().length() > 0);
        assertEquals("共36条结果", count.getText().toString());
        // 20 + 2 is one page of 20 results plus two extra rows.
        assertEquals(20 + 2, grid.getAdapter().getCount());

        // the end of the list reached and the scroll stopped: the next page is appended
        page.onScroll(grid, 14, 8, 22);
        page.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 36 + 2 means the remaining 16 results arrived and the list is complete.
        TestSupport.playUntil(() -> grid.getAdapter().getCount() == 36 + 2);
        // Position 36 is the row right after the last result: the footer saying there are no more.
        View footer = grid.getAdapter().getView(36, null, grid);
        assertEquals("没有更多了", ((TextView) footer.findViewById(R.id.common_load_more_tv)).getText().toString());

        // tapping an item routes its url to the detail screen
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_homecategoryfragment_deal_container).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the item's URL as its data, with num_iid in the query.
        assertTrue(detail.getDataString().startsWith("https://m.deals-portal.example/goods/detail?num_iid="));
    }

    @Test
    public void noMatchHidesTheList() {
        // The word is passed already percent-encoded, as the search box sends q.
        SearchResultActivity page = start(SearchResultActivity.class, "%E6%97%A0%E6%AD%A4%E5%95%86%E5%93%81");
        TextView count = page.findViewById(R.id.search_result_nums);
        TestSupport.playUntil(() -> count.getText().length() > 0);
        assertEquals("共0条结果", count.getText().toString());
        // With zero results, the pull frame that holds the list is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.message_ptr_frame).getVisibility());
        PtrFrameLayout refresh = page.findViewById(R.id.message_ptr_frame);
        TestSupport.playUntil(() -> !refresh.isRefreshing()); // the pull header stops
        assertEquals("无此商品", ((TextView) page.findViewById(R.id.search_result_edt)).getText().toString());
    }
}
