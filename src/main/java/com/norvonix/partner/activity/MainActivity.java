/*
 * Hosts the app's four bottom tabs, ProductFragment, SearchCouponFragment, ProfitFragment and
 * UserFragment, each created on first use and then kept. switchFragment shows the chosen fragment
 * and hides the current one instead of replacing it, and currentFragment records which one is on
 * screen. onBackPressed, showHomeTab and the logout event all lead back to the product tab. A
 * broadcast with AuthKeys.TOKEN_KEY triggers logout, whose server call is guarded by
 * ZerbaApplication.loggedOutOnExpiry until LoginActivity clears that flag on the next login.
 */
package com.norvonix.partner.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.norvonix.common.bean.CommonTabBean;
import com.norvonix.common.view.CommonTab;
import com.norvonix.partner.api.ApiUrls;
import com.norvonix.partner.api.AuthKeys;
import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.abstraction.BaseFragment;
import com.norvonix.partner.bean.Logout;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.fragment.ProductFragment;
import com.norvonix.partner.fragment.ProfitFragment;
import com.norvonix.partner.fragment.SearchCouponFragment;
import com.norvonix.partner.fragment.UserFragment;
import com.norvonix.partner.framework.http.HttpClient;
import com.norvonix.partner.framework.http.callback.ResponseCallback;
import com.norvonix.partner.util.LogoutHelper;
import com.norvonix.partner.util.PermissionHelper;
import com.norvonix.partner.util.ToastManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    /**
     * Back presses counted on the home tab; a posted task puts it back to 0 two seconds after the
     * first press.
     */
    private int backPressCount = 0;
    private Handler handler = new Handler();

    private BaseFragment productFragment;
    /**
     * The fragment now on screen in flayout_content; only initTabs and switchFragment change it.
     */
    private BaseFragment currentFragment;
    private BaseFragment incomeFragment;
    private BaseFragment mineFragment;
    private BaseFragment couponFragment;


    /**
     * The filter registered in onCreate admits only this action, and any such broadcast leads to
     * logout.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AuthKeys.TOKEN_KEY.equals(intent.getAction())){
               logout();
            }
        }
    };


    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: the tabs add their own, so a recreated screen shows no
        // copies under them.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        prepare();
        // initTabs must run before the tab click below, because it fills the tab bar and adds the
        // product fragment as currentFragment. Example: main_tab 1 maps to index 2, the third tab,
        // whose click creates ProfitFragment and hides the product fragment. With no extra, index
        // 0 is clicked and switchFragment does nothing, since the product fragment is already
        // current.
        initTabs();
        // A router link names its tab in "main_tab": home 0, commission 1, messages 2 (this app has
        // no message tab: home), user 3. The tab's own click opens it.
        int tab = new int[]{0, 2, 0, 3}[getIntent().getIntExtra("main_tab", 0)];
        ((ViewGroup) findViewById(R.id.tab_container)).getChildAt(tab).performClick();

        PermissionHelper.requestStoragePermissions(this);
        // Registered here and unregistered in onDestroy, so answerLoginResultEvent receives events
        // only while this activity exists.
        BusProvider.getBus().register(this);

        IntentFilter intentFilter = new IntentFilter(AuthKeys.TOKEN_KEY);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(tokenReceiver,intentFilter);
    }

    private void initTabs() {

        ArrayList<CommonTabBean> mTabBeanList = new ArrayList<>();
        CommonTabBean tab1 = new CommonTabBean();
        tab1.text = "选品";
        tab1.img_res = R.drawable.icon_tab_home_0;
        tab1.img_res_clicked = R.drawable.icon_tab_home_1;
        tab1.click = new CommonTab.CommonTabClick() {
            @Override
            public boolean onClick() {
                // Each tab builds its fragment on its first click and keeps it, so going back to a
                // tab shows the same instance with its state.
                if (productFragment == null) {
                    productFragment = new ProductFragment();
                }
                switchFragment(productFragment);
                return true;
            }
        };
        tab1.isClick = true;
        tab1.text_color = "#333333";
        tab1.text_color_clicked = "#F04848";
        mTabBeanList.add(tab1);

        CommonTabBean tab2 = new CommonTabBean();
        tab2.text = "找券";
        tab2.img_res = R.drawable.tab_zhaoquan;
        tab2.img_res_clicked = R.drawable.tab_zhaoquan_clicked;
        tab2.click = new CommonTab.CommonTabClick() {
            @Override
            public boolean onClick() {
                if (couponFragment == null) {
                    couponFragment = new SearchCouponFragment();
                }
                switchFragment(couponFragment);
                return true;
            }
        };
        tab2.text_color = "#333333";
        tab2.text_color_clicked = "#F04848";
        mTabBeanList.add(tab2);

        CommonTabBean tab3 = new CommonTabBean();
        tab3.text = "收益";
        tab3.img_res = R.drawable.tab_shouyi;
        tab3.img_res_clicked = R.drawable.tab_shouyi_clicked;
        tab3.click = new CommonTab.CommonTabClick() {
            @Override
            public boolean onClick() {
                if (incomeFragment == null) {
                    incomeFragment = new ProfitFragment();
                }

                switchFragment(incomeFragment);

                return true;
            }
        };
        tab3.text_color = "#333333";
        tab3.text_color_clicked = "#F04848";
        mTabBeanList.add(tab3);

        CommonTabBean tab4 = new CommonTabBean();
        tab4.text = "我的";
        tab4.img_res = R.drawable.tab_wode;
        tab4.img_res_clicked = R.drawable.tab_wode_clicked;
        tab4.click = new CommonTab.CommonTabClick() {
            @Override
            public boolean onClick() {
                // the tab is not selected while the user is logged out
                if(!ZerbaApplication.isLoggedIn()){
                    LoginActivity.start(getContext());
                    return false;
                }

                // UserFragment is created only once a logged-in user opens this tab.
                if (mineFragment == null) {
                    mineFragment = new UserFragment();
                }

                switchFragment(mineFragment);

                return true;
            }
        };
        tab4.text_color = "#333333";
        tab4.text_color_clicked = "#F04848";
        mTabBeanList.add(tab4);

        CommonTab mCommMineTab = (CommonTab) findViewById(R.id.tab);
        mCommMineTab.setDataBean(mTabBeanList);

        if (productFragment == null) {
            productFragment = new ProductFragment();
        }

        // The product fragment is put on screen without a tab click, so switchFragment can later
        // hide it like any other.
        currentFragment = productFragment;

        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved, where commit would throw; the change may then be lost on restore.
        getSupportFragmentManager().beginTransaction().add(R.id.flayout_content, currentFragment).commitAllowingStateLoss();
    }

    private void prepare() {
    }

    /**
     * Only swaps fragments; callers that also need the bar's highlight call setCurPosition(0)
     * themselves.
     */
    public void showHomeTab() {
        if (currentFragment != productFragment) {
            if (productFragment == null) {
                productFragment = new ProductFragment();
            }
            switchFragment(productFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Off the home tab, back returns to the product tab and also moves the bar's highlight
        // there, since switchFragment changes only the fragments.
        if (currentFragment != productFragment) {
            if (productFragment == null) {
                productFragment = new ProductFragment();
            }
            switchFragment(productFragment);
            ((CommonTab) findViewById(R.id.tab)).setCurPosition(0);
        } else {
            // a second press within two seconds leaves the app
            if (backPressCount++ < 1) {
                // Trace: the first press finds 0, which is below 1, shows the toast and leaves the
                // count at 1. A second press within two seconds finds 1 and exits; after two
                // seconds, the posted task has put the count back to 0.
                ToastManager.getInstance().showMessage(this, "再按一次退出程序");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 0;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending count reset, so it cannot run after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Undoes the bus and receiver registrations made in onCreate.
        BusProvider.getBus().unregister(this);
        unregisterReceiver(tokenReceiver);
    }

    /**
     * Asking for the fragment already on screen does nothing. A fragment already added is just
     * shown, and a new one is added to flayout_content; either way the old one is only hidden, so
     * it keeps its views and state.
     */
    private void switchFragment(BaseFragment target) {
        if (currentFragment != target) {
            if (target.isAdded()) {
                getSupportFragmentManager().beginTransaction().show(target).hide(currentFragment).commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction().add(R.id.flayout_content, target).hide(currentFragment).commitAllowingStateLoss();
            }
            currentFragment = target;
        }
    }
    /**
     * Acts only on a false flag, sending the user back to the product tab; the true flag that
     * LoginActivity posts after a login changes nothing here.
     */
    @Subscribe
    public void answerLoginResultEvent(BooleanState event) {
        if(!event.isFlag()){
            showHomeTab();
            ((CommonTab) findViewById(R.id.tab)).setCurPosition(0);
        }
    }

    private void logout(){

        // the flag keeps repeated token broadcasts from logging out more than once
        if(!ZerbaApplication.loggedOutOnExpiry){
            // Set before the request, so broadcasts that arrive while it is pending are ignored;
            // LoginActivity clears it after a successful login, so a later expiry logs out again.
            ZerbaApplication.loggedOutOnExpiry = true;
            HttpClient.getInstance(MainActivity.this).get()
                    .setUrl(ApiUrls.LOGOUT)
                    .addParam("channel","tianbao")
                    .enqueue(new ResponseCallback<Logout>() {
                        @Override
                        public void onSuccess(int statusCode, Logout response) {
                            // Success and failure both clear the local session and open the login
                            // screen, so the user is logged out on this device even when the
                            // server call fails.
                            LogoutHelper.clearUserSession();
                            LoginActivity.start(MainActivity.this.getContext());
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMsg) {
                            LogoutHelper.clearUserSession();
                            LoginActivity.start(MainActivity.this.getContext());
                        }
                    });
        }


    }
}
