/*
 * Holds an HTTP status, body bytes and headers, flattening each header's values into one
 * comma-joined string and serializing the headers as JSON on request.
 */
package com.bradero.ghsdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class HttpResponse {
    HttpResponse(int code, Map<String, List<String>> headers, byte[] data)
    {
        _code = code;
        _headers = null;
        _data = data;

        if(null != headers) {
            _headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Entries with a null key are dropped; values such as ["a", "b"] become "a,b".
                if(null != entry.getKey())
                    _headers.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
        }
    }

    /**
     * Returns an empty string when there were no headers or serialization fails.
     */
    String _getHeadersJSON()
    {
        if(null == _headers) return "";
        try {
            return new JSONObject(_headers).toString();
        }
        catch(Exception e) {
            Logger.error("http-response", e);
        }

        return "";
    }

    private int _code;
    private Map<String,String> _headers;
    private byte[] _data;
}
