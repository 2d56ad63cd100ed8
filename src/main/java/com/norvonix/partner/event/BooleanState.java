/*
 * Serializable mutable boolean holder; CategoryFragment subscribes to it on the shared bus and
 * reloads whatever value it carries.
 */
package com.norvonix.partner.event;

import java.io.Serializable;

public class BooleanState implements Serializable {
    private boolean flag;

    public BooleanState(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
