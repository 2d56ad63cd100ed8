/*
 * A ViewPager whose touch dispatch, touch handling and intercept calls catch any Exception from
 * the base class, print its stack trace and return false instead of letting it propagate.
 */
package com.norvonix.common.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try{
			return super.dispatchTouchEvent(ev);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
			return super.onTouchEvent(ev);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try{
			// Returning false here leaves the gesture with the child views.
			return super.onInterceptTouchEvent(ev);
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
}
