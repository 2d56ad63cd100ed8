package com.norvonix.partner.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvonix.partner.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void latestSearchComesFirstAndEachWordOnce() {
        Context context = RuntimeEnvironment.getApplication();
        SearchHistory.saveSearchHistory(context, "shoes");
        SearchHistory.saveSearchHistory(context, "tea");
        SearchHistory.saveSearchHistory(context, "shoes");
        assertEquals("shoes;tea", PreferenceStore.getSingleInstance(context).getString("search_history", ""));
    }
}
