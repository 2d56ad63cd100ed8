package com.norvonix.partner;

import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.bean.Category;
import com.norvonix.partner.bean.Income;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BackendTryTest {
    @Test
    public void tryIt() {
        stub.backend.BackendServer.ensureStarted();
        final Category[] c = new Category[1];
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).get().url(ApiUrls.CATEGORY).enqueue(new ResponseCallback<Category>() {
            public void onSuccess(int code, Category data) { c[0] = data; }
            public void onFailure(int code, String msg) { fail(msg); }
        });
        TestSupport.idleUntil(() -> c[0] != null);
        assertEquals("zonghe", c[0].getCategory().get(0).getCategory_id());
        System.out.println("401 body: " + TestSupport.get(ApiUrls.INCOME));
        TestSupport.login(TestSupport.PARTNER_PHONE);
        assertTrue(ZerbaApplication.isAgent());
        final Income[] in = new Income[1];
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).get().url(ApiUrls.INCOME).enqueue(new ResponseCallback<Income>() {
            public void onSuccess(int code, Income data) { in[0] = data; }
            public void onFailure(int code, String msg) { fail(msg); }
        });
        TestSupport.idleUntil(() -> in[0] != null);
        System.out.println("income " + in[0].getResults().getGrand_total() + " " + in[0].getMeta().isIs_partner());
        System.out.println(TestSupport.get("https://api.shop.example/api/search/v1/suggest", "q", "连衣"));
    }
}
