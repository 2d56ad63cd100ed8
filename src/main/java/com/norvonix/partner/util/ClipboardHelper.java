/*
 * Puts plain text on the system clipboard under the label "text". copyTextWithToast also shows a
 * message through ToastManager once the copy is done.
 */
package com.norvonix.partner.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void copyTextWithToast(Context context, String text, String toast) {
        copyText(context, text);
        ToastManager.getInstance().showMessage(context, toast);
    }

}
