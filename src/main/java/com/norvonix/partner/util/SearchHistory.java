package com.norvonix.partner.util;

import android.content.Context;
import android.text.TextUtils;

import com.norvonix.partner.activity.SearchResultActivity;
import com.norvonix.partner.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search history is kept in the preference "search_history" as the searched words joined by
 * ";", the latest first, each word once.
 */
public class SearchHistory {

    public static void saveSearchHistory(Context context, String keyword) {
        PreferenceStore store = PreferenceStore.getSingleInstance(context.getApplicationContext());
        String saved = store.getString("search_history", "");
        List<String> words = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            words.addAll(Arrays.asList(saved.split(";")));
        }
        words.remove(keyword);
        words.add(0, keyword);
        store.putStringNow("search_history", TextUtils.join(";", words));
    }

    public static void openSearchResult(Context context, String keyword) {
        SearchResultActivity.start(context, keyword);
    }

}
