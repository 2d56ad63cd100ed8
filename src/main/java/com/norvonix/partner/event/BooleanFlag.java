/*
 * Serializable mutable holder for one boolean value, set at construction and changed through its
 * setter.
 */
package com.norvonix.partner.event;

import java.io.Serializable;

public class BooleanFlag implements Serializable {
    private boolean flag;

    public BooleanFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
