/*
 * Shows one product's detail page inside a scroll view: a square image pager with a page counter,
 * price, title, sales count, an optional coupon row, a struck-through reserve price, a text
 * description and a vertical stack of detail pictures. onCreateView inflates the layout, looks up
 * the views and wires the listeners. The host activity then pushes data in through bindDetail,
 * which fills the views and appends image URLs to the list that the pager adapter reads. Scrolling
 * shows a back-to-top button once the detail-picture section nears the top. scrollToTop and
 * scrollToInfo let the host move the scroll position. The coupon row casts the context to
 * DetailActivity, so the fragment works only inside that activity.
 */
package com.norvonix.partner.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvonix.common.view.ViewPagerFixed;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.activity.DetailActivity;
import com.norvonix.partner.bean.Detail;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.framework.image.target.ImageCallback;
import com.norvonix.partner.util.DisplayUtils;
import com.norvonix.partner.util.IconSpans;
import com.norvonix.partner.view.ObservableScrollView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetTextI18n") public class DetailInfoFragment extends BaseFragment {
    private TextView priceView, titleView, labelView;
    private TextView descriptionView;
    private TextView countView, pageNumView, couponInfoView, couponOrgView, reservePriceView;
    private ViewPagerFixed viewPager;
    /**
     * Shared by the pager adapter and the page counter; getCount reads its size, so every change
     * must be followed by notifyDataSetChanged or the pager and list fall out of step.
     */
    private List<String> imageUrls = new ArrayList<>();

    private LinearLayout couponLayer, picsContainer, detailLayer, descriptionLayer, commentLayer, contentLayer,
	 layerInfo;
    private ImageView topButton;
    private ObservableScrollView scrollView;

    /**
     * The Bundle is empty; nothing in this fragment reads arguments.
     */
    public static DetailInfoFragment newInstance() {
	 DetailInfoFragment fragment = new DetailInfoFragment();
	 Bundle args = new Bundle();
	 fragment.setArguments(args);
	 return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 View view = inflater.inflate(R.layout.detail_info, container, false);
	 initViews(view);
	 setListeners();
	 return view;
    }

    private void initViews(View view) {
	 scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
	 topButton = (ImageView) view.findViewById(R.id.top);
	 topButton.setVisibility(View.GONE);
	 viewPager = (ViewPagerFixed) view.findViewById(R.id.detail_viewpager);
	 // Pager height is set to the screen width in pixels, e.g. 1080 px tall on a 1080 px wide
	 // screen.
	 viewPager.getLayoutParams().height = DisplayUtils.screenWidth;
	 viewPager.setAdapter(new ImagePagerAdapter());
	 priceView = (TextView) view.findViewById(R.id.detail_price);
	 titleView = (TextView) view.findViewById(R.id.detail_title);
	 countView = (TextView) view.findViewById(R.id.detail_count);
	 pageNumView = (TextView) view.findViewById(R.id.detail_viewpager_num);
	 couponInfoView = (TextView) view.findViewById(R.id.detail_coupon_info);
	 couponOrgView = (TextView) view.findViewById(R.id.detail_coupon_org);
	 reservePriceView = (TextView) view.findViewById(R.id.detail_reserve_price);
	 labelView = (TextView) view.findViewById(R.id.detail_label);
	 detailLayer = (LinearLayout) view.findViewById(R.id.detail_detai);
	 couponLayer = (LinearLayout) view.findViewById(R.id.detail_coupon_layer);
	 picsContainer = (LinearLayout) view.findViewById(R.id.detail_pics_container);
	 descriptionLayer = (LinearLayout) view.findViewById(R.id.detail_item_description_layer);
	 commentLayer = (LinearLayout) view.findViewById(R.id.detail_comment_layer);
	 contentLayer = (LinearLayout) view.findViewById(R.id.detail_layer);
	 layerInfo = (LinearLayout) view.findViewById(R.id.detail_layer_info);
	 descriptionView = (TextView) view.findViewById(R.id.detail_item_description);
	 viewPager.getAdapter().notifyDataSetChanged();
	 // At creation imageUrls is normally empty, giving "0/0"; with N URLs on page 0 the text is
	 // "1/N".
	 pageNumView.setText(
	     imageUrls.size() == 0 ? "0/0" : viewPager.getCurrentItem() + 1 + "/" + imageUrls.size());
    }

    public void bindDetail(Detail detail) {
	 // Shows use_quan_price behind the yuan sign.
	 priceView.setText("¥" + detail.results.use_quan_price);
	 // For user_type 1, IconSpans puts an icon drawable before the title text; every other type
	 // gets plain text.
	 if (detail.results.getUser_type() == 1) {
		IconSpans.prependIcon(titleView, R.drawable.icon_tmail, detail.results.getTitle());
	 } else {
		titleView.setText(detail.results.getTitle());
	 }
	 if (detail.results.getUser_type() == 1) {
		IconSpans.prependIcon(titleView, R.drawable.icon_tmail, detail.results.getTitle());
	 } else {
		titleView.setText(detail.results.getTitle());
	 }
	 countView.setText("已售" + detail.results.getVolume() + "件");
	 // The coupon row shows only when coupon_info is non-empty and coupon_price parses to a float
	 // above zero, e.g. "5" gives "5元优惠券" and the label becomes visible, while "0" hides both;
	 // coupon_price must be numeric text or parseFloat throws.
	 if (!TextUtils.isEmpty(detail.results.getCoupon_info()) && !TextUtils.isEmpty(
	     detail.results.coupon_price) && Float.parseFloat(detail.results.coupon_price) > 0) {
		couponInfoView.setText(detail.results.coupon_price + "元优惠券");
		couponOrgView.setText(detail.results.getCoupon_info());
		// The click casts the fragment's context to DetailActivity and starts its buy flow.
		couponLayer.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View view) {
			 ((DetailActivity) getContext()).buy();
		    }
		});
		couponLayer.setVisibility(View.VISIBLE);
		labelView.setText("券后价");
		labelView.setVisibility(View.VISIBLE);
	 } else {
		couponLayer.setVisibility(View.GONE);
		labelView.setText("");
		labelView.setVisibility(View.GONE);
	 }
	 // Runs only for a non-empty reserve price that parses above zero; the view is cleared first
	 // and the span covers the whole string, so "99.00" shows with every character struck through.
	 if (!TextUtils.isEmpty(detail.results.getReserve_price()) && Double.parseDouble(
	     detail.results.getReserve_price()) > 0) {
		reservePriceView.setText("");
		SpannableString spannableString = new SpannableString(detail.results.reserve_price);
		StrikethroughSpan span = new StrikethroughSpan();
		//设置起始位置和结束位置index
		spannableString.setSpan(span, 0, detail.results.reserve_price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		reservePriceView.append(spannableString);
	 }
	 if (detail.results.getSmall_images() != null && detail.results.getSmall_images() != null
	     && detail.results.getSmall_images().size() > 0) {
		// Each URL is appended in turn, and the counter and adapter are refreshed after each one,
		// so on page 0 with three images the counter ends at "1/3".
		for (int i = 0; i < detail.results.getSmall_images().size(); i++) {
		    imageUrls.add(detail.results.getSmall_images().get(i));
		    pageNumView.setText(
			 imageUrls.size() == 0 ? "0/0" : viewPager.getCurrentItem() + 1 + "/" + imageUrls.size());
		    viewPager.getAdapter().notifyDataSetChanged();
		}
	 }
	 // An empty description leaves the layer as the layout defines it; only non-empty text makes
	 // it visible.
	 if (!TextUtils.isEmpty(detail.getResults().item_description)) {
		descriptionLayer.setVisibility(View.VISIBLE);
		descriptionView.setText(detail.getResults().item_description);
	 }
	 if (detail != null && detail.getResults() != null && detail.getResults().getDetail_pics() != null
	     && detail.getResults().getDetail_pics().size() > 0) {
		//添加商品描述图
		addDetailPics(detail.getResults().getDetail_pics());
		detailLayer.setVisibility(View.VISIBLE);
	 } else {
		detailLayer.setVisibility(View.GONE);
	 }
    }

    //商品描述
    private void addDetailPics(List<Detail.ResultsBean.DetailPicsBean> pics) {
	 List<String> urls = new ArrayList<>();
	 for (int i = 0; i < pics.size(); i++) {
		urls.add(pics.get(i).getPic_url());
	 }
	 // Each picture gets its own full-width ImageView, added to picsContainer in list order.
	 for (int i = 0; i < pics.size(); i++) {
		final ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (pics.get(i).getHeight() != 0 && pics.get(i).getWidth() != 0) {
		    int width = DisplayUtils.screenWidth;
		    int height = pics.get(i).getHeight();
		    int picWidth = pics.get(i).getWidth();
		    // Multiplication runs before division, so truncation happens once at the end; e.g. a
		    // 750x1500 picture on a 1080 px screen gets 1500*1080/750 = 2160 px.
		    height = height * DisplayUtils.screenWidth / picWidth;
		    imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		} else {
		    // With no stored size, the bitmap is fetched and its own aspect ratio sizes the view
		    // when it arrives; the view is still added right away, so container order matches list
		    // order.
		    ImageLoader2.getInstance().loadBitmap(getContext(), pics.get(i).getPic_url(), new ImageCallback<Bitmap>() {
			 @Override public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
			     LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.screenWidth,
				  bitmap.getHeight() * DisplayUtils.screenWidth / bitmap.getWidth());
			     imageView.setLayoutParams(lp);
			     imageView.setImageBitmap(bitmap);
			 }
		    });
		}
		picsContainer.addView(imageView);
	 }
    }

    private void setListeners() {
	 viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// position is zero-based, so the first page reads "1/N".
		@Override public void onPageSelected(int position) {
		    if (imageUrls.size() == 0) {
			 pageNumView.setText("0/0");
		    } else {
			 pageNumView.setText(position + 1 + "/" + imageUrls.size());
		    }
		}

		@Override public void onPageScrollStateChanged(int state) {

		}
	 });
	 topButton.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View view) {
		    scrollView.smoothScrollTo(0, 0);
		}
	 });
	 // The top button appears once the value DisplayUtils.getViewTop gives for detailLayer is at
	 // or below 45dp in pixels, and hides otherwise; the visibility checks skip calls that would
	 // change nothing.
	 scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
		@Override
		public void onScroll(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
		    //当滚动到商品介绍区域
		    if (DisplayUtils.getViewTop(getContext(), detailLayer) <= DisplayUtils.dip2px(getContext(), 45)) {
			 if (topButton.getVisibility() == View.GONE) {
			     topButton.setVisibility(View.VISIBLE);
			 }
		    } else {
			 if (topButton.getVisibility() == View.VISIBLE) {
			     topButton.setVisibility(View.GONE);
			 }
		    }
		}
	 });
    }

    public void scrollToTop() {
	 scrollView.smoothScrollTo(0, 0);
    }

    public void scrollToInfo() {
	 // Scrolls to a y offset equal to layerInfo's measured height, which is 0 until that layer has
	 // been measured.
	 scrollView.smoothScrollTo(0, layerInfo.getMeasuredHeight());
    }

    /**
     * Each page is a new ImageView bound to the URL at that position. destroyItem removes the page
     * the pager leaves behind.
     */
    private class ImagePagerAdapter extends PagerAdapter {

	 @Override public int getCount() {
	     return imageUrls.size();
	 }

	 /**
	  * The returned object is the ImageView itself, which is why isViewFromObject can compare by
	  * identity and destroyItem can cast it back to a View.
	  */
	 @Override public final Object instantiateItem(ViewGroup container, int position) {
	     ImageView imageView = new ImageView(container.getContext());
	     ImageLoader2.getInstance().load(imageView, imageUrls.get(position));
	     container.addView(imageView);
	     return imageView;
	 }

	 @Override public boolean isViewFromObject(View view, Object object) {
	     return view == object;
	 }

	 @Override public void destroyItem(ViewGroup container, int position, Object object) {
	     container.removeView((View) object);
	 }
    }
}
