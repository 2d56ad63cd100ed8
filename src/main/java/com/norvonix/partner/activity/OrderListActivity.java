/*
 * Shows orders in four swipeable tabs, one OrderFragment per order type. onCreate reads the date
 * and state extras from the launching intent, builds the type list and its fragments from that
 * date, then wires the ViewPager and tab strip to them. initData must run before initViews because
 * the adapter reads the fragments and orderTypes lists. Tapping a tab scrolls the pager to it, and
 * the back view goes through onBackPressed.
 */
package com.norvonix.partner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norvonix.common.view.PageSlidingIndicator;
import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.bean.OrderType;
import com.norvonix.partner.fragment.OrderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "OrderListActivity";
	
	private PageSlidingIndicator tabStrip;
	private ViewPager viewPager;
	private OrderPagerAdapter pagerAdapter;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<OrderType> orderTypes;
	private int state = 0;
	private String date = "";
	private TextView ordersDateView;
	private TextView historyEntrance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		// Looked up before parseIntent, which writes the date into it only when it is non-null.
		ordersDateView = findViewById(R.id.orders_date);
		parseIntent();
		initData();
		initViews();
	}

	private void initViews() {
		tabStrip = (PageSlidingIndicator) findViewById(R.id.order_tabstrip);
		viewPager = (ViewPager) findViewById(R.id.order_viewpager);
		pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager());
		// With four tabs, a limit of 3 pages on each side keeps every fragment alive once created,
		// so swiping never rebuilds a list.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnTabItemClick(new PageSlidingIndicator.TabItemOnClick() {
			@Override
			public void onTabClick(int position) {
				viewPager.setCurrentItem(position, true);
			}
		});
		
		findViewById(R.id.back).setOnClickListener(this);
		historyEntrance = (TextView) findViewById(R.id.history_entrance);
		historyEntrance.setOnClickListener(this);
	}
	
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			try {
				date = intent.getStringExtra("date") == null ? "" : intent.getStringExtra("date");
			} catch (Exception e) {
				date = "";
				e.printStackTrace();
			}
			try {
				// A missing extra gives parseInt null, which throws, as does any non-numeric text;
				// both fall back to 0.
				state = Integer.parseInt(intent.getStringExtra("state"));
			} catch (Exception e) {
				e.printStackTrace();
				state = 0;
			}
			if (null != ordersDateView) {
				ordersDateView.setText(date);
			}
		}
	}
	
	private void initData() {
		orderTypes = new ArrayList<OrderType>();
		orderTypes.add(new OrderType("全部", "", date));
		orderTypes.add(new OrderType("已付款", "1", date));
		orderTypes.add(new OrderType("确认收货", "2", date));
		orderTypes.add(new OrderType("已取消", "3", date));
		
		// Each fragment gets its OrderType as the serialized "bean" argument, in the same order as
		// orderTypes, so page titles line up with pages.
		for (int i=0; i<orderTypes.size(); i++) {
			OrderFragment fragment = new OrderFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("bean", orderTypes.get(i));
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Serves the prebuilt fragments by position; getPageTitle supplies the tab strip's labels from
	 * the matching OrderType.
	 */
	public class OrderPagerAdapter extends FragmentPagerAdapter {
		FragmentManager fragmentManager;
		public OrderPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return orderTypes.get(position).getTitle();
		}
	}
}
