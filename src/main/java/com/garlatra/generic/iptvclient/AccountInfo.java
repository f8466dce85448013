/*
 * Fetches an IPTV customer's account details from the service API through Volley and holds them as
 * read-only values. The constructor builds a GET URL from the API base, login and password, queues
 * it on StaticDataHolder's request queue and returns at once. The response callback copies the
 * JSON array into the fields; the error callback turns the Volley failure into a message in
 * errorMessage. Both callbacks end by handing this object to the listener passed to the
 * constructor, so callers should read the getters from that callback.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.yandex.metrica.YandexMetrica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    private static final String TAG = "IPTV/AccountInfo"; // Debug TAG
    private String uid;
    private String fullName;
    private String  status;
    private Date created;
    private Date paidTill;
    private String email;
    private String phone;
    private String city;
    private String lang;
    private int tariffIDMax;
    private int channelsCount;
    private String tariffs;
    private double monthlyFee;
    private String techSupport;
    private String provider;
    private String logoSmallURL;
    private String logoLargeURL;
    private String websiteURL;
    private String warning;
    /**
     * Set by a parse failure, by the server's error_message field or by the network error handler;
     * it stays null when none of these happen.
     */
    private String errorMessage;
    private String apiURL;
    private String password;
    /**
     * Points at this object so the anonymous Volley callbacks, where this means the callback
     * itself, can pass it to the listener.
     */
    private AccountInfo mInstance;
    private Date retrievedDate; // when Account info were refreshed
    private AccountInfoReadyListener mListener;

    public String getUid() {
        return uid;
    }

    public String getFullName() {
        return fullName;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreated() {
        return created;
    }

    public Date getPaidTill() {
        return paidTill;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getLang() {
        return lang;
    }

    public int getTariffIDMax() {
        return tariffIDMax;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public String getTariffs() {
        return tariffs;
    }

    public double getMonthlyFee() {
        return monthlyFee;
    }

    public String getTechSupport() {
        return techSupport;
    }

    public String getProvider() {
        return provider;
    }

    public String getLogoSmallURL() {
        return logoSmallURL;
    }

    public String getLogoLargeURL() {
        return logoLargeURL;
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public String getWarning() {
        return warning;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getApiURL() {
        return apiURL;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Receives the AccountInfo once the request has finished, whether it succeeded or failed; a
     * non-null getErrorMessage marks a failure or a problem reported by the server.
     */
    public interface AccountInfoReadyListener {
        void onAccountInfoReady(AccountInfo self);
    }

    public Date getRetrievedDate() {
        return retrievedDate;
    }

    /**
     * The request runs asynchronously; getters return null or zero until onAccountInfoReady is
     * called, but getUid, which returns the login until then.
     */
    public AccountInfo(String serviceLogin, String servicePassword,
                       String apiURL, final Context context, final AccountInfoReadyListener listener) {
        mInstance = this;
        mListener = listener;
        // Holds the login until a successful answer replaces it, so a failed sign-in can be retried.
        this.uid = serviceLogin;
        this.password = servicePassword;
        this.apiURL = apiURL;
        // Login and password are URL-encoded so characters such as '/', '&' or '?' cannot split
        // the path or the query; for example, the login a/b becomes a%2Fb.
        String url = apiURL + "apiv2/customer/" + Uri.encode(serviceLogin) + "/accountInfo?p=" + Uri.encode(servicePassword);

        Log.d(TAG, "Sending account request");
        // Request a JSON array response from the provided URL.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(Request.Method.GET, url, (String) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "Parsing API answer");
                        JSONObject jObj;
                        // Stamped before parsing, so it records when the answer arrived even if
                        // parsing then fails.
                        retrievedDate = new Date();

                        int len = response.length();
                        // Each element overwrites the same fields, so with several objects the
                        // last one wins. An empty array leaves every field as it was, and the
                        // listener is still notified.
                        for (int z = 0; z < len; z++) {
                            jObj = null;
                            try {
                                jObj = (JSONObject) response.get(z);
                            } catch (JSONException e) {
                                // Reports the whole response and the exception to YandexMetrica as
                                // ACCOUNT_PARSE_FAILED, then sets errorMessage; the catches below
                                // repeat this pattern.
                                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                                eventAttributes.put("JSON", response);
                                eventAttributes.put("exception", e);
                                YandexMetrica.reportEvent("ACCOUNT_PARSE_FAILED", eventAttributes);
                                errorMessage = "accountInfo: JSON parsing failed";
                                Log.e(TAG, errorMessage);
                                e.printStackTrace();
                            }

                            // Cleared before reading, so a missing uid key leaves it empty instead
                            // of keeping the login stored by the constructor.
                            uid = "";
                            try {
                                uid += jObj.getString("uid");
                            } catch (Exception e) {
                                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                                eventAttributes.put("JSON", response);
                                eventAttributes.put("exception", e);
                                YandexMetrica.reportEvent("ACCOUNT_PARSE_FAILED", eventAttributes);
                                errorMessage = "accountInfo: JSON parsing failed2";
                                Log.e(TAG, errorMessage);
                            }

                            // getString, getInt and getDouble throw on a missing key, so the first
                            // absent field ends this block; the fields after it keep their earlier
                            // values.
                            try {
                                fullName = jObj.getString("full_name");
                                status = jObj.getString("status");

                                // Expects a four-digit year, a month and a day joined by hyphens,
                                // read as midnight in the device's default time zone. A
                                // ParseException on created also skips paid_till.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    created = format.parse(jObj.getString("created"));
                                    paidTill = format.parse(jObj.getString("paid_till"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                email = jObj.getString("email");
                                phone = jObj.getString("phone");
                                city = jObj.getString("city");
                                lang = jObj.getString("lang");
                                tariffIDMax = jObj.getInt("tariff_id_max");
                                channelsCount = jObj.getInt("channels_count");
                                tariffs = jObj.getString("tariffs");
                                monthlyFee = jObj.getDouble("monthly_fee");
                                techSupport = jObj.getString("tech_support");
                                provider = jObj.getString("provider");
                                logoSmallURL = jObj.getString("logo_small");
                                logoLargeURL = jObj.getString("logo_large");
                                websiteURL = jObj.getString("website_url");
                                // error_message holds a nested JSON object encoded as a string,
                                // and only its message field is kept. An empty string means there
                                // is no error.
                                if (!jObj.getString("error_message").isEmpty()){
                                    JSONObject jObjError = new JSONObject(jObj.getString("error_message"));
                                    errorMessage = jObjError.getString("message");
                                }
                                // An empty warning leaves the field as it was, null on a first
                                // response.
                                if (!jObj.getString("warning").isEmpty()){
                                    warning = jObj.getString("warning");
                                }

                            } catch (JSONException e) {
                                Map<String, Object> eventAttributes = new HashMap<String, Object>();
                                eventAttributes.put("JSON", response);
                                eventAttributes.put("exception", e);
                                YandexMetrica.reportEvent("ACCOUNT_PARSE_FAILED", eventAttributes);
                                errorMessage = "accountInfo: JSON parsing failed2";
                                Log.e(TAG, errorMessage);
                                e.printStackTrace();
                            }
                        }
                        // Called after the whole array has been processed, once per response.
                        mListener.onAccountInfoReady(mInstance);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "AccountInfo Volley Error: " +error.toString());
                // Default text, kept for NetworkError and for unrecognised errors, since the
                // branches below don't override it for those.
                errorMessage = context.getString(R.string.error_network_timeout);
                // Checked before NetworkError because Volley's NoConnectionError is a subclass of
                // it; in the reverse order, offline failures would fall into the generic network
                // branch.
                if ( (error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    errorMessage = context.getString(R.string.error_network_timeout);
                    YandexMetrica.reportError("ACCOUNT_TIMEOUT", error);
                }
                else {
                    if (error instanceof AuthFailureError) {
                        YandexMetrica.reportError("ACCOUNT_AUTH_FAILED", error);
                        Log.e(TAG, "AuthFailureError "+ StaticDataHolder.getServerErrorText(error));
                        // For authentication failures the user sees the text from
                        // StaticDataHolder.getServerErrorText rather than a local string resource.
                        errorMessage = StaticDataHolder.getServerErrorText(error);
                    }
                    else if(error instanceof ServerError) {
                        YandexMetrica.reportError("ACCOUNT_SERVER_ERROR", error);
                        Log.e(TAG, "Unexpected ServerError: " + StaticDataHolder.getServerErrorText(error));
                        // The user sees a generic local message; the server's own text only goes
                        // to the log.
                        errorMessage = context.getString(R.string.error_server_side);
                    }
                    else if(error instanceof NetworkError) {
                        Log.e(TAG, "Unexpected NetworkError");
                        YandexMetrica.reportError("ACCOUNT_NETWORK_ERROR", error);
                    }
                    else if(error instanceof ParseError) {
                        Log.e(TAG, "Unexpected ParseError");
                        YandexMetrica.reportError("ACCOUNT_PARSE_ERROR", error);
                        errorMessage = context.getString(R.string.error_parse_reply);
                    }
                    else {
                        Log.e(TAG, error.toString());
                    }
                }

                // Failures reach the listener too, with the fields still at their constructor
                // values apart from errorMessage.
                mListener.onAccountInfoReady(mInstance);
            }
        });
        // add request to queue
        StaticDataHolder.getInstance(context).addToRequestQueue(jsArrayRequest);
    }
}
