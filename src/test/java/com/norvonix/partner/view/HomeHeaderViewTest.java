package com.norvonix.partner.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.norvonix.partner.R;
import com.norvonix.partner.TestSupport;
import com.norvonix.partner.activity.DetailActivity;
import com.norvonix.partner.activity.LoginActivity;
import com.norvonix.partner.activity.optemplate.MonentsActivity;
import com.norvonix.partner.bean.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

import static com.norvonix.partner.TestSupport.nextStarted;
import static com.norvonix.partner.TestSupport.text;
import static org.junit.Assert.assertEquals;

/** The home header the op-template screens use: banner and deal cards (PARTNER), op templates. */
@RunWith(RobolectricTestRunner.class)
public class HomeHeaderViewTest {

    private static Category.CategoryBean category(String id) {
        return new Gson().fromJson("{\"category_id\":\"" + id + "\"}", Category.CategoryBean.class);
    }

    @Test
    public void showsBannerCardsAndTemplatesAndRoutesTaps() {
        BackendServer.ensureStarted();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HomeHeaderView header = new HomeHeaderView(host);
        host.setContentView(header);

        header.loadHomeData(category("zonghe"));
        ViewGroup cards = header.findViewById(R.id.home_header_container);
        View banner = header.findViewById(R.id.banner_view_pager);
        TestSupport.idleUntil(() -> cards.getChildCount() == 4);
        assertEquals(View.VISIBLE, banner.getVisibility());
        View card = cards.getChildAt(0);
        assertEquals("辣条大礼包 网红零食小吃", text(card, R.id.home_operation_title));
        assertEquals("¥7.9", text(card, R.id.home_operation_price));
        assertEquals("5元优惠券    余700张", text(card, R.id.home_operation_coupon_count));
        assertEquals(View.VISIBLE, card.findViewById(R.id.home_operation_divider).getVisibility());
        card.performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        ((ViewPager) ((ViewGroup) banner).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a category without banners: banner gone, and the first card drops its divider
        header.loadHomeData(category("jiaju"));
        TestSupport.idleUntil(() -> banner.getVisibility() == View.GONE);
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.home_operation_divider).getVisibility());

        ViewGroup templates = header.findViewById(R.id.home_header_op_template);
        boolean[] finished = {false};
        header.loadOpTemplate("mamayouxuan", () -> finished[0] = true);
        TestSupport.idleUntil(() -> finished[0]);
        assertEquals(1, templates.getChildCount());
        header.loadOpTemplateQuietly("partner_tutorial");
        TestSupport.idleUntil(() -> ((ViewGroup) templates.getChildAt(0)).getChildCount() == 3);
        assertEquals(1, templates.getChildCount());
        ((ViewGroup) templates.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(MonentsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
