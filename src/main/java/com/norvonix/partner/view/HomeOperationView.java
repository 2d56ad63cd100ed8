/*
 * A product row: image, title with an optional icon, price after coupon, estimated income, coupon
 * count, monthly sales and a bar whose width shows the share of coupons left. initView() inflates
 * the layout and caches the child views. setData() fills them from one item. The image height is
 * the same 350/750 screen-width ratio used for the home banner.
 */
package com.norvonix.partner.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.bean.Index;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.IconSpans;

public class HomeOperationView extends LinearLayout {
    private TextView titleView, priceView, commissionRateView, commissionRateLeftView;
    private TextView couponCountView, volumeView;
    private ImageView imageView;
    private View couponProgress;

    public HomeOperationView(Context context) {
        this(context, null, -1);
    }

    public HomeOperationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HomeOperationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_home_operation, this);
        titleView = findViewById(R.id.home_operation_title);
        priceView = findViewById(R.id.home_operation_price);
        commissionRateView = findViewById(R.id.home_operation_commission_rate);
        commissionRateLeftView = findViewById(R.id.home_operation_commission_rate_left);
        couponCountView = findViewById(R.id.home_operation_coupon_count);
        volumeView = findViewById(R.id.home_operation_volume);
        imageView = findViewById(R.id.home_operation_img);
        // 设置图片的高度
        imageView.getLayoutParams().height = DisplayUtils.screenWidth * 350 / 750;
        couponProgress = findViewById(R.id.home_operation_coupon_progress);

    }

    /**
     * Both branches of each optional part set visibility, so a row filled twice does not keep
     * parts left over from the earlier item.
     */
    @SuppressLint("SetTextI18n")
    public void setData(Index.ItemsBean itemsBean) {
        com.norvonix.partner.framework.image.ImageLoader2.getInstance().load(imageView, itemsBean.getPic_url());
        // user_type 1 puts a drawable icon in front of the title through IconSpans; any other
        // value sets plain text.
        if (itemsBean.getUser_type() == 1) {
            IconSpans.prependIcon(titleView, R.drawable.icon_tmail, itemsBean.getTitle());
        } else {
            titleView.setText(itemsBean.getTitle());
        }
        priceView.setText("¥"+ itemsBean.getUse_quan_price());
        // A null or empty income value hides both the amount and its label.
        if (!TextUtils.isEmpty(itemsBean.getZhuan_price())) {
            commissionRateView.setText(itemsBean.getZhuan_price());
            commissionRateLeftView.setText("预估收入");
            commissionRateView.setVisibility(VISIBLE);
            commissionRateLeftView.setVisibility(VISIBLE);
        } else {
            commissionRateView.setVisibility(GONE);
            commissionRateLeftView.setVisibility(GONE);

        }
        couponCountView.setText(itemsBean.getCoupon_price() +"元优惠券    " + "余" + itemsBean.getCoupon_remain_count() +"张");
        volumeView.setText("月销"+itemsBean.getVolume()+"件");
        int totalCount = itemsBean.getCoupon_total_count();
        // The bar is 150 dp scaled by remaining / total, multiplying before dividing in int math.
        // At density 3, 450 px * 30 / 100 = 135 px. A total of 0 gives width 0 instead of dividing
        // by zero.
        couponProgress.getLayoutParams().width = totalCount == 0 ? 0
                : DisplayUtils.dpToPx(getContext(), 150) * itemsBean.getCoupon_remain_count() / totalCount;
    }
}
