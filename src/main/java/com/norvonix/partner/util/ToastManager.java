/*
 * Shows short toasts through one shared instance and drops a message that repeats the last one
 * shown within 2000 ms.
 */
package com.norvonix.partner.util;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {


    private static final int LONG_DELAY_MS = 3500;
    private static final int SHORT_DELAY_MS = 2000;

    private String lastMessage = "";
    private long lastShownTime = System.currentTimeMillis();

    private Boolean showing = false;

    /**
     * Uses the holder idiom: the instance is created when getInstance first loads this class, and
     * class initialisation makes that happen only once.
     */
    private static class ToastManagerHolder {
        private static final ToastManager INSTANCE = new ToastManager();
    }

    private ToastManager() {
    }

    public static ToastManager getInstance() {
        return ToastManagerHolder.INSTANCE;
    }

    public void showMessage(Context context, String message) {
        if (!showing) {
            showing = true;
            // A repeated message is shown again only after more than 2000 ms, and suppressed calls
            // don't update lastShownTime. "A" sent at 0, 1500 and 2500 ms shows at 0 and 2500; a
            // different message always shows.
            if (lastMessage.equals(message)) {
                if (System.currentTimeMillis() - lastShownTime > SHORT_DELAY_MS) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    lastMessage = message;
                    lastShownTime = System.currentTimeMillis();
                }
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastMessage = message;
                lastShownTime = System.currentTimeMillis();
            }
            showing = false;
        }
    }

    public void showMessageRes(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

}
