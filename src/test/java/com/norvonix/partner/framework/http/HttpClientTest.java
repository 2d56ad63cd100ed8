package com.norvonix.partner.framework.http;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvonix.partner.api.AuthKeys;
import com.norvonix.partner.bean.VerifyCode;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.callback.StringCallback;
import com.norvonix.partner.framework.http.cookie.CookieJarImpl;
import com.norvonix.partner.framework.http.factory.cookie.PersistentCookieJar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okio.Okio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HTTP client against a small server on this machine (http://localhost). */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private static HttpServer server;
    private static final Map<String, String> seen = new ConcurrentHashMap<>();
    private static volatile CountDownLatch arrived, release;
    private static final AtomicReference<String> progress = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", HttpClientTest::answer);
            server.start();
        }
        arrived = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Field instance = HttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh client on this test's application
        app = RuntimeEnvironment.getApplication();
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8();
        seen.put("Cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        seen.put("User-Agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        int status = 200;
        if (path.equals("/login")) exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
        if (path.equals("/expired")) status = 401;
        if (path.equals("/slow")) {
            arrived.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }
        String title = exchange.getRequestMethod() + " " + (query != null ? query : body);
        byte[] out = new Gson().toJson(Collections.singletonMap("results", Collections.singletonMap("title", title)))
                .getBytes(StandardCharsets.UTF_8);
        try {
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (java.io.IOException ignored) { // a cancelled call has hung up
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void await(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records "code title onMainThread", or "failure code", and the upload's "sent/total". */
    private static ResponseCallback<VerifyCode> into(final AtomicReference<String> result) {
        return new ResponseCallback<VerifyCode>() {
            @Override
            public void onSuccess(int code, VerifyCode bean) {
                result.set(code + " " + bean.getResults().getTitle() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFailure(int code, String msg) {
                result.set("failure " + code);
            }

            @Override
            public void onProgress(long sent, long total) {
                progress.set(sent + "/" + total);
            }
        };
    }

    @Test
    public void getWithParamsIsParsedIntoTheBeanOnTheMainThread() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        HttpClient.getInstance(app).get().url(url("/echo")).param("mobile", "138").execute(into(result));
        await(result);
        assertEquals("200 GET p_t=demoapp&mobile=138 true", result.get());
        assertTrue(seen.get("User-Agent").startsWith("demoapp|"));
    }

    @Test
    public void postSendsTheParamsAsAForm() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        HttpClient.getInstance(app).post().setUrl(url("/echo")).addParam("a", "1").enqueue(new StringCallback() {
            @Override
            public void onSuccess(int code, String body) {
                result.set(body);
            }

            @Override
            public void onFailure(int code, String msg) {
                result.set("failure " + code);
            }
        });
        await(result);
        assertEquals("POST p_t=demoapp&a=1", new Gson().fromJson(result.get(), VerifyCode.class).getResults().getTitle());
    }

    @Test
    public void uploadSendsParamsAndFileAsMultipartAndReportsProgress() throws Exception {
        File file = new File(app.getCacheDir(), "tianbao_upload");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("picture-bytes");
        }
        AtomicReference<String> result = new AtomicReference<>();
        HttpClient.getInstance(app).upload().setUrl(url("/echo")).addFile("imagefile", file)
                .addParam("chanel", "tianbao").enqueue(into(result));
        await(result);
        String title = result.get();
        assertTrue(title, title.startsWith("200 POST ") && title.contains("name=\"chanel\"")
                && title.contains("tianbao") && title.contains("filename=\"tianbao_upload\"") && title.contains("picture-bytes"));
        String[] sentOfTotal = progress.get().split("/");
        assertEquals(sentOfTotal[1], sentOfTotal[0]);
    }

    @Test
    public void failuresReachOnFailureWithCodeZero() throws Exception {
        AtomicReference<String> unknownHost = new AtomicReference<>();
        HttpClient.getInstance(app).get().url("http://no-such-host.invalid/x").enqueue(into(unknownHost));
        AtomicReference<String> noUrl = new AtomicReference<>();
        HttpClient.getInstance(app).post().enqueue(into(noUrl));
        assertEquals("failure 0", noUrl.get());
        await(unknownHost);
        assertEquals("failure 0", unknownHost.get());
    }

    @Test
    public void cancelTagAndCancelAllStopTheirCalls() throws Exception {
        Object view = new Object();
        AtomicReference<String> first = new AtomicReference<>();
        HttpClient.getInstance(app).get().cancelTag(view).url(url("/slow")).enqueue(into(first));
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        AtomicReference<String> latest = new AtomicReference<>();
        HttpClient.getInstance(app).get().cancelTag(view).url(url("/echo")).enqueue(into(latest));
        await(first);
        await(latest);
        assertEquals("failure 0", first.get());
        assertTrue(latest.get().startsWith("200 "));

        arrived = new CountDownLatch(1);
        AtomicReference<String> other = new AtomicReference<>();
        HttpClient.getInstance(app).get().url(url("/slow")).enqueue(into(other));
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        HttpClient.getInstance(app).cancelAll();
        await(other);
        assertEquals("failure 0", other.get());
        release.countDown();
    }

    @Test
    public void aCookieIsSentBackSharedWithTheWebViewAndKept() throws Exception {
        AtomicReference<String> login = new AtomicReference<>();
        HttpClient.getInstance(app).get().url(url("/login")).enqueue(into(login));
        await(login);
        AtomicReference<String> next = new AtomicReference<>();
        HttpClient.getInstance(app).get().url(url("/echo")).enqueue(into(next));
        await(next);
        assertEquals("sid=abc", seen.get("Cookie"));
        assertEquals("sid", ((CookieJarImpl) HttpClient.getInstance(app).getCallFactory()).getCookies().get(0).name());
        assertEquals("abc", new PersistentCookieJar(app).getCookies().get(0).value()); // after a restart
    }

    @Test
    public void a401BroadcastsTheTokenAction() throws Exception {
        final AtomicReference<String> broadcast = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.set(intent.getAction());
            }
        }, new IntentFilter(AuthKeys.TOKEN_KEY));
        AtomicReference<String> result = new AtomicReference<>();
        HttpClient.getInstance(app).get().url(url("/expired")).enqueue(into(result));
        await(result);
        await(broadcast);
        assertTrue(result.get().startsWith("401 "));
        assertEquals(AuthKeys.TOKEN_KEY, broadcast.get());
    }
}
