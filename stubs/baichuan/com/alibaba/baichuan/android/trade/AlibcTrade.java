/*
 * Stand-in for the Alibaba Baichuan trade SDK: shows a trade page by opening its address with
 * an ACTION_VIEW intent, and reports to the callback whether it opened.
 */
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;

import java.util.Map;

public class AlibcTrade {

    /** Code reported when no app can show the page. */
    private static final int NO_APP = 1;

    public static void show(Activity activity, AlibcBasePage page, AlibcShowParams showParams, Object taokeParams,
                            Map<String, String> trackParams, AlibcTradeCallback callback) {
        String url = page.getUrl();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            callback.onFailure(NO_APP, e.getMessage());
            return;
        }
        callback.onTradeSuccess(new AlibcTradeResult());
    }
}
