/*
 * Serializable holder exposing one public, mutable text field.
 */
package com.norvonix.partner.event;

import java.io.Serializable;

public class TextState implements Serializable {
    public String text = "";

    public TextState(String text) {
        this.text = text;
    }
}
