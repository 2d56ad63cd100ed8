/*
 * Shows one item's detail screen. onCreate reads the item id from the Intent, builds a one-page
 * pager holding DetailInfoFragment, styles the bottom bar by whether the user is an agent, and
 * requests the item from ApiUrls.ITEM_DETAIL. The loaded Detail is kept in a field that the share,
 * sell and buy actions read, and the share and sell listeners are attached only after it arrives.
 * Buying first checks app login and trade login, then opens the item directly or resolves a coupon
 * link, falling back to the AlibcTrade detail page.
 */
package com.norvonix.partner.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.norvonix.common.view.ViewPagerFixed;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.bean.Detail;
import com.norvonix.partner.bean.ShareBean;
import com.norvonix.partner.bean.TbkPid;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.fragment.DetailInfoFragment;
import com.norvonix.partner.util.ColorUtils;
import com.norvonix.partner.util.ShareUtils;
import com.norvonix.partner.util.TradeHelper;
import com.norvonix.partner.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetTextI18n")
public class DetailActivity extends BaseActivity {

    /**
     * Intent extra carrying the item id; it is sent as the "num_iid" query parameter of the detail
     * request.
     */
    public static final String EXTRA_NUM_IID="num_iid";

    public static final String EXTRA_MODEL_TYPE="model_type";

    private ViewPagerFixed pager;

    private LinearLayout tabLayout;

    private DetailInfoFragment detailFragment;

    private TextView buyButton;

    private TextView sellButton;

    private ImageView shareButton;

    private LoadingDialog loadingDialog;

    /**
     * Set only by a successful detail response, and null until then.
     */
    private Detail detail;

    private String itemId;

