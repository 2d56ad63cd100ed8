/*
 * Adapter for a list of suggested words, each shown in a TextView with the first occurrence of the
 * query text coloured red. update replaces the list and the query together and refreshes the list.
 */
package com.norvonix.partner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvonix.partner.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggested search words, one line each, with the typed text marked in each word.
 */
public class WordSuggestAdapter extends BaseAdapter {

    private final Context context;
    private List<String> words = new ArrayList<>();
    private String query;

    public WordSuggestAdapter(Context context, List<String> words, String query) {
        this.context = context;
        update(words, query);
    }

    public List<String> getWords() {
        // Returns the adapter's own list object, not a copy.
        return words;
    }

    public void update(List<String> words, String query) {
        // Copied, so the caller's list can change without affecting the rows.
        this.words = new ArrayList<>(words);
        this.query = query;
        notifyDataSetChanged();
    }

    public void clear() {
        words.clear();
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(context);
            // Padding and colour are set only on new views; recycled views already carry them.
            int padding = DisplayUtils.dpToPx(context, 12);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(Color.parseColor("#333333"));
        }
        String word = words.get(position);
        SpannableString text = new SpannableString(word);
        // The search is case-sensitive and finds the first match only. Example: the word "shoes"
        // with the query "sh" colours characters 0 to 2. An empty query matches at 0 but gets no
        // span because of the length check.
        int start = word.indexOf(query);
        if (start >= 0 && query.length() > 0) {
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#f04848")), start, start + query.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        return textView;
    }

}
