/*
 * Runs HttpClient against a local com.sun HttpServer, started once on a free port and kept for
 * every test. Its handler stores the last request's Cookie, User-Agent and a "method URI
 * content-type [body]" line in static volatile fields, and answers JSON whose results.title echoes
 * the method with the query or body, which Result parses as a VerifyCode. Some paths change the
 * answer: /again replies 408 once, /login sets a cookie and /slow blocks until release. The tests
 * cover GET params, form and multipart bodies, the other methods, upload progress, failures with
 * code zero, cancellation by tag or all, and cookies.
 */
package com.norvonix.partner.framework.http;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.bean.VerifyCode;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.framework.http.callback.StringCallback;
import com.norvonix.partner.framework.http.cookie.CookieJarImpl;
import com.norvonix.partner.framework.http.request.BaseRequest;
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
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The HTTP client against a small server on this machine (http://localhost). */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private static HttpServer server;
    /**
     * Written on a server thread and read on the test thread, hence volatile; each request
     * overwrites them, so they only describe the latest call.
     */
    private static volatile String cookie, userAgent, seen;
    /**
     * arrived tells a test that a /slow request reached the server, and release lets that request
     * answer.
     */
    private static volatile CountDownLatch arrived, release;
    /**
     * Set by the first /again request and never reset, so only the first /again in the run gets
     * the 408.
     */
    private static volatile boolean timedOut;
    private Application app;
    private HttpClient client;

    /** Records "code title onMainThread" or "failure code", and the bytes sent as "sent/total". */
    static class Result extends ResponseCallback<VerifyCode> {
        /**
         * value is set by whichever callback comes and polled by await; progress keeps only the
         * latest report.
         */
        volatile String value, progress;

        @Override
        public void onSuccess(int code, VerifyCode bean) {
            // The last word is true when onSuccess ran on the main looper.
            value = code + " " + bean.getResults().getTitle() + " " + (Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void onFailure(int code, String msg) {
            value = "failure " + code;
        }

        @Override
        public void onProgress(long sent, long total) {
            progress = sent + "/" + total;
        }

        String await() {
            // Runs the main looper until a callback has set value.
            TestSupport.idleUntil(() -> value != null);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is created once and reused; port 0 lets the system pick a free port, which
        // url reads back.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A cached pool lets a blocked /slow handler and later requests be served at the same
            // time, which the tag cancel test needs.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", HttpClientTest::answer);
            server.start();
        }
        // Fresh latches for each test, since an earlier test may have counted the old ones down.
        arrived = new CountDownLatch(1);
        release = new CountDownLatch(1);
        app = RuntimeEnvironment.getApplication();
        client = HttpClient.getInstance(app);
    }

    /** Answers {"results":{"title":"METHOD query-or-body"}}. */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // The whole body is read as UTF-8; it is empty when nothing is sent, which shows as [] in
        // seen.
        String body = Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8();
        cookie = exchange.getRequestHeaders().getFirst("Cookie");
        userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " [" + body + "]";
        if (path.equals("/again") && !timedOut) { // once: the client sends the request again
            timedOut = true;
            // Connection close with length -1 sends a 408 with no body and drops the connection.
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(408, -1);
            exchange.close();
            return;
        }
        // The cookie sid=abc set here is what the cookie test expects on its next request.
        if (path.equals("/login")) exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
        // A /slow request signals arrival, then waits up to five seconds for release, so a call
        // can be cancelled while the server holds it.
        if (path.equals("/slow")) {
            arrived.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }
        // The title is the method plus the raw query if the URL has one, else the body; for GET
        // /echo with mobile=138 it is "GET p_t=demoapp&mobile=138".
        String title = exchange.getRequestMethod() + " " + (query != null ? query : body);
        byte[] out = new Gson().toJson(Collections.singletonMap("results", Collections.singletonMap("title", title)))
                .getBytes("UTF-8");
        try {
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (IOException ignored) { // a cancelled call has hung up
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getWithParamsIsParsedIntoTheBeanOnTheMainThread() throws Exception {
        Result result = new Result();
        client.get().url(url("/echo")).param("mobile", "138").execute(result);
        // The client puts p_t=demoapp before the caller's params, and the parsed result came back
        // on the main thread.
        assertEquals("200 GET p_t=demoapp&mobile=138 true", result.await());
        Result query = new Result();
        client.get().url(url("/echo?s=1")).param("q", "a b&c=d#e").execute(query);
        // A query already in the URL stays first, then p_t, then q, with the space as + and &, =
        // and # percent-escaped so the value cannot split into extra params.
        assertEquals("200 GET s=1&p_t=demoapp&q=a+b%26c%3Dd%23e true", query.await());
        assertTrue(userAgent.startsWith("demoapp|"));
    }

    @Test
    public void postSendsTheParamsAsAForm() throws Exception {
        final String[] body = new String[1];
        client.post().setUrl(url("/echo")).addParam("a", "1").enqueue(new StringCallback() {
            @Override
            public void onSuccess(int code, String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(int code, String msg) {
                body[0] = "failure";
            }
        });
        TestSupport.idleUntil(() -> body[0] != null);
        // The POST body is a form with p_t first and then a=1.
        assertEquals("POST p_t=demoapp&a=1", new Gson().fromJson(body[0], VerifyCode.class).getResults().getTitle());
    }

    /** Sends the request; the status its callback got, then the request as the server saw it. */
    private static String send(BaseRequest<?> request) {
        final String[] code = new String[1];
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                code[0] = String.valueOf(statusCode);
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                code[0] = "failure";
            }
        });
        TestSupport.idleUntil(() -> code[0] != null);
        // seen is read after the callback, so it describes this request.
        return code[0] + " " + seen;
    }

    @Test
    public void putPatchDeleteHeadAndRequestSendTheirMethodAndBody() throws Exception {
        // PUT and PATCH send an empty text/plain body, DELETE and HEAD send no content type, and
        // request() is a GET with its params in the query.
        assertEquals("200 PUT /echo text/plain;charset=utf-8 []", send(client.put().url(url("/echo"))));
        assertEquals("200 PATCH /echo text/plain;charset=utf-8 []", send(client.patch().url(url("/echo"))));
        assertEquals("200 DELETE /echo null []", send(client.delete().url(url("/echo"))));
        assertEquals("200 HEAD /echo null []", send(client.head().url(url("/echo"))));
        assertEquals("200 GET /echo?p_t=demoapp&q=a+b null []",
                send(client.request().url(url("/echo")).param("q", "a b")));
    }

    @Test
    public void uploadSendsParamsAndFileAsMultipartAndReportsProgress() throws Exception {
        // A file in the app cache with known bytes, so the multipart body echoed back can be
        // searched for them.
        File file = new File(app.getCacheDir(), "tianbao_upload");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("picture-bytes");
        }
        Result result = new Result();
        client.upload().setUrl(url("/echo")).addFile("imagefile", file).addParam("chanel", "tianbao").enqueue(result);
        String title = result.await();
        // The multipart body is echoed as the title, so the part name, the file name and the file
        // content are all looked for in it.
        assertTrue(title, title.startsWith("200 POST ") && title.contains("name=\"chanel\"") && title.contains("tianbao")
                && title.contains("filename=\"tianbao_upload\"") && title.contains("picture-bytes"));
        String[] sentOfTotal = result.progress.split("/");
        // The last report must have sent equal to total, so the whole body was counted.
        assertEquals(sentOfTotal[1], sentOfTotal[0]);
        // sent again after a 408: the whole body again, counted afresh
        Result again = new Result();
        // Only the first /again of the run gets the 408, so this upload is the one that is sent
        // twice.
        client.upload().setUrl(url("/again")).addFile("imagefile", file).enqueue(again);
        assertTrue(again.await(), again.value.contains("picture-bytes"));
        sentOfTotal = again.progress.split("/");
        assertEquals(sentOfTotal[1], sentOfTotal[0]);
    }

    @Test
    public void failuresReachOnFailureWithCodeZero() throws Exception {
        // An unknown host fails later, while a POST with no URL fails at once, which is why noUrl
        // is read without waiting.
        Result unknownHost = new Result();
        client.get().url("http://no-such-host.invalid/x").enqueue(unknownHost);
        Result noUrl = new Result();
        client.post().enqueue(noUrl);
        assertEquals("failure 0", noUrl.value);
        assertEquals("failure 0", unknownHost.await());
    }

    @Test
    public void cancelTagAndCancelAllStopTheirCalls() throws Exception {
        // Both calls share one tag object; starting the second cancels the first while its /slow
        // request is held, and the second still succeeds.
        Object view = new Object();
        Result first = new Result();
        client.get().cancelTag(view).url(url("/slow")).enqueue(first);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        Result latest = new Result();
        client.get().cancelTag(view).url(url("/echo")).enqueue(latest);
        assertEquals("failure 0", first.await());
        assertTrue(latest.await().startsWith("200 "));

        // A fresh arrived latch for a second /slow call, which cancelAll must fail with code 0;
        // release then lets the blocked handlers finish.
        arrived = new CountDownLatch(1);
        Result other = new Result();
        client.get().url(url("/slow")).enqueue(other);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        client.cancelAll();
        assertEquals("failure 0", other.await());
        release.countDown();
    }

    @Test
    public void aCookieIsSentBackAndSharedWithTheWebView() throws Exception {
        // The first call stores the sid cookie from /login, the second must send it back, and the
        // call factory is the CookieJarImpl that holds it.
        Result login = new Result();
        client.get().url(url("/login")).enqueue(login);
        login.await();
        Result next = new Result();
        client.get().url(url("/echo")).enqueue(next);
        next.await();
        assertEquals("sid=abc", cookie);
        assertEquals("sid", ((CookieJarImpl) client.getCallFactory()).getCookies().get(0).name());
    }
}
