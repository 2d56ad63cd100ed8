/*
 * Hosts a JavaScript-bridge WebView that opens the URL passed in the launching Intent and lets the
 * page drive the native title bar. Before a URL loads, both at start-up and on each link the page
 * follows, cookies are copied from the app's shared HTTP client into the WebView cookie store,
 * keeping only those whose domain matches the target host. Pages call registered bridge handlers
 * to set the title, close the screen, open another instance of this screen, or replace the
 * right-hand title-bar buttons. File inputs open an image picker, and its result is handed back to
 * whichever of the two pending WebView callbacks is set.
 */
package com.norvonix.partner.activity;

import okhttp3.Cookie;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvonix.partner.R;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.cookie.CookieJarImpl;
import com.norvonix.partner.framework.image.ImageLoader2;
import com.norvonix.partner.util.DeviceInfoHelper;
import com.norvonix.partner.util.DisplayUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用webView
 */
public class CommonWebActivity extends BaseActivity {

    private static final String TAG = "CommonWebActivity";

    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;

    private BridgeWebView webView;

    private WebSettings webSettings;

    private View backView;
    private View closeView;
    private TextView titleView;
    private View titleDivider;

    private ProgressBar progressBar;

    /**
     * Caller-supplied code read from EXTRA_REQUEST_CODE; stays -1 when the Intent does not carry
     * one.
     */
    private int requestCode = -1;

    public static final String EXTRA_COMMON_URL = "common_url";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_URL = "url";
    //--------------start设置右上角buttons-------------------------

    private LinearLayout rightButtonsContainer;

    /**
     * Button descriptions last sent by the page; updateRightButtons turns them into views.
     */
    private ArrayList<RightButtonInfo> rightButtons = new ArrayList<>();


    private ValueCallback<Uri> fileCallback;//文件上传回调
    private ValueCallback<Uri[]> fileCallbackLollipop;//Android 5.0以及以上处理回调

