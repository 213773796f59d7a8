/*
 * Stand-in for afinal's AjaxParams (net.tsz.afinal.http, served by no registry): the form fields
 * of a FinalHttp request, in the order put; a null value is left out.
 */
package net.tsz.afinal.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AjaxParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) params.put(key, value);
    }

    public Set<Map.Entry<String, String>> entries() {
        return params.entrySet();
    }
}
