package com.norvonix.partner.abstraction;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * The base of every screen: a support FragmentActivity that hands itself out as its context.
 */
public class BaseActivity extends FragmentActivity {

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }
}