    /**
     * The settings and bridge handlers must be in place before loadUrlFromIntent runs last, so the
     * first page already has JavaScript, DOM storage and its handlers available.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);

        webView = findViewById(R.id.common_web_view);

        titleView = findViewById(R.id.web_title_tv);
        titleDivider = findViewById(R.id.web_divider);
        backView = findViewById(R.id.web_back);
        // Mirrors onKeyDown, so the on-screen arrow and the hardware back key step through page
        // history the same way.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // as the back key: a page visited before goes back first
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });


        closeView = findViewById(R.id.web_close);
        // Unlike the back arrow, close leaves the screen at once, whatever the page history holds.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        rightButtonsContainer = findViewById(R.id.right_buttons_container);
        progressBar = findViewById(R.id.common_web_pb);
        webSettings = webView.getSettings();
        String userAgent = webView.getSettings().getUserAgentString();

        // A space, a fixed token and the app version name are appended to the stock user agent, so
        // pages can tell they run inside this app.
        userAgent += " banma-partner/" + DeviceInfoHelper.getVersionName(getApplicationContext());
        webView.getSettings().setUserAgentString(userAgent);

        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network, so pages are never shown from the
        // WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setDefaultHandler(new DefaultHandler());

        registerJsHandlers();

        webView.setWebViewClient(new CommonWebViewClient(webView));
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar is hidden only at 100; onPageStarted in CommonWebViewClient shows it
                // again for the next page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    titleDivider.setVisibility(View.VISIBLE);
                }
            }

            // These openFileChooser overloads have no @Override because they are not in the public
            // WebChromeClient API; older WebViews call them by signature and expect a single Uri
            // back.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                fileCallback = uploadMsg;
                launchFileChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                fileCallback = uploadMsg;
                launchFileChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                fileCallback = uploadMsg;
                launchFileChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileCallbackLollipop = filePathCallback;
                launchFileChooser();
                return true;
            }
        });

        loadUrlFromIntent();
    }

    /**
     * EXTRA_COMMON_URL wins over EXTRA_URL. With neither, url stays empty, syncCookies finds no
     * host and copies no cookie, and that empty string is loaded.
     */
    private void loadUrlFromIntent() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            String url = "";
            if (intent.hasExtra(EXTRA_COMMON_URL)) {
                url = intent.getStringExtra(EXTRA_COMMON_URL);
            } else if (intent.hasExtra(EXTRA_URL)) {
                url = intent.getStringExtra(EXTRA_URL);
            }
            syncCookies(getApplicationContext(), url);
            webView.loadUrl(url);
            requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows callers to pass a non-Activity Context. Each call opens a new
     * instance, which is how the load_page handler stacks pages.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_COMMON_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the back key with history to return to is consumed here; any other key, or back on
        // the first page, goes to the default handling and closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Before destroy(), the view loads a blank page, drops its history and is detached
            // from its parent, so nothing in the layout still refers to it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if (requestCode == -1) {

        } else if (requestCode == 1) {

        } else if (requestCode == 2) {

        }
        super.onDestroy();
    }

    /**
     * Called from loadUrlFromIntent and from CommonWebViewClient for each followed link. Cookies
     * come from the shared HttpClient, whose call factory is cast to CookieJarImpl, so that client
     * must be built with that cookie jar.
     */
    public void syncCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Only before the first page: a navigation keeps the cookies the site has set.
        if (webView.getUrl() == null) {
            cookieManager.removeSessionCookie(); // 移除
            cookieManager.removeAllCookie();
        }
        List<Cookie> cookies = ((CookieJarImpl) HttpClient.getInstance(getApplicationContext()).getCallFactory()).getCookies();
        // A missing URL gives a null host, and hostMatchesDomain then rejects every cookie.
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        StringBuffer sb = new StringBuffer();
        for (Cookie cookie : cookies) {
            String name = cookie.name();
            String value = cookie.value();
            String domain = cookie.domain();
            // A cookie is copied only when its name, value and domain are all non-empty and its
            // domain covers the target host.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(domain)
                    && hostMatchesDomain(host, domain)) {
                sb.append(name + "=");
                sb.append(value + ";");
            }
        }

        // The buffer holds pairs like "a=1;b=2;"; splitting on ";" drops the trailing empty part
        // and sets each pair separately for the URL.
        String[] cookiePairs = sb.toString().split(";");
        for (String cookiePair : cookiePairs) {
            cookieManager.setCookie(url, cookiePair);
        }
        // Before Lollipop, cookies reach storage through CookieSyncManager.sync(); later versions
        // use CookieManager.flush() instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Case-insensitive domain test with one leading dot ignored. For example, host "m.example.com"
     * against ".example.com" becomes "example.com" and matches by suffix. "example.com" matches
     * itself. "badexample.com" fails, because the suffix must start with a dot.
     */
    private static boolean hostMatchesDomain(String host, String domain) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.US);
        String lowerDomain = domain.toLowerCase(Locale.US);
        if (lowerDomain.startsWith(".")) {
            lowerDomain = lowerDomain.substring(1);
        }
        // A domain that was only "." becomes empty after stripping and is rejected here, rather
        // than matching every host through the suffix test.
        return !lowerDomain.isEmpty() && (lowerHost.equals(lowerDomain) || lowerHost.endsWith("." + lowerDomain));
    }

    private void registerJsHandlers() {
        // Each handler receives the page's JSON string as data. Malformed JSON is only logged, and
        // none of them answers through callBackFunction.
        webView.registerHandler("set_title", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String title = jsonObject.optString("title", "");
                    titleView.setText(title);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("go_back", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("load_page", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String title = jsonObject.optString("title", "");
                    String url = jsonObject.optString("url", "");
                    int clearHistory = jsonObject.optInt("clear_history", 0);
                    // Only "url" is passed on; it opens in a new instance of this screen, leaving
                    // the current page below it on the back stack.
                    CommonWebActivity.start(CommonWebActivity.this, url);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("set_titlebar_right_btns", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                // The list is emptied and the container cleared before parsing, because
                // updateRightButtons only adds views when the list is non-empty. Without this, new
                // buttons would pile onto the old ones, and a failed parse leaves the bar empty.
                rightButtons.clear();
                updateRightButtons();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray btns = jsonObject.optJSONArray("buttons");
                    if (btns != null) {
                        for (int i = 0; i < btns.length(); i++) {
                            // Each entry's "pic" becomes the icon and its "js" the code run on
                            // tap; missing keys default to empty strings.
                            JSONObject btn = btns.optJSONObject(i);
                            RightButtonInfo info = new RightButtonInfo();
                            info.buttonId = btn.optString("id", "");
                            info.picUrl = btn.optString("pic", "");
                            info.buttonTitle = btn.optString("title", "");
                            info.jsCode = btn.optString("js", "");
                            rightButtons.add(info);
                        }
                    }
                    updateRightButtons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateRightButtons() {
        if (rightButtons == null || rightButtons.isEmpty()) {
            rightButtonsContainer.removeAllViews();
        } else {
            for (final CommonWebActivity.RightButtonInfo info : rightButtons) {
                // Each button is a 44dp square ImageView. A tap runs the entry's jsCode in the
                // current page through a "javascript:" URL, and the icon comes from picUrl.
                ImageView button = new ImageView(this);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.loadUrl("javascript:" + info.jsCode);
                    }
                });
                button.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp2px(this, 44.0F), DisplayUtils.dp2px(this, 44.0F)));
                rightButtonsContainer.addView(button);
                ImageLoader2.getInstance().load(button, info.picUrl);
            }
        }
    }

    /**
     * @description Start file chooser activity
     */
    private void launchFileChooser() {
        // One picker serves every file-input callback. It always asks for openable image content,
        // whatever accept type the page gave.
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(chooserIntent, "Image Chooser"), FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // fileCallbackLollipop is checked first. The single-Uri callback gets the picked URI, or
        // null when the user cancels, and is then cleared so it is answered only once.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && (fileCallback != null || fileCallbackLollipop != null)) {
            Uri result = null;
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }

            if (fileCallbackLollipop != null) {
                handleChooserResult(requestCode, resultCode, data);
            } else if (fileCallback != null) {
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }

        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || fileCallbackLollipop == null)
            return;

        Uri[] results = null;

        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    // Multi-select results arrive as ClipData; each item's URI fills one slot, so
                    // three picked images give an array of three.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        fileCallbackLollipop.onReceiveValue(results);
        fileCallbackLollipop = null;
    }

    private class RightButtonInfo {
        String buttonId;
        String picUrl;
        String buttonTitle;
        String jsCode;
    }

    /**
     * Adds cookie syncing before each link the page follows, and re-shows the progress bar when a
     * page starts, on top of the bridge client's own URL handling.
     */
    private class CommonWebViewClient extends BridgeWebViewClient {
        public CommonWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            syncCookies(getApplicationContext(), url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
