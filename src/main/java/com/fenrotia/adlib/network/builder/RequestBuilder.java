package com.fenrotia.adlib.network.builder;

import com.fenrotia.adlib.network.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 类描述 请求构建：url、表单参数和响应的解析类
 */
public class RequestBuilder {
    private String url;
    private Map<String, String> params;
    private Class responseClass;

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    /**
     * The params are copied, so a later addParam does not change the caller's map.
     */
    public RequestBuilder params(Map<String, String> params) {
        this.params = params == null ? null : new LinkedHashMap<>(params);
        return this;
    }

    public RequestBuilder addParam(String key, String value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, value);
        return this;
    }

    /**
     * The class the JSON body is parsed into; without one no parsing happens.
     */
    public RequestBuilder responseType(Class clazz) {
        this.responseClass = clazz;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The form params, or null when none were given (the request is then a GET).
     */
    public Map<String, String> getParams() {
        return params;
    }

    public Class getResponseClass() {
        return responseClass;
    }

    /**
     * Nothing sets a request id, so it is always 0.
     */
    public int getId() {
        return 0;
    }

    /**
     * Responses never come from a cache.
     */
    public boolean isCacheData() {
        return false;
    }
}