    private String modelType;
    public static void start(Context context, String itemId) {
        Intent intent = new Intent();
        intent.setClass(context, DetailActivity.class);
        intent.putExtra(EXTRA_NUM_IID,itemId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // readIntentExtras must run first: it creates loadingDialog, which initTabs and loadDetail
        // show at once.
        readIntentExtras();
        initTabs();
        bindBottomButtons();
        loadDetail(itemId);
    }

    private void readIntentExtras(){
        loadingDialog = new LoadingDialog(this);
        Intent intent= getIntent();
        itemId = intent.getStringExtra(EXTRA_NUM_IID);
        modelType=intent.getStringExtra(EXTRA_MODEL_TYPE);
        // A missing extra is stored as "", so modelType is never null.
        if(TextUtils.isEmpty(modelType)) {
            modelType = "";
        }
    }

    private void loadDetail(String numIid){
        loadingDialog.show();
        // On success the response is stored, the shared fragment from getDetailFragment is filled,
        // and the share buttons are bound. The dialog is dismissed on both success and failure,
        // including when binding throws.
        HttpClient.getInstance(this).get().url(ApiUrls.ITEM_DETAIL).addParam("num_iid",numIid).enqueue(new ResponseCallback<Detail>() {
            @Override
            public void onSuccess(int statusCode, Detail detail) {
                try {
                    DetailActivity.this.detail=detail;
                    getDetailFragment().bindDetail(detail);
                    onResultsLoaded(detail.results);
                    bindShareButtons(detail.results);
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                loadingDialog.dismiss();
            }
        });
    }

    private void onResultsLoaded(Detail.ResultsBean detailBean){
    }

    private void initTabs() {
        tabLayout=findViewById(R.id.detail_tab_0);

        pager=findViewById(R.id.detail_mainpager);
        loadingDialog.show();
        // The pager uses one page, and the adapter returns the same fragment instance that
        // loadDetail later fills.
        DetailPagerAdapter adapter = new DetailPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        buyButton=(TextView)findViewById(R.id.detail_buy);
        sellButton=(TextView)findViewById(R.id.detail_sell);
        shareButton=(ImageView)findViewById(R.id.detail_share);
        // Agents get a white buy button next to a visible sell button and share icon; other users
        // get a filled buy button only.
        if(ZerbaApplication.isAgent()){
            buyButton.setBackgroundColor(ColorUtils.parseColor("#ffffff"));
            sellButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_orangetored));
            buyButton.setTextColor(ColorUtils.parseColor("#333333"));
            sellButton.setTextColor(ColorUtils.parseColor("#ffffff"));
            sellButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }else {
            buyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_orangetored));
            buyButton.setTextColor(ColorUtils.parseColor("#ffffff"));
            sellButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
    }

    private void bindBottomButtons(){
        findViewById(R.id.detail_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy();
            }
        });
        findViewById(R.id.detail_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void openAlibcDetailPage(){
        Map<String, String> itemBizParams = new HashMap<>();
        // 打开商品的标准链接
        AlibcTrade.show(this, new AlibcDetailPage(String.valueOf(detail.results.getNum_iid())), new AlibcShowParams(OpenType.Auto, false), null, itemBizParams, new AlibcTradeCallback() {

            @Override
            public void onTradeSuccess(AlibcTradeResult tradeResult) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    /**
     * A single "商品" page. getItem returns null for any other position, but getCount of 1 means
     * only position 0 is requested.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {
        DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return getDetailFragment();
            }
            return null;
        }

        /**
         * Left empty so the pager never detaches the fragment that loadDetail binds data into.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return 1;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "商品";
            }
            return "";
        }
    }

    /**
     * Created lazily once, so the adapter and the detail callback work on the same fragment.
     */
    private DetailInfoFragment getDetailFragment(){
        if(detailFragment==null){
            detailFragment = DetailInfoFragment.newInstance();
        }
        return detailFragment;
    }

    /**
     * Bound only from the detail success callback, so detail is already set when either button is
     * tapped. Share and sell both open the share dialog with type "detail" and the item's results.
     */
    private void bindShareButtons(final Detail.ResultsBean detailBean){
        findViewById(R.id.detail_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = new HashMap<>();
                map.put("pos", "2");
                map.put("item", String.valueOf(detail.results.getNum_iid()));
                ShareBean shareBean=new ShareBean();
                shareBean.type="detail";
                shareBean.dealBean=detail.getResults();
                ShareUtils.openShareDialog(DetailActivity.this,shareBean);
            }
        });
        findViewById(R.id.detail_sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> map = new HashMap<>();
                map.put("btn", "sell");
                ShareBean shareBean=new ShareBean();
                shareBean.type="detail";
                shareBean.dealBean=detail.getResults();
                ShareUtils.openShareDialog(DetailActivity.this,shareBean);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void buy(){
        // Checks run in order: app login opens LoginActivity, a missing trade login starts
        // TradeHelper.login, and only then is the item opened. A tap before the detail has loaded
        // does nothing.
        if(!ZerbaApplication.isLoggedIn()) {
            LoginActivity.start(getActivity());
        }else if(!TradeHelper.isTradeLoggedIn()){
            TradeHelper.login(null);
        }else {
            if (detail == null || detail.results == null) {
                return;
            }
            // jump_type 0 opens the item directly; any other value asks the server for a coupon
            // link first.
            if (detail.results.jump_type == 0) {
                TradeHelper.showItemDetail(this, String.valueOf(detail.results.getNum_iid()));
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("btn", "buy");
                loadingDialog.show();
                String adId;
                try {
                    String pid = ZerbaApplication.getPid();
                    // The ad id is the fourth "_"-separated part of the pid, so "a_b_c_d" gives
                    // "d". A null pid or one with fewer than four parts throws, and adId becomes
                    // "".
                    String[] pidParts = pid.split("_");
                    adId = pidParts[3];
                } catch (Exception e) {
                    adId = "";
                    e.printStackTrace();
                }
                HttpClient.getInstance(getActivity()).get().url(ApiUrls.TBK_PID).addParam("item_id", String.valueOf(detail.results.getNum_iid())).addParam("ad_id", adId).enqueue(new ResponseCallback<TbkPid>() {
                    @Override
                    public void onSuccess(int statusCode, TbkPid tbkPid) {
                        loadingDialog.dismiss();
                        // A 200 status with a non-empty coupon_click_url opens that link. Any
                        // other response, or a failed request, falls back to openAlibcDetailPage.
                        if (statusCode == 200 && !TextUtils.isEmpty(tbkPid.getResults().getCoupon_click_url())) {
                            TradeHelper.openPage(DetailActivity.this, tbkPid.getResults().getCoupon_click_url());
                        } else {
                            openAlibcDetailPage();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        loadingDialog.dismiss();
                        openAlibcDetailPage();
                    }
                });
            }
        }
    }
}
