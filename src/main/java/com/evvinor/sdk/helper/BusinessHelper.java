package com.evvinor.sdk.helper;

import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.internet.HttpClient;
import com.evvinor.sdk.internet.PostParameter;

import java.util.List;

import org.json.JSONObject;

/**
 * Business Helper.
 */
public class BusinessHelper {
    // The system property "evvinor.baseUrl" points the SDK at another server; the given URL stays the default.
    protected static final String BASE_URL = System.getProperty("evvinor.baseUrl", "https://api.app.vendor.example/");
    protected HttpClient httpClient;

    public BusinessHelper() {
        httpClient = new HttpClient();
    }

    /**
     * Posts the parameters as a form to BASE_URL + field + "/" + action + ".json"; for
     * example, field "user" and action "login" give ".../user/login.json". A null list throws; an
     * empty list posts no parameters.
     */
    public JSONObject generate(String field, String action, List<PostParameter> parameters) throws SystemException {
        return httpClient.post(BASE_URL + field + "/" + action + ".json", parameters.toArray(new PostParameter[parameters.size()])).asJSONObject();
    }

    /**
     * Builds the same URL and request as generate.
     */
    public JSONObject login(String field, String action, List<PostParameter> parameters) throws SystemException {
        return httpClient.post(BASE_URL + field + "/" + action + ".json", parameters.toArray(new PostParameter[parameters.size()])).asJSONObject();
    }

    /**
     * Builds the same URL and request as generate.
     */
    public JSONObject logo(String field, String action, List<PostParameter> parameters) throws SystemException {
        return httpClient.post(BASE_URL + field + "/" + action + ".json", parameters.toArray(new PostParameter[parameters.size()])).asJSONObject();
    }
}
