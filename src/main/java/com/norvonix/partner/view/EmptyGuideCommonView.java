/*
 * A placeholder for screens with nothing to list. It starts invisible. setEmptyType() picks the
 * image and text for "no data" or "no network", and show() defers the work to the thread's message
 * queue. There the view is resized to the space left in its parent and then made visible. The
 * builder-style return lets the two calls be chained.
 */
package com.norvonix.partner.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.util.ViewHeightAdjuster;

public class EmptyGuideCommonView extends RelativeLayout {

    /**
     * setEmptyType() compares against these two values; any other value leaves the current image
     * and text untouched.
     */
    public static int TYPE_NO_NET = 1;
    public static int TYPE_NO_DATA = 0;

    private ImageView imageView;
    private TextView textView;

    public EmptyGuideCommonView(Context context) {
        super(context);
        initView(context);
    }

    public EmptyGuideCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public EmptyGuideCommonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_common_empty, this);

        imageView = (ImageView) findViewById(R.id.empty_iv);
        textView = (TextView) findViewById(R.id.empty_tv);
        // INVISIBLE keeps the view's space in the layout while it waits to be shown.
        setVisibility(INVISIBLE);
    }

    /**
     * Returns this, so a call like setEmptyType(TYPE_NO_NET).show(false) can be chained.
     */
    public EmptyGuideCommonView setEmptyType(int type) {
        if (type == TYPE_NO_DATA) {
            imageView.setImageResource(R.drawable.empty_no_data);
            textView.setText("暂无相关数据");
        } else if (type == TYPE_NO_NET) {
            imageView.setImageResource(R.drawable.empty_no_net);
            textView.setText("网络异常，请稍后再试");
        }
        return this;
    }

    /**
     * Every call goes through postShow(), so the view never becomes visible synchronously.
     */
    public void show(boolean animation) {
        postShow();
    }

    // 在下一次消息循环中调整高度并显示
    private void postShow() {
        // new Handler() binds to the calling thread's Looper, so show() must be called on a thread
        // that has one. getParent() is read only when the runnable runs, so the view must be
        // attached to a ViewGroup by then.
        new Handler().post(new Runnable() {
            @Override public void run() {
                ViewHeightAdjuster.adjustHeightToRemaining((ViewGroup) getParent(), EmptyGuideCommonView.this);
                setVisibility(VISIBLE);
            }
        });
    }
}
