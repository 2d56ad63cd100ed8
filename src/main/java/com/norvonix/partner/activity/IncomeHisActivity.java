/*
 * Shows the user's income history as a list that loads one page at a time from
 * ApiUrls.HISTORY_INCOME and grows as the user scrolls. loadData sends the current page number,
 * appends the results to incomeList, advances page and refreshes HistoryAdapter. canLoad is
 * cleared while a request is in flight and reset by either callback, so scroll events cannot start
 * a second request for the same page. The adapter reads incomeList directly and draws one
 * placeholder row while it is empty; otherwise it draws one row per result, each with a grid of
 * commission cells built in code.
 */
package com.norvonix.partner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.common.view.FlowLayout;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.IncomeHis;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.view.EmptyGuideCommonView;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class IncomeHisActivity extends BaseActivity {

    private ImageView backView;
    private ListView listView;
    private LoadingDialog loadingDialog;
    private HistoryAdapter adapter;

    /**
     * Every record received so far, in arrival order; the adapter reads this list directly, so
     * each change is followed by notifyDataSetChanged.
     */
    private List<IncomeHis.ResultsBean> incomeList = new ArrayList<>();
    /**
     * Number of the next page to request, starting at 1; only a successful response moves it on.
     */
    private int page = 1;
    // true while no page request is running, so the next page may be requested
    private boolean canLoad = true;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, IncomeHisActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incomehis);
        initViews();
        // The first page is requested at once; later pages come from the scroll listener below.
        loadData();
    }

    private void initViews() {

        backView = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list_view);


        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Created here but attached to the list only when the first page arrives, in loadData.
        adapter = new HistoryAdapter();

        loadingDialog = new LoadingDialog(getContext());

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each time the list comes to rest while no request is running, one more page is
                // asked for; loadData checks canLoad again itself.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoad) {
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void loadData() {
        // Clearing canLoad before the request makes any further call return at once until one of
        // the callbacks sets it back.
        if (canLoad) {
            canLoad = false;
         HttpClient.getInstance(getContext()).get().setUrl(ApiUrls.HISTORY_INCOME)
                    .addParam("page_no",""+page)
                    .enqueue(new ResponseCallback<IncomeHis>() {
                    @Override
                    public void onSuccess(int statusCode, IncomeHis response) {
                        try {
                            // canLoad and page are updated before the results are read, so loading
                            // is open again even if a later line here throws and is caught below.
                            canLoad = true;
                            page ++;
                            // New results go after the earlier pages, so adapter position n is the
                            // nth record received.
                            incomeList.addAll(response.getResults());
                            // set once, at the first page: setting it again would scroll back to the top
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        // A failure only reopens loading; page is unchanged, so the same page is
                        // requested at the next scroll stop.
                        canLoad = true;
                    }
                });
        }

        }

    /**
     * Holds a row's three child views in the row's tag, so a recycled row is filled without
     * searching its views again.
     */
    private final class ItemHolder {
        TextView valueView;
        TextView labelView;
        FlowLayout commissionsContainer;
    }

    private class HistoryAdapter extends BaseAdapter {

        /**
         * Created on first need and kept, so the no-data placeholder is a single view reused
         * across redraws.
         */
        public EmptyGuideCommonView emptyView;

        @Override
        public int getCount() {
            // An empty list still reports one row, giving getView a position where it draws the
            // no-data placeholder.
            if (incomeList == null || incomeList.isEmpty()) {
                return 1;
            } else {
                return incomeList.size();
            }

        }

        @Override
        public Object getItem(int position) {
            return incomeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (incomeList == null) {
                convertView = new View(getContext());
            } else if (incomeList.isEmpty()) {
                if (emptyView == null) {
                    emptyView = new EmptyGuideCommonView(getContext());
                }

                // The placeholder's type is set and it is shown on every draw, not only when it is
                // first created.
                emptyView.setEmptyType(EmptyGuideCommonView.TYPE_NO_DATA);
                emptyView.show(true);
                convertView = emptyView;

            } else {
                final ItemHolder itemHolder;
                // A null convertView means there is no row to recycle, so a new one is inflated
                // and its holder stored as its tag.
                if (convertView == null) {
                    itemHolder = new ItemHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_incomehis, null);
                    itemHolder.valueView = (TextView) convertView.findViewById(R.id.value);
                    itemHolder.labelView = (TextView) convertView.findViewById(R.id.label);
                    itemHolder.commissionsContainer = (FlowLayout) convertView.findViewById(R.id.container);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemHolder) convertView.getTag();
                }

                itemHolder.valueView.setText(incomeList.get(position).getValue());
                itemHolder.labelView.setText(incomeList.get(position).getLabel());

                // A recycled row still holds the previous record's cells, so the container is
                // emptied before this record's commissions are added.
                itemHolder.commissionsContainer.removeAllViews();

                for (int i = 0; i < incomeList.get(position).getCommissions().size(); i++) {
                    LinearLayout child = new LinearLayout(getContext());

                    child.setBackgroundColor(ColorUtils.parseColor("#f5f5f5"));
                    // two cells per row, 5dp margin on every side
                    FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams((DisplayUtils.screenWidth -
                            DisplayUtils.dp2px(getContext(), 30f)) / 2, DisplayUtils.dp2px(getContext(), 70f));
                    // Example: on a 1080px-wide screen where 30dp is 90px, each cell is (1080 -
                    // 90) / 2 = 495px wide and 210px tall, and with 15px margins on both sides two
                    // cells take 1050px of the row.
                    layoutParams.setMargins(DisplayUtils.dp2px(getContext(), 5f), DisplayUtils.dp2px(getContext(), 5f),
                            DisplayUtils.dp2px(getContext(), 5f), DisplayUtils.dp2px(getContext(), 5f));
                    child.setLayoutParams(layoutParams);
                    child.setOrientation(LinearLayout.VERTICAL);
                    child.setGravity(Gravity.CENTER);


                    TextView labelView = new TextView(getContext());
                    labelView.setText(incomeList.get(position).getCommissions().get(i).getLabel());
                    labelView.setTextSize(12);
                    labelView.setTextColor(ColorUtils.parseColor("#f04848"));
                    labelView.setGravity(Gravity.CENTER);
                    child.addView(labelView);

                    TextView valueView = new TextView(getContext());
                    valueView.setText(incomeList.get(position).getCommissions().get(i).getValue());
                    valueView.setTextSize(14);
                    valueView.setTextColor(ColorUtils.parseColor("#333333"));
                    valueView.setGravity(Gravity.CENTER);
                    child.addView(valueView);

                    itemHolder.commissionsContainer.addView(child);

                }


            }

            return convertView;
        }

    }
}
