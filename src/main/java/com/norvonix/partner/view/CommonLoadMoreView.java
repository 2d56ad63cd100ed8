/*
 * A list footer that switches between loading, more, no-more, no-network and error states. Each
 * show method sets the label text, makes the label visible and shows or hides the progress bar.
 * Only showLoading() shows the bar. A new footer starts in the "more" state. hideFooter() hides
 * both children but leaves the view's own visibility as it is.
 */
package com.norvonix.partner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.util.DisplayUtils;

public class CommonLoadMoreView extends RelativeLayout {

    protected TextView textView;
    private ProgressBar progressBar;

    public CommonLoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CommonLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CommonLoadMoreView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_common_load_more, this);

        // All three constructors funnel into initView(), so both fields are set whatever way the
        // view is built.
        textView = (TextView) findViewById(R.id.common_load_more_tv);
        progressBar = (ProgressBar) findViewById(R.id.more_pb);
        progressBar.setIndeterminate(false);

        DisplayUtils.dpToPx(context, 20);
        // A freshly built footer starts in the "more" state, with its label visible and the bar
        // hidden.
        showLoadMore();
    }

    /**
     * Only the label text changes here; visibility and the bar stay as the last show call left
     * them, and the next show call overwrites the text.
     */
    public void setText(int res) {
        textView.setText(res);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * This is the only state that shows the progress bar; every other show method hides it.
     */
    public void showLoading() {
        textView.setText("加载中....");
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void showLoadMore() {
        textView.setText("更多...");
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    public void showNoMore() {
        textView.setText("没有更多了");
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    /**
     * The footer itself keeps its own visibility; only its label and bar are hidden.
     */
    public void hideFooter() {
        progressBar.setVisibility(GONE);
        textView.setVisibility(GONE);
    }

    public void showNoNetwork() {
        textView.setText("还没联网哦，去设置网络吧");
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    public void showError() {
        textView.setText("网络出错了,请点击重试");
        textView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

}
