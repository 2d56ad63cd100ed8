/*
 * Contract for storing and reading back a cookie string keyed by URL.
 */
package com.telnenor.tunion.trade.b;

public interface CookieStore {
	public void setCookie(String url, String cookie);
	public String getCookie(String url);
}
