package com.norvonix.partner;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ali.auth.third.core.context.KernelContext;
import com.norvonix.partner.prefs.PreferenceStore;
import com.norvonix.partner.util.DisplayUtils;

/**
 * The application: keeps the app context and a main-thread handler, and answers who the stored
 * user is (LoginActivity and RegisterActivity store it, LogoutHelper blanks it).
 */
public class ZerbaApplication extends Application {

    public static Context appContext;

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once a token expiry has logged the user out, so repeated broadcasts do it only once.
     */
    public static boolean loggedOutOnExpiry = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        KernelContext.context = this;
        DisplayUtils.screenWidth = getResources().getDisplayMetrics().widthPixels;
        DisplayUtils.screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    private static String get(String key) {
        return PreferenceStore.getSingleInstance(appContext).getString(key, "");
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getCurrentUserId());
    }

    public static boolean isAgent() {
        return isLoggedIn() && "1".equals(get("is_proxy"));
    }

    public static String getPid() {
        return get("pid");
    }

    public static String getNickname() {
        return get("nickname");
    }

    public static String getInviteCode() {
        return get("invite_code");
    }

    public static String getInviteUrl() {
        return get("invite_url");
    }

    // Not getUserId(): ContextWrapper has an instance method of that name.
    public static String getCurrentUserId() {
        return get("user_id");
    }

    public static String getPhone() {
        return get("phone");
    }

    public static String getAvatarUrl() {
        return get("avatarUrl");
    }
}
