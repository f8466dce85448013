/*
 * Process-wide singleton that holds the app's shared state: the Volley request queue and image
 * loader, the channels adapter, the API and icon base URLs, the guest credentials and the current
 * account. On construction it reads a saved account from the "account" preferences, or falls back
 * to the guest credentials, and starts an AccountInfo lookup with this holder as the listener. A
 * successful result goes through setCurrentAccountInfo, which saves the credentials and reloads
 * channels behind SplashActivity until adapterPopulated opens MainActivity. Without a saved
 * account or guest, or on a lookup error, LoginActivity opens instead. Most static members read
 * mContext, so getInstance must run first.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticDataHolder implements ChannelsAdapter.ChannelsAdapterListener, AccountInfo.AccountInfoReadyListener {
    /**
     * 10800 seconds is three hours.
     */
    public static final int EPG_TODAY_EXTRA_SECS=10800;

    public static final String PREF_ACCOUNT="account";

    public static final String PREF_ACCOUNT_UID="uid";
    public static final String PREF_ACCOUNT_PASSWORD="password";
    public static final String PREF_ACCOUNT_APIURL="apiURL";

    /**
     * Bundle keys; TVDetailsFragment stores its channel and program IDs under CHANNEL_ID and
     * EPG_ID.
     */
    public static final String CHANNEL_ID="channel_id";
    public static final String EPG_ID="program_id";
    public static final String TIMESTAMP="timestamp";

    /**
     * Not final: the constructor prefixes it with the package name, so a package com.example.app
     * yields com.example.app.INIT_DONE; read it only after getInstance.
     */
    public static String INIT_DONE="INIT_DONE";

    private static StaticDataHolder mInstance=null;
    private static Context mContext=null;
    private static String apiURL;
    /**
     * False until adapterPopulated runs, and reset by reloadChannels each time the account
     * changes.
     */
    private static boolean isAdapterReady=false;
    /**
     * sendToast shows nothing while this is false.
     */
    public static boolean uiInForeground=false;
    public static boolean hasGuestAccount=false;
    /**
     * True when the current account's uid equals guestUID.
     */
    public static boolean isGuest=false;

    public static String getGuestUID() {
        return guestUID;
    }

    public static void setGuestUID(String guestUID) {
        StaticDataHolder.guestUID = guestUID;
    }

    public static String getGuestPassword() {
        return guestPassword;
    }

    public static void setGuestPassword(String guestPassword) {
        StaticDataHolder.guestPassword = guestPassword;
    }

    /**
     * Replaced from string resources in the constructor; an empty guestUID means the app has no
     * guest account.
     */
    public static String guestUID="";
    public static String guestPassword="";
    /**
     * Null until the first successful account lookup.
     */
    public static AccountInfo currentAccountInfo=null;

    public static AccountInfo getCurrentAccountInfo() {
        return currentAccountInfo;
    }

    /**
     * The warning toast appears even when uiInForeground is false. New info is accepted only when
     * there is none yet or its retrieved date is strictly later: current 10:00 and incoming 10:05
     * is accepted, incoming 10:00 is ignored. Accepting updates isGuest, saves the credentials and
     * reloads channels. The argument must not be null.
     */
    public static void setCurrentAccountInfo(AccountInfo currentAccountInfo) {
        if (currentAccountInfo.getWarning()!=null) Toast.makeText(mContext, currentAccountInfo.getWarning(), Toast.LENGTH_LONG).show();
        if (getCurrentAccountInfo()!=null) {
            if (getCurrentAccountInfo().getRetrievedDate().before(currentAccountInfo.getRetrievedDate())) {
                StaticDataHolder.currentAccountInfo = currentAccountInfo;
                isGuest=(guestUID.equals(getCurrentAccountInfo().getUid()));
                writePrefsAccount(currentAccountInfo.getUid(), currentAccountInfo.getPassword(), currentAccountInfo.getApiURL());
                reloadChannels();
            }
        } else {
            StaticDataHolder.currentAccountInfo = currentAccountInfo;
            isGuest=guestUID.equals(getCurrentAccountInfo().getUid());
            writePrefsAccount(currentAccountInfo.getUid(), currentAccountInfo.getPassword(), currentAccountInfo.getApiURL());
            reloadChannels();
        }
    }

    /**
     * Clears the ready flag before repopulating; it stays false until the adapter calls
     * adapterPopulated. SplashActivity is shown meanwhile.
     */
    private static void reloadChannels() {
        setAdapterReady(false);
        Log.d(TAG, "Repopulating channels adapter");
        channelsAdapter.populateAdapter();
        Intent intent=new Intent(mContext, SplashActivity.class);
        // mContext may be a non-Activity context, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private static int channelsTotal=0;

    public static int getChannelsTotal() {
        return channelsTotal;
    }

    public static void setChannelsTotal(int channelsTotal) {
        StaticDataHolder.channelsTotal = channelsTotal;
    }

    public static boolean isAdapterReady() {
        return isAdapterReady;
    }

    public static void setAdapterReady(boolean adapterReady) {
        isAdapterReady = adapterReady;
    }

    private static ChannelsAdapter channelsAdapter;

    private static final String TAG="IPTVClient/StaticHolder";

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private  StaticDataHolder(Context context) {
        // Set first because the static helpers and the AccountInfo calls below read mInstance and
        // mContext.
        mInstance=this;
        mContext=context;
        // 8*1024*1024 = 8,388,608 bytes, the cap for Volley's disk cache.
        mRequestQueue=Volley.newRequestQueue(mContext, 8*1024*1024);
        mImageLoader=new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so each bitmap counts as one entry: up to 300 bitmaps of
            // any size, least recently used evicted first.
            private final LruCache<String, Bitmap> cache=new LruCache<String, Bitmap>(300);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        // URLs and guest credentials must be loaded before the account lookup below reads them.
        setApiURL(mContext.getString(R.string.api_url));
        setIconsBaseURL(mContext.getString(R.string.icons_base_url));

        setGuestUID(mContext.getString(R.string.guest_UID));
        setGuestPassword(mContext.getString(R.string.guest_password));

        channelsAdapter =new ChannelsAdapter(mContext);
        // Makes adapterPopulated on this holder the callback once the adapter has been filled.
        channelsAdapter.setListner(this);

        // getInstance builds the holder only once, so the prefix is added once.
        INIT_DONE=mContext.getPackageName()+"."+INIT_DONE;

        if (!getGuestUID().equals("")) hasGuestAccount=true;

        // No saved uid: sign in as guest if one exists, otherwise force the login screen.
        if (getPrefs(mContext).getString(PREF_ACCOUNT_UID, "").equals("")) {
            if (hasGuestAccount) {
                new AccountInfo(
                        getGuestUID(),
                        getGuestPassword(),
                        getApiURL(),
                        mContext,
                        mInstance
                );
            } else {
                Bundle b=new Bundle();
                b.putBoolean(LoginActivity.MUST_AUTHENTICATE, true);
                Intent intent=new Intent(mContext, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(b);
                mContext.startActivity(intent);
            }
        } else {
            // Re-validates the saved credentials against the saved API URL; each missing value
            // defaults to "".
            new AccountInfo(
                    getPrefs(mContext).getString(PREF_ACCOUNT_UID, ""),
                    getPrefs(mContext).getString(PREF_ACCOUNT_PASSWORD, ""),
                    getPrefs(mContext).getString(PREF_ACCOUNT_APIURL, ""),
                    mContext,
                    this
            );
        }
    }

    /**
     * Starts a guest lookup whose result passes through onAccountInfoReady and
     * setCurrentAccountInfo, or opens LoginActivity marked MUST_AUTHENTICATE when there is no
     * guest.
     */
    public static void logout() {
        if (hasGuestAccount) {
            new AccountInfo(
                    getGuestUID(),
                    getGuestPassword(),
                    getApiURL(),
                    mContext,
                    mInstance
            );
        } else {
            Bundle b=new Bundle();
            b.putBoolean(LoginActivity.MUST_AUTHENTICATE, true);
            Intent intent=new Intent(mContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(b);
            mContext.startActivity(intent);
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context is used only on
     * that first call and ignored afterwards.
     */
    public static synchronized StaticDataHolder getInstance(Context context) {
        if (mInstance==null) {
            mInstance=new StaticDataHolder(context);
        }

        return mInstance;
    }

    /**
     * Toasts are dropped silently while the UI is not in the foreground.
     */
    public static void sendToast(int stringResourceID) {
        if (uiInForeground) Toast.makeText(mContext, mContext.getString(stringResourceID), Toast.LENGTH_LONG).show();
    }

    public static void sendToast(String toast) {
        if (uiInForeground) Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
    }

    public RequestQueue getRequestQueue() {
        // The constructor already builds the queue; this branch uses Volley's default cache size.
        if (mRequestQueue==null) {
            mRequestQueue=Volley.newRequestQueue(mContext.getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static ChannelsAdapter getChannelsAdapter() {
        return channelsAdapter;
    }

    public static void setChannelsAdapter(ChannelsAdapter channelsAdapter) {
        StaticDataHolder.channelsAdapter = channelsAdapter;
    }

    private static String iconsBaseURL;

    public static String getIconsBaseURL() {
        return iconsBaseURL;
    }

    public static void setIconsBaseURL(String iconsBaseURL) {
        StaticDataHolder.iconsBaseURL = iconsBaseURL;
    }

    public static String getApiURL() {
        return apiURL;
    }

    public static void setApiURL(String apiURL) {
        StaticDataHolder.apiURL = apiURL;
    }

    @Override
    public void adapterPopulated() {
        Log.d(TAG, "Channels adapter populated!");
        setAdapterReady(true);
        Intent intent=new Intent(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Decodes the error body with the platform charset and returns its "message" field, or "" when
     * parsing or lookup fails. Each failure is reported as an ERROR_PARSE_FAILED event with the
     * raw body and exception. For a body {"message":"Bad password","http_code":401,"code":"x"} it
     * returns "Bad password". If the body is not JSON, json stays null and the later lookups throw
     * into their catch blocks.
     */
    public static String getServerErrorText(VolleyError error) {
        JSONObject json=null;
        String response=new String(error.networkResponse.data);

        try {
            json=new JSONObject(response);
        } catch (JSONException e) {
            Map<String, Object> eventAttributes=new HashMap<String, Object>();
            eventAttributes.put("JSON", response);
            eventAttributes.put("exception", e);
            YandexMetrica.reportEvent("ERROR_PARSE_FAILED", eventAttributes);
            Log.e(TAG, "ERROR: JSON parsing failed");
            e.printStackTrace();
        }

        String text="";

        try {
            text+=json.getString("message");
        } catch (Exception e) {
            Map<String, Object> eventAttributes=new HashMap<String, Object>();
            eventAttributes.put("JSON", response);
            eventAttributes.put("exception", e);
            YandexMetrica.reportEvent("ERROR_PARSE_FAILED", eventAttributes);
            Log.e(TAG, "Malformed answer");
        }

        try {
            // Only checks that http_code and code exist; their values are discarded.
            json.getInt("http_code");
            json.getString("code");
        } catch (Exception e) {
            Map<String, Object> eventAttributes=new HashMap<String, Object>();
            eventAttributes.put("JSON", response);
            eventAttributes.put("exception", e);
            YandexMetrica.reportEvent("ERROR_PARSE_FAILED", eventAttributes);
            Log.e(TAG, "JSON exception: "+e.toString());
            e.printStackTrace();
        }
        return text;
    }

    private static void writePrefsAccount(String uid, String password, String apiURL) {
        // Same "account" file the constructor reads; apply() updates memory at once and writes to
        // disk in the background.
        SharedPreferences.Editor editor=mContext.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_ACCOUNT_UID, uid);
        editor.putString(PREF_ACCOUNT_PASSWORD, password);
        editor.putString(PREF_ACCOUNT_APIURL, apiURL);
        editor.apply();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE);
    }

    @Override
    public void onAccountInfoReady(AccountInfo info) {
        // On error the login screen is prefilled with the uid and password that failed, so the
        // user can correct them.
        if (info.getErrorMessage()!=null) {
            sendToast(info.getErrorMessage());
            Bundle b=new Bundle();
            b.putBoolean(LoginActivity.MUST_AUTHENTICATE, true);
            b.putString(LoginActivity.PREDEF_LOGIN, info.getUid());
            b.putString(LoginActivity.PREDEF_PASSWORD, info.getPassword());
            Intent intent=new Intent(mContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(b);
            mContext.startActivity(intent);
        } else {
            setCurrentAccountInfo(info);
        }
    }
}
