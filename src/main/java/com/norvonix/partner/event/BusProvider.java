package com.norvonix.partner.event;

import com.c.b.b_2;

/**
 * Lazily created, shared event bus.
 */

public class BusProvider {

    private static volatile b_2 bus = null;


    private BusProvider() {
        // 避免类在外部被实例化
    }

    public static b_2 getBus() {
        if (bus == null) {
            synchronized (BusProvider.class) {
                if (bus == null) {
                    bus = new b_2();
                }
            }
        }
        return bus;
    }

}
