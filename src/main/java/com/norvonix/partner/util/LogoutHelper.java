/*
 * Ends the user session by overwriting each stored user field, from the id through the role, with
 * an empty string, then posting BooleanState(false) on the event bus.
 */
package com.norvonix.partner.util;

import com.norvonix.partner.ZerbaApplication;
import com.norvonix.partner.event.BooleanState;
import com.norvonix.partner.event.BusProvider;
import com.norvonix.partner.prefs.PreferenceStore;

public class LogoutHelper {

    public static void clearUserSession() {
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("pid", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("nickname", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("user_id", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("invite_code", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("is_proxy", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("phone", "");
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("avatarUrl", "");
        // 退出登录时要把用户的权益等级清除
        PreferenceStore.getSingleInstance(ZerbaApplication.appContext).putStringNow("user_role", "");
        // The event is posted after every key is cleared, so subscribers that read these values in
        // response find them empty.
        BusProvider.getBus().post(new BooleanState(false));
    }

}
