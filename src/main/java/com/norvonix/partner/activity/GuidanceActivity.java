/*
 * Empty activity that only forwards creation to its base class and sets no layout.
 */
package com.norvonix.partner.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.norvonix.partner.abstraction.BaseActivity;

public class GuidanceActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
