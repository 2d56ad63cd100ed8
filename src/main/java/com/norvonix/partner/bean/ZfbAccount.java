package com.norvonix.partner.bean;

/**
 * Answer of proxy/v1/set_zfb_account: the payout account binding.
 */
public class ZfbAccount extends Logout {
}
