/*
 * Shows the user's settlement income: a server-driven header and a list of bill rows. onResume
 * calls loadData every time the screen returns, and loadData fetches the data while a loading
 * dialog is shown. On success it wires the account row to the URL the server sent, rebuilds the
 * header rows from the response's style data, swaps in the new results and refreshes BillAdapter,
 * which reads the incomes field directly.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.SettlementIncome;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.router.UrlRouter;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class IncomeBillActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private LinearLayout accountLayout;
    private TextView titleView;
    private ListView listView;
    private LinearLayout contentLayout;
    private BillAdapter billAdapter;
    /**
     * Starts empty, so the adapter reports zero rows until the first response arrives.
     */
    private List<SettlementIncome.ResultsBean> incomes = new ArrayList<>();
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incomebill);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        accountLayout = (LinearLayout) findViewById(R.id.setalipossport);
        titleView = (TextView) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.list_view);
        contentLayout = (LinearLayout) findViewById(R.id.contents);
        billAdapter = new BillAdapter();
        listView.setAdapter(billAdapter);

        loadingDialog = new LoadingDialog(getActivity());
    }

    /**
     * Reloading here rather than in onCreate refreshes the data each time the user comes back, for
     * example after leaving through the account link.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        loadingDialog.show();
        HttpClient.getInstance(getActivity()).get().url(ApiUrls.SETTLEMENT_INCOME).enqueue(new ResponseCallback<SettlementIncome>() {
            @Override
            public void onSuccess(int code, final SettlementIncome result) {
                try {
                    // Dismissed first, so the dialog closes even if reading the response below
                    // throws.
                    loadingDialog.dismiss();
                    // The listener captures this response, so each reload rebinds the account row
                    // to the newest URL.
                    accountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UrlRouter.openUrl(getActivity(), result.getMeta().getAccount().getUrl());
                        }
                    });
                    titleView.setText(result.getMeta().getAccount().getTitle());
                    // Cleared before rebuilding, so repeated resumes replace the header rows
                    // instead of appending duplicates.
                    contentLayout.removeAllViews();
                    // Server paddings are in dp and converted to pixels; the horizontal value is
                    // used for left and right, the vertical value for top and bottom.
                    contentLayout.setPadding(DisplayUtils.dpToPx(getActivity(), result.getMeta().getTitle().getHorizontal_padding()), DisplayUtils.dpToPx(getActivity(), result.getMeta().getTitle().getVertical_padding()), DisplayUtils.dpToPx(getActivity(), result.getMeta().getTitle().getHorizontal_padding()), DisplayUtils.dpToPx(getActivity(), result.getMeta().getTitle().getVertical_padding()));
                    contentLayout.setBackgroundColor(ColorUtils.parseColor(result.getMeta().getTitle().getBackground_color()));
                    // One centered TextView per content entry, each with 5dp of top spacing; the
                    // font size goes through setTextSize(float), which treats it as sp.
                    for (int j = 0; j < result.getMeta().getTitle().getContents().size(); j++) {
                        TextView textView = new TextView(getActivity());
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(result.getMeta().getTitle().getContents().get(j).getLabel());
                        textView.setTextSize(result.getMeta().getTitle().getContents().get(j).getFont_size());
                        textView.setTextColor(ColorUtils.parseColor(result.getMeta().getTitle().getContents().get(j).getFont_color()));
                        textView.setPadding(0, DisplayUtils.dpToPx(getActivity(), 5f), 0, 0);
                        contentLayout.addView(textView);
                    }
                    // The list is replaced by reference rather than copied; the adapter reads this
                    // field on every call, so notifyDataSetChanged is enough to show the new rows.
                    incomes = result.getResults();
                    billAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String error) {
                // On failure only the dialog closes; the header and list keep whatever the
                // previous load showed.
                loadingDialog.dismiss();
            }
        });
    }

    private class BillAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return incomes.size();
        }

        @Override
        public Object getItem(int position) {
            return incomes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder stored in the tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_incomebill, null);
                holder.dateView = (TextView) convertView.findViewById(R.id.time1);
                holder.monthTotalView = (TextView) convertView.findViewById(R.id.time2);
                holder.moneyView = (TextView) convertView.findViewById(R.id.money);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.dateView.setText(incomes.get(position).getDate());
            holder.monthTotalView.setText(incomes.get(position).getMonth_total());
            holder.moneyView.setText(incomes.get(position).getPrice());
            holder.statusView.setText(incomes.get(position).getState());
            return convertView;
        }
    }

    /**
     * Caches the four text views of one bill row: date, month total, amount and state.
     */
    private final class ViewHolder {
        TextView dateView, monthTotalView, moneyView, statusView;
    }
}
