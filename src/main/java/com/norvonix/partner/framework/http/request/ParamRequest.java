/*
 * Adds a parameter map to the request builders; each subclass decides whether it becomes a query
 * string or a form body.
 */
package com.norvonix.partner.framework.http.request;

import com.norvonix.partner.framework.http.HttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ParamRequest<T extends ParamRequest> extends BaseRequest<T> {

    protected Map<String, String> params;

    public ParamRequest(HttpClient client) {
        super(client);
    }

    /**
     * Stores the given map itself, so later addParam calls write into it.
     */
    public T setParams(Map<String, String> params) {
        this.params = params;
        return (T) this;
    }

    /**
     * Creates an insertion-ordered map on first use; the same key again replaces its value.
     */
    public T addParam(String key, String value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, value);
        return (T) this;
    }

    public T param(String key, String value) {
        return addParam(key, value);
    }

}
