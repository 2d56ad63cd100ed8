package com.norvonix.partner.bean;

/**
 * Answers kept in memory between screens.
 */
public class CatchBean {

    public static ShareInfo shareInfo;
}
