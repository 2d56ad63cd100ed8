/*
 * Builds one shared OkHttpClient for the app and hands out fluent request builders bound to it.
 * The constructor makes a DefaultCallFactory both the cookie jar (backed by PersistentCookieJar)
 * and the source of the dispatcher, then adds a 401 authenticator, two application interceptors
 * and two network interceptors. Request builders keep a reference back to this object and send
 * through getClient(), so each of their calls passes through that chain. Cancelling by tag scans
 * the same dispatcher that runs those calls.
 */
package com.norvonix.partner.framework.http;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvonix.partner.framework.auth.TokenRefreshInterceptor;
import com.norvonix.partner.framework.http.factory.CallFactory;
import com.norvonix.partner.framework.http.factory.DefaultCallFactory;
import com.norvonix.partner.framework.http.factory.parser.ResponseParser;
import com.norvonix.partner.framework.http.factory.cookie.PersistentCookieJar;
import com.norvonix.partner.framework.http.network.NetworkInterceptor;
import com.norvonix.partner.framework.http.interceptor.ContextInterceptor;
import com.norvonix.partner.framework.http.request.DeleteRequest;
import com.norvonix.partner.framework.http.request.GenericRequest;
import com.norvonix.partner.framework.http.request.GetRequest;
import com.norvonix.partner.framework.http.request.HeadRequest;
import com.norvonix.partner.framework.http.request.PatchRequest;
import com.norvonix.partner.framework.http.request.PostRequest;
import com.norvonix.partner.framework.http.request.PutRequest;
import com.norvonix.partner.framework.http.request.UploadRequest;
import com.norvonix.partner.util.DeviceInfoHelper;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.IOException;

/**
 * http请求统一入口
 */
public class HttpClient {

    private static final String TAG = "HttpProxy";

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread; it is created when
     * the class loads, before any instance exists.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient client;

    private DefaultCallFactory callFactory;

    private Context context;

    /**
     * volatile, so a thread that sees a non-null value in the unlocked check also sees the fully
     * built client.
     */
    private static volatile HttpClient instance;

    /**
     * 获取单例
     */
    public static HttpClient getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads that both saw null from each building a client. Only the
        // first caller's context is used; later arguments are ignored.
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(context);
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    private HttpClient(final Context context) {
        this.context = context;
        callFactory = new DefaultCallFactory(new ResponseParser(), new PersistentCookieJar(context.getApplicationContext()));
        // Application interceptors run once per call in the order added, outside the
        // authenticator's 401 handling; network interceptors run for each network attempt, and
        // Stetho, added last, sees the request after NetworkInterceptor has changed it.
        client = new OkHttpClient.Builder()
                .cookieJar(callFactory)
                .dispatcher(callFactory.dispatcher())
                // A 401 answer makes it broadcast the token action; MainActivity then logs out.
                .authenticator(new TokenRefreshInterceptor(context.getApplicationContext()))
                .addInterceptor(new ContextInterceptor(context.getApplicationContext()))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // The header is rebuilt for every call, and addHeader appends rather than
                        // replaces, so a User-Agent already set on the request stays beside this
                        // one.
                        return chain.proceed(chain.request().newBuilder().addHeader("User-Agent", buildUserAgent(context)).build());
                    }
                })
                .addNetworkInterceptor(new NetworkInterceptor(context.getApplicationContext()))
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
        configure(client);
    }

    private void configure(OkHttpClient client) {
    }

    /**
     * Joins five fields with "|": a fixed app token, the device id, "Android", the UMENG_CHANNEL
     * meta-data value and the version name, giving "demoapp|<id>|Android|<channel>|<version>".
     */
    private String buildUserAgent(Context context) {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("demoapp");
        userAgent.append("|");
        userAgent.append(DeviceInfoHelper.getDeviceId(context)).append("|");
        userAgent.append("Android").append("|");
        userAgent.append(DeviceInfoHelper.getMetaData(context, "UMENG_CHANNEL")).append("|");
        // If the package lookup throws, the literal text "null" fills the last field, so the
        // string keeps its five fields.
        String versionName = "null";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        userAgent.append(versionName);
        return userAgent.toString();
    }
    /**
     * 构造GET请求
     */
    public GetRequest get() {
        // GET, POST and generic builders start with p_t already set; a later addParam with the
        // same key replaces it, while PUT, PATCH and DELETE get no default.
        return new GetRequest(this).addParam("p_t", "demoapp");
    }

    /**
     * 构造POST请求
     */
    public PostRequest post() {
        return new PostRequest(this).addParam("p_t", "demoapp");
    }

    /**
     * 构造Put请求
     */
    public PutRequest put() {
        return new PutRequest(this);
    }

    /**
     * 构造Patch请求
     */
    public PatchRequest patch() {
        return new PatchRequest(this);
    }

    /**
     * 构造Delete请求
     */
    public DeleteRequest delete() {
        return new DeleteRequest(this);
    }

    /**
     * 构造通用Request请求
     */
    public GenericRequest request() {
        return new GenericRequest(this).addParam("p_t", "demoapp");
    }

    /**
     * 构造Head请求
     */
    public HeadRequest head() {
        return new HeadRequest(this);
    }

    /**
     * 构造上传请求 (multipart)
     */
    public UploadRequest upload() {
        return new UploadRequest(this);
    }

    /**
     * 取消指定tag的Call请求
     *
     * @param tag tag
     */
    public void cancelTag(Object tag) {
        // client.dispatcher() is the factory's dispatcher handed to the builder, so queued and
        // running calls of this client are both checked. equals is called on tag, so a null tag
        // throws.
        Dispatcher dispatcher = client.dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
        for (Call call : dispatcher.runningCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
    }

    /**
     * 取消所有的Call请求
     */
    public void cancelAll() {
        // Cancellation goes through the call factory, whose dispatcher runs all the client's calls.
        if (callFactory != null) {
            callFactory.cancelAll();
        }
    }

    public CallFactory getCallFactory() {
        return callFactory;
    }

}
