/*
 * Shows the splash layout, then after 2000 ms opens GuideActivity on the first launch, MainActivity
 * on later ones, and closes itself.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.norvonix.partner.R;
import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.abstraction.BaseActivity;
import com.norvonix.partner.prefs.PreferenceStore;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Posted on the application-wide handler; a finished splash screen still starts the next
        // screen when the delay ends.
        ZerbaApplication.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PreferenceStore store = PreferenceStore.getSingleInstance(getContext());
                if (store.getString("guide_opened", null) == null) {
                    store.putStringNow("guide_opened", "1");
                    GuideActivity.start(getContext());
                } else {
                    MainActivity.start(getContext());
                }
                finish();
            }
        }, 2000);

    }
}
