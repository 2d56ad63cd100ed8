/*
 * Runs a search screen with a keyword box, live suggestions, a saved search history, hot keywords
 * and a category grid fetched from the server. onCreateView inflates the layout, binds views and
 * listeners, then requests the categories, and the success callback fills the hot-word and
 * category containers. Typing sends suggestion requests. Picking a suggestion, a hot word or a
 * history chip, or pressing the search button, saves the word through SearchHistory, opens search
 * results and rebuilds the history chips from the "search_history" preference. The fragment stays
 * registered on the Otto bus from onCreate to onDestroy, so history-change events also rebuild the
 * chips.
 */
package com.norvonix.partner.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.adapter.WordSuggestAdapter;
import com.norvonix.partner.activity.SearchResultActivity;
import com.norvonix.partner.bean.IntelligentWord;
import com.norvonix.partner.bean.SearchCategory;
import com.norvonix.partner.event.BooleanFlag;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.SearchHistory;
import com.norvonix.partner.util.ToastManager;
import com.norvonix.partner.view.LoadingDialog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchCouponFragment extends BaseFragment {

	private TextView couponNum;
	private EditText searchInput;
	private FlowLayout hotContainer;
	private FlowLayout categoryContainer;
	private TextView searchButton;
	private LoadingDialog loadingDialog;
	private ListView suggestListView;
	/**
	 * A scratch copy, rebuilt from preferences on every refreshHistory call.
	 */
	private List<String> history = new ArrayList<>();
	private FlowLayout historyContainer;
	private LinearLayout historyTitle;
	private TextView clearHistoryView;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 // Registration here is paired with unregister in onDestroy, so the bus stops delivering
	 // events once the fragment is destroyed.
	 BusProvider.getBus().register(this);
    }

    @Override public void onDestroy() {
	 super.onDestroy();
	 BusProvider.getBus().unregister(this);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	 @Nullable Bundle savedInstanceState) {
	 super.onCreateView(inflater, container, savedInstanceState);
	 // With a null parent, the root's XML layout params are not resolved against a container.
	 View view = inflater.inflate(R.layout.fragment_coupon, null);
	 initViews(view);
	 bindSearchClick();
	 // Runs after initViews because the request uses loadingDialog and the containers set up
	 // there.
	 loadCategories();
	 return view;
    }

    private void initViews(View v) {
	 couponNum = (TextView) v.findViewById(R.id.coupon_num);
	 searchInput = (EditText) v.findViewById(R.id.coupon_gosearch);
	 hotContainer = (FlowLayout) v.findViewById(R.id.coupon_hot_container);
	 categoryContainer = (FlowLayout) v.findViewById(R.id.coupon_category_container);
	 searchButton = (TextView) v.findViewById(R.id.oksearch);
	 suggestListView = (ListView) v.findViewById(R.id.list_view);
	 loadingDialog = new LoadingDialog(getContext());
	 suggestListView.setAdapter(suggestAdapter);
	 suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // The handler guards against a missing or empty word list before reading the clicked
		    // position. Clearing the input afterwards fires the text watcher with empty text,
		    // which empties and hides the suggestion list.
		    if (suggestAdapter != null && suggestAdapter.getWords() != null&&suggestAdapter.getWords().size()>0) {
			 String word = suggestAdapter.getWords().get(position);
			 SearchHistory.saveSearchHistory(getContext(), word);
			 SearchHistory.openSearchResult(getActivity(),word);
			 searchInput.setText("");
			 refreshHistory();
		    }
		}
	 });
	 searchInput.addTextChangedListener(searchWatcher);
	 historyContainer = (FlowLayout) v.findViewById(R.id.coupon_his_container);
	 historyTitle = (LinearLayout) v.findViewById(R.id.search_his_title);
	 clearHistoryView = (TextView) v.findViewById(R.id.search_his_clear);
	 clearHistoryView.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View view) {
		    // Storing an empty string makes refreshHistory find no words and hide the history
		    // title and container.
		    PreferenceStore.getSingleInstance(getContext()).putStringNow("search_history", "");
		    refreshHistory();
		}
	 });
	 refreshHistory();
    }

    private void refreshHistory() {
	 // The list and chips are cleared first, so repeated calls never duplicate entries.
	 history.clear();
	 historyContainer.removeAllViews();
	 String his = PreferenceStore.getSingleInstance(getContext().getApplicationContext())
		.getString("search_history", "");
	 if (!TextUtils.isEmpty(his)) {
		// Words are stored separated by ";", e.g. "shoes;bag" gives two chips in that order;
		// Java's split drops trailing empty strings, so "shoes;" gives one.
		String[] words = his.split(";");
		Collections.addAll(history, words);
	 }
	 if (history.size() > 0) {
		historyTitle.setVisibility(View.VISIBLE);
		historyContainer.setVisibility(View.VISIBLE);
		for (int i = 0; i < history.size(); i++) {
		    final TextView textView = new TextView(getContext());
		    textView.setText(history.get(i));
		    textView.setTextSize(12);
		    textView.setTextColor(Color.parseColor("#333333"));
		    textView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_gray_radius2));
		    textView.setPadding(DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 4),
			 DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 4));
		    FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			 ViewGroup.LayoutParams.WRAP_CONTENT);
		    lp.setMargins(0, DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 10), 0);
		    textView.setLayoutParams(lp);
		    // The word is saved and the chips rebuilt before the result screen starts; any
		    // exception is printed and dropped.
		    textView.setOnClickListener(new View.OnClickListener() {
			 @Override public void onClick(View view) {
			     try {
				 SearchHistory.saveSearchHistory(getContext(), textView.getText().toString());
				 refreshHistory();
				 SearchResultActivity.start(getActivity(),textView.getText().toString());
			     } catch (Exception e) {
				 e.printStackTrace();
			     }
			 }
		    });
		    historyContainer.addView(textView);
		}
	 } else {
		historyTitle.setVisibility(View.GONE);
		historyContainer.setVisibility(View.GONE);
	 }
    }

    private void loadCategories() {
	 // The dialog opens before the request and is closed in both callbacks.
	 loadingDialog.show();
	 HttpClient.getInstance(getContext()).get().url(ApiUrls.SEARCH_CATEGORY)
		.enqueue(new ResponseCallback<SearchCategory>() {
		    @Override public void onSuccess(int code, final SearchCategory category) {
			 try {
			     // The dismiss comes first, so the dialog closes even if building the views below
			     // throws; such an exception is printed and the remaining views are skipped.
			     loadingDialog.dismiss();
			     couponNum.setText(category.getMeta().getTotal_info());
			     for (int x = 0; x < category.getHot_words().size(); x++) {
				TextView textView = new TextView(getContext());
				textView.setText(category.getHot_words().get(x).getKeyword());
				textView.setTextSize(12);
				textView.setTextColor(Color.parseColor("#F14F4B"));
				textView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_gray_radius2));
				textView.setPadding(DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 4),
				    DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 4));
				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				    ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, DisplayUtils.dip2px(getContext(), 10), DisplayUtils.dip2px(getContext(), 10), 0);
				textView.setLayoutParams(lp);
				// A final copy of the loop index so the anonymous listener can capture it.
				final int clickIndex = x;
				textView.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {
					SearchHistory.saveSearchHistory(getContext(),
					    category.getHot_words().get(clickIndex).getKeyword());
					refreshHistory();
					SearchResultActivity.start(getActivity(),category.getHot_words().get(clickIndex).getKeyword());
				    }
				});
				hotContainer.addView(textView);
			     }
			     for (int ix = 0; ix < category.getResults().size(); ix++) {
				LinearLayout linearLayout = new LinearLayout(getContext());
				// Each cell is a quarter of the screen width less 10dp, and its image is 10dp
				// narrower still, square. At 1080 px with 10dp = 30 px: (1080-30)/4 = 262 px cells
				// and 232x232 images, using integer division.
				FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(
				    (DisplayUtils.screenWidth - DisplayUtils.dip2px(getContext(), 10)) / 4,
				    ViewGroup.LayoutParams.WRAP_CONTENT);
				llp.setMargins(0, DisplayUtils.dip2px(getContext(), 9), 0, 0);
				linearLayout.setLayoutParams(llp);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				ImageView imageView = new ImageView(getContext());
				imageView.setBackgroundColor(Color.parseColor("#f0f0f0"));
				LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
				    (DisplayUtils.screenWidth - DisplayUtils.dip2px(getContext(), 10)) / 4 - DisplayUtils.dip2px(getContext(), 10),
				    (DisplayUtils.screenWidth - DisplayUtils.dip2px(getContext(), 10)) / 4 - DisplayUtils.dip2px(getContext(), 10));
				ilp.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 5));
				imageView.setLayoutParams(ilp);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader2.getInstance().load(imageView, category.getResults().get(ix).getPic_url());
				linearLayout.addView(imageView);
				TextView textView = new TextView(getContext());
				textView.setTextColor(Color.parseColor("#061B28"));
				textView.setTextSize(12);
				textView.setPadding(0, 0, DisplayUtils.dip2px(getContext(), 10), 0);
				textView.setSingleLine(true);
				textView.setGravity(Gravity.CENTER);
				textView.setText(category.getResults().get(ix).getCategory_name());
				final int clickIndex = ix;
				linearLayout.setOnClickListener(new View.OnClickListener() {
				    @Override public void onClick(View v) {
					// The category's URL is handed to UrlRouter, which decides what to open.
					UrlRouter.openUrl(getActivity(),category.getResults().get(clickIndex).getUrl());
				    }
				});
				linearLayout.addView(textView);
				categoryContainer.addView(linearLayout);
			     }
			 } catch (Exception e) {
				e.printStackTrace();
			 }
		    }

		    @Override public void onFailure(int code, String errorMsg) {
			 loadingDialog.dismiss();
		    }
		});
    }

    private void bindSearchClick() {
	 searchButton.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View view) {
		    String keyword = searchInput.getText().toString();
		    // Only the ASCII space is removed, everywhere in the text, e.g. "red shoes" becomes
		    // "redshoes"; input of spaces alone then counts as empty and shows the prompt toast.
		    if (keyword.contains(" ")) {
			 keyword = keyword.replace(" ", "");
		    }
		    if (TextUtils.isEmpty(keyword)) {
			 ToastManager.getInstance().showMessage(getActivity(), "请输入搜索词");
		    } else {
			 // Saves and hides suggestions, then opens results before clearing the input and
			 // rebuilding history; the clearing also fires the watcher's empty-text branch.
			 SearchHistory.saveSearchHistory(getContext(), keyword);
			 suggestListView.setVisibility(View.GONE);

			 SearchResultActivity.start(getActivity(), keyword);
			 searchInput.setText("");
			 refreshHistory();
		    }
		}
	 });
    }

    private WordSuggestAdapter suggestAdapter;

    private TextWatcher searchWatcher = new TextWatcher() {
	 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	 }

	 // Non-empty text sends a suggestion request; empty text clears the adapter and hides the
	 // list. Any exception is printed and dropped.
	 @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	     try {
		 if (!TextUtils.isEmpty(String.valueOf(s))) {
		     /**
		      * 词语搜索
		      */
		     loadSuggestions(String.valueOf(s));
		 } else {
		     suggestAdapter.clear();
		     suggestAdapter.notifyDataSetChanged();
		     suggestListView.setVisibility(View.GONE);
		 }
	     } catch (Exception e) {
		 e.printStackTrace();
	     }
	 }

	 @Override public void afterTextChanged(Editable editable) {

	 }
    };

    private void loadSuggestions(final String word) {
	 // Sends the typed text as "q", and the request is tagged with this fragment.
	 HttpClient.getInstance(getActivity().getApplicationContext()).get()
		.url(ApiUrls.SUGGEST).addParam("q", word).tag(this)
		.enqueue(new ResponseCallback<IntelligentWord>() {
		    @Override public void onFailure(int code, String errorMsg) {
			 ToastManager.getInstance().showMessage(getContext(), errorMsg);
		    }

		    @Override public void onSuccess(int code, IntelligentWord intelligentWord) {
			 // Results apply only for HTTP 200, a non-null body, meta code 0 and a still non-empty
			 // input, so a response that arrives after the box was cleared does not reopen the
			 // list.
			 if (code == 200 && intelligentWord != null && intelligentWord.getMeta().getCode() == 0 && !TextUtils.isEmpty(searchInput.getText().toString())) {
			     List<String> list = intelligentWord.getResults();
			     if (list != null && list.size() > 0) {
				// The adapter is created on the first non-empty result and updated with the new
				// list and word after that; an empty result hides the list.
				if (suggestAdapter == null) {
				    suggestAdapter = new WordSuggestAdapter(getActivity().getApplicationContext(), list, word);
				    suggestListView.setAdapter(suggestAdapter);
				} else {
				    suggestAdapter.update(list, word);
				}
				suggestListView.setVisibility(View.VISIBLE);
			     } else {
				suggestListView.setVisibility(View.GONE);
			     }
			 }
		    }
		});
    }

    /**
     * The BooleanFlag payload is ignored; any posting of this event type rebuilds the history
     * chips.
     */
    @Subscribe public void onSearchHistoryChanged(BooleanFlag event) {
	 refreshHistory();
    }
}
