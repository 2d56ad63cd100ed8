package com.norvonix.partner.framework.http.log;

import com.norvonix.partner.framework.util.Logger;

/**
 * The HTTP client's log, through Logger (off until Logger.setEnabled(true)).
 */
public class HttpLogger {

    public static void error(String log) {
        Logger.logError(log);
    }
}
