/*
 * Stand-in for the Alibaba login SDK's kernel context: holds the application context that the
 * app hands it at start (ZerbaApplication).
 */
package com.ali.auth.third.core.context;

import android.content.Context;

public class KernelContext {

    public static Context context;

    public static Context getApplicationContext() {
        return context;
    }
}
