/*
 * Gives the whole process one Otto Bus, built on first request with double-checked locking.
 */
package com.norvonix.partner.event;

import com.squareup.otto.Bus;

/**
 * Lazily created, shared event bus.
 */

public class BusProvider {

    /**
     * The field is volatile so a thread that sees it non-null also sees a fully built Bus.
     */
    private static volatile Bus bus = null;


    private BusProvider() {
        // 避免类在外部被实例化
    }

    public static Bus getBus() {
        if (bus == null) {
            synchronized (BusProvider.class) {
                if (bus == null) {
                    bus = new Bus();
                }
            }
        }
        return bus;
    }

}
