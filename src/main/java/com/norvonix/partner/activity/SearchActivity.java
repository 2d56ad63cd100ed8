/*
 * Lets the user type a search word, fetches suggestions for it and passes the chosen word on to
 * the result screen. start passes the word in the "q" extra, and onCreate fills the input box with
 * it and asks the server for suggestions. Each edit of the box runs the text watcher, which either
 * clears the list or sends a new suggestion request, and each reply fills or hides the suggestion
 * list. Picking a suggestion or pressing the search button saves the word in the history, posts a
 * true BooleanFlag on the bus, opens the results and closes this screen.
 */
package com.norvonix.partner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.adapter.WordSuggestAdapter;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.IntelligentWord;
import com.norvonix.partner.event.BooleanFlag;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.util.SearchHistory;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.view.LoadingDialog;

import java.util.List;

public class SearchActivity extends BaseActivity {

    private ImageView backButton;
    private EditText searchInput;
    private TextView searchButton;


    /**
     * Word from the "q" extra. Unlike SearchResultActivity.start, start here stores it unencoded,
     * and it is null when no extra was passed.
     */
    private String keyword = "";

    /**
     * Stays null until the first non-empty suggestion reply builds it in requestSuggestions; later
     * replies refill it through update.
     */
    private WordSuggestAdapter suggestAdapter;
    private ListView suggestList;

    /**
     * Opens the screen with the word prefilled; onCreate reads it back under the same "q" key.
     */
    public static void start(final Context context, final String keyword) {
        Intent intent = new Intent();
        intent.putExtra("q", keyword);
        intent.setClass(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        keyword = getIntent().getStringExtra("q");
        initViews();
        bindListeners();
        // Must follow initViews, which registers the text watcher. setText fires that watcher, so
        // a non-empty keyword also reaches requestSuggestions through onTextChanged.
        searchInput.setText(keyword);
        requestSuggestions(keyword);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        searchInput = (EditText) findViewById(R.id.edt);
        searchButton = (TextView) findViewById(R.id.ok);
        suggestList = (ListView) findViewById(R.id.list_view);
        mDialog = new LoadingDialog(getContext());
        // suggestAdapter is still null at this point; the list gets its real adapter in
        // requestSuggestions once the first suggestions arrive.
        suggestList.setAdapter(suggestAdapter);
        searchInput.addTextChangedListener(textWatcher);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The nested checks keep a tap from reading a word before any suggestions have
                // loaded; position indexes the same list the adapter shows.
                if (suggestAdapter != null) {
                    if (suggestAdapter.getWords() != null) {
                        if (suggestAdapter.getWords().size() > 0) {
                            final String keyword = suggestAdapter.getWords().get(position);
                            SearchHistory.saveSearchHistory(getContext(), keyword);
                            BusProvider.getBus().post(new BooleanFlag(true));
                            SearchHistory.openSearchResult(getContext(), keyword);
                            finish();
                        }
                    }
                }
            }
        });
    }

    private void bindListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only a zero-length box is rejected; a box holding only spaces passes and is
                // searched as typed.
                String word = searchInput.getText().toString();
                if (TextUtils.isEmpty(word)) {
                    ToastManager.getInstance().showMessage(getContext(), "请输入搜索词");
                } else {
                    suggestList.setVisibility(View.GONE);
                    resetState();
                    SearchHistory.saveSearchHistory(getContext(), searchInput.getText().toString());
                    BusProvider.getBus().post(new BooleanFlag(true));
                    // SearchResultActivity.start URL-encodes the word, and that screen decodes it
                    // back before searching.
                    SearchResultActivity.start(getContext(), searchInput.getText().toString());
                    finish();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    private void resetState() {
        //Nothing to do.
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Anything thrown while updating the list is printed and dropped, so the exception
            // does not leave the watcher.
            try {
                // An emptied box hides the list at once; any other text sends a request, so each
                // change to a non-empty box costs one call.
                if (TextUtils.isEmpty(String.valueOf(s))) {
                    suggestAdapter.clear();
                    suggestAdapter.notifyDataSetChanged();
                    suggestList.setVisibility(View.GONE);
                } else {
                    requestSuggestions(String.valueOf(s));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    private LoadingDialog mDialog;

    /**
     * Sends one GET with the query as "q", tagged with this activity. Each reply is applied when
     * it arrives, and the adapter receives the query that the reply was sent for.
     */
    private void requestSuggestions(final String query) {
        HttpClient.getInstance(getContext()).get().setUrl(ApiUrls.SUGGEST)
                .addParam("q", query)
                .setTag(this)
                .enqueue(new ResponseCallback<IntelligentWord>() {
                    @Override
                    public void onFailure(final int statusCode, final String errorMessage) {
                        ToastManager.getInstance().showMessage(getContext(), errorMessage);
                    }

                    @Override
                    public void onSuccess(final int statusCode, final IntelligentWord wordBean) {
                        // A reply counts only when it has HTTP 200, a body and meta code 0; any
                        // other reply leaves the screen as it is.
                        if (statusCode == 200 && wordBean != null && wordBean.getMeta().getCode() == 0) {
                            String keyword = searchInput.getText().toString();
                            // The box may have been cleared while the request was out; a late
                            // reply must not reopen the list that the watcher has just hidden.
                            if (TextUtils.isEmpty(keyword)) {
                                return;
                            }
                            List<String> words = wordBean.getResults();
                            // An empty or missing word list hides the list rather than showing it
                            // empty.
                            if (words != null && words.size() > 0) {
                                if (suggestAdapter == null) {
                                    suggestAdapter = new WordSuggestAdapter(getContext(), words, query);
                                    suggestList.setAdapter(suggestAdapter);
                                } else {
                                    suggestAdapter.update(words, query);
                                }
                                suggestList.setVisibility(View.VISIBLE);
                            } else {
                                suggestList.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }


}
