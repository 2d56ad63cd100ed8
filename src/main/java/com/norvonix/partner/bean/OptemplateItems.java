package com.norvonix.partner.bean;

/**
 * The op-template tiles CategoryFragment loads: the same answer as OpTemplate (OPTEMPLATE_ITEMS).
 */
public class OptemplateItems extends OpTemplate {
}
