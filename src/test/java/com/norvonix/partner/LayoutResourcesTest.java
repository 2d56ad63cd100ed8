package com.norvonix.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Every activity of the manifest and every dialog inflates the layouts it uses (its content view,
 * its fragments' and list rows' layouts, the views it builds), each with the theme it runs under.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutResourcesTest {

    private final List<String> failures = new ArrayList<>();

    @Test
    public void everyScreenAndDialogInflatesItsLayouts() {
        Context app = RuntimeEnvironment.getApplication();
        Context dialog = new ContextThemeWrapper(app, R.style.dialog);
        inflate("SplashActivity", app, R.layout.activity_splash);
        inflate("GuideActivity", app, R.layout.layout_guide_page);
        inflate("MainActivity and its tabs", app, R.layout.activity_main,
                R.layout.view_common_tab, R.layout.view_common_tab_item, R.layout.fragment_home,
                R.layout.fragment_category, R.layout.view_category_header, R.layout.item_category_list,
                R.layout.layout_common_load_more, R.layout.layout_common_empty, R.layout.fragment_coupon,
                R.layout.fragment_profit, R.layout.item_beproxy, R.layout.fragment_user);
        inflate("LoginActivity", app, R.layout.activity_login);
        inflate("RegisterActivity", app, R.layout.activity_register);
        inflate("UserActivity", app, R.layout.activity_user);
        inflate("DetailActivity", app, R.layout.activity_detail, R.layout.detail_info);
        inflate("DetailMaterialImgsActivity", app, R.layout.activity_detail_material_imgs);
        inflate("DetailShareActivity", app, R.layout.activity_detail_share, R.layout.view_check_imageview);
        inflate("DetailShareSingleActivity", app, R.layout.activity_detail_share_single,
                R.layout.item_detail_share_single);
        inflate("ShareDetailQRActivity", app, R.layout.activity_share_detailqr);
        inflate("ShareTuWenQRActivity", new ContextThemeWrapper(app, R.style.ContentOverlayNoBackground),
                R.layout.view_share_tuwenqr);
        inflate("SearchActivity", app, R.layout.activity_search);
        inflate("SearchResultActivity", app, R.layout.activity_search_result,
                R.layout.item_homecategoryfragment_deal);
        inflate("CommonWebActivity", app, R.layout.activity_common_web);
        inflate("QRCodeActivity", app, R.layout.activity_qr_code);
        inflate("MyContactActivity", app, R.layout.activity_mycontact);
        inflate("ApplyProxyActivity", app, R.layout.activity_applyproxy);
        inflate("ChioceActivity", app, R.layout.activity_chioce, R.layout.item_choice);
        inflate("IncomeBillActivity", app, R.layout.activity_incomebill, R.layout.item_incomebill);
        inflate("IncomeHisActivity", app, R.layout.activity_incomehis, R.layout.item_incomehis);
        inflate("SetAliPassportActivity", app, R.layout.activity_setalipassport);
        inflate("OrderListActivity", app, R.layout.activity_order_list,
                R.layout.fragment_order_list, R.layout.item_order_list);
        inflate("CmVipActivity, CmPartnerActivity", app, R.layout.activity_cmvip, R.layout.item_myvip);
        inflate("op-template activities", app, R.layout.activity_optemplate,
                R.layout.view_home_header, R.layout.view_home_operation, R.layout.item_homecategoryfragment_deal,
                R.layout.item_novice_deal);
        inflate("MonentsActivity", app, R.layout.activity_monents, R.layout.item_monents);
        inflate("LoadingDialog", dialog, R.layout.dialog_loading);
        inflate("CommonDialog", dialog, R.layout.dialog_commom);
        inflate("ShareCopyDialog", dialog, R.layout.dialog_share_copy);
        inflate("ShareDialog", new ContextThemeWrapper(app, R.style.share_dialog), R.layout.share_dialog);

        assertEquals(new ArrayList<String>(), failures);
        // QRCodeActivity decodes the default avatar as a bitmap
        assertNotNull(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_av));
    }

    private void inflate(String screen, Context context, int... layouts) {
        for (int layout : layouts) {
            try {
                // attached to a parent, so <merge> layouts inflate too
                LayoutInflater.from(context).inflate(layout, new LinearLayout(context), true);
            } catch (RuntimeException e) {
                failures.add(screen + ": " + context.getResources().getResourceEntryName(layout) + ": " + e);
            }
        }
    }
}
