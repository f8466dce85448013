/*
 * Holds one TV channel's metadata and its programme guide, a SparseArray of EPGItem keyed by EPG
 * item ID. populateEPG sends a Volley GET for today's window, padded by EPG_TODAY_EXTRA_SECS on
 * each side. On success parseEPGResponse adds the items, updatePrevNowNext picks the previous,
 * current and next programmes, and the shared channels adapter is refreshed. Network failures
 * reschedule the request on populationHandler, and a parse error swaps in generated empty
 * programmes. getPlayURL turns staticUrl and the account credentials into a live or archive stream
 * address.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelItem {

    /**
     * Set only by updatePrevNowNext, so they stay null until the guide has loaded and a programme
     * covers the current time.
     */
    private EPGItem nextProgram;
    private EPGItem previousProgram;
    private EPGItem currentProgram;
    /**
     * Runs the delayed retries of populateEPG; each retry first clears pending ones so a channel
     * has at most one waiting.
     */
    private Handler populationHandler;
    private Context mContext;

    private int ID;
    private String title;
    private boolean isHD;
    private int genreID;
    private String description;
    private boolean isRadio;
    private boolean isAdult;
    private int position;
    private int autoScalingID;
    private int dvrHours;
    private String baseName;
    private boolean isNoAuth;
    private String staticUrl;
    private String logoURL;
    private boolean isFavorite;

    // EPG items of this channel, keyed by their EPG item ID.
    private SparseArray<EPGItem> EPG;

    private static final String TAG = "IPTV/ChannelItem";

    /**
     * Must run on a thread with a Looper, since the no-argument Handler constructor binds to the
     * calling thread's looper.
     */
    public ChannelItem(Context ctx, int channelID, String channelName, String streamURL, String channelTitle, boolean hasHD,
                       int channelGenreID, String channelDescription, boolean isChannelRadio,
                       boolean channelIsAdult, int channelAutoScalingID, int channelPosition,
                       boolean channelIsNoAuth, int channelDVRHours, boolean channelFavorite){
        mContext = ctx;
        populationHandler = new Handler();
        ID = channelID;
        baseName = channelName;
        staticUrl = streamURL;
        title = channelTitle;
        isHD = hasHD;
        genreID = channelGenreID;
        description = channelDescription;
        isRadio = isChannelRadio;
        isAdult = channelIsAdult;
        autoScalingID = channelAutoScalingID;
        position = channelPosition;
        isNoAuth = channelIsNoAuth;
        dvrHours = channelDVRHours;
        isFavorite = channelFavorite;
        // The logo address is derived from the base name, so a base name of "news" gives the icons
        // base URL followed by "news.png".
        logoURL = StaticDataHolder.getIconsBaseURL() + channelName + ".png";

        EPG = new SparseArray<>();
    }

    public boolean setDate(Date date){
        return false;
    }

    private boolean populateEPG(){
        // The since and till bounds cover today, widened by EPG_TODAY_EXTRA_SECS before the start
        // and after the end of the day.
        String nextEPGURL = StaticDataHolder.getApiURL() + "apiv2/customer/" + StaticDataHolder.getCurrentAccountInfo().getUid()
                + "/EPG?p=" + StaticDataHolder.getCurrentAccountInfo().getPassword() + "&list=" + ID +
                "&since=" + EPGDateTimeUtils.getStartOfDay(new Date(), -StaticDataHolder.EPG_TODAY_EXTRA_SECS) +
                "&till=" + EPGDateTimeUtils.getEndOfDay(new Date(), StaticDataHolder.EPG_TODAY_EXTRA_SECS);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (Request.Method.GET, nextEPGURL, (String) null, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Only a non-empty guide refreshes the list; an empty or unparseable array
                        // is just logged.
                        if(parseEPGResponse(response)){
                            StaticDataHolder.getChannelsAdapter().notifyDataSetChanged();
                        } else {
                            Log.e(TAG, "EPG parsing failed for channel " + ID + " - " + title);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This check comes before the NetworkError branch because Volley's
                        // NoConnectionError is a subclass of NetworkError, so a lost connection
                        // retries after 5 seconds rather than 3.
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            YandexMetrica.reportError("EPG_TIMEOUT", error);
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    populateEPG();
                                }
                            }, 5000);
                        } else if(error instanceof AuthFailureError){
                            // Authentication failures are reported but not retried, so the guide
                            // stays as it was.
                            YandexMetrica.reportError("EPG_AUTH_FAILED", error);
                            Log.e(TAG, "Unexpected AuthFailureError");
                        } else if(error instanceof ServerError){
                            YandexMetrica.reportError("EPG_SERVER_ERROR", error);
                            Log.e(TAG, "Unexpected ServerError: " + error.toString());
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    populateEPG();
                                }
                            }, 10000);
                        } else if(error instanceof NetworkError){
                            YandexMetrica.reportError("EPG_NETWORK_ERROR", error);
                            Log.e(TAG, "Unexpected NetworkError");
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    populateEPG();
                                }
                            }, 3000);
                        } else if(error instanceof ParseError){
                            Log.d(TAG, "EPG parsing for channel: " + title + " failed, generating empty programs");
                            // Replaces the whole guide rather than merging, so any items loaded
                            // earlier are dropped.
                            EPG = EPGItem.generateEmptyPrograms(new Date(), ID);
                            updatePrevNowNext();
                        } else {
                            Log.e(TAG, error.toString());
                        }
                    }
                });
        StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);
        // The result is known only when a listener runs, so the return value says nothing about
        // success.
        return false;
    }

    /**
     * Returns true whenever the guide holds any items after the loop, including items kept from an
     * earlier load.
     */
    private boolean parseEPGResponse(JSONArray response){
        JSONObject eventJSON;
        EPGItem epgItem;

        int len = response.length();
        for(int i = 0; i < len; i++){
            // Reset on every pass so an entry that fails to read is not parsed as the previous
            // entry's object.
            eventJSON = null;
            try {
                eventJSON = (JSONObject) response.get(i);
            } catch(JSONException e) {
                Log.e(TAG, "parseEPGResponse: JSON parsing failed, channel:" + ID + "; EPGItem postion:" + i + "; " + e.toString());
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("channel_id", ID);
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("EPG_PARSE_FAILED", eventAttributes);
                e.printStackTrace();
            }
            epgItem = EPGItem.parseJSONToEPGItem(eventJSON);
            // Items whose parse returned null are skipped; a repeated ID replaces the stored item
            // because append falls back to put for keys that are not larger.
            if(epgItem != null) EPG.append(epgItem.getID(), epgItem);
        }
        if(EPG.size() > 0) {
            updatePrevNowNext();
            return true;
        }
        return false;
    }

    public void updatePrevNowNext(){
        // Recomputes only when no programme is current yet or the current one has ended, so
        // calling this often is cheap.
        if(EPG.size() > 0 && (currentProgram == null || currentProgram.getStop().before(new Date()))){
            for(int i = 0; i < EPG.size(); i++){
                int key = EPG.keyAt(i);
                // get the object by the key.
                EPGItem obj = EPG.get(key);
                // Both comparisons are strict, so a programme starting exactly now is not matched;
                // if several overlap now, the last in key order wins.
                if(obj.getStart().before(new Date()) && obj.getStop().after(new Date())){
                    // current program
                    currentProgram = obj;

                    // Next and previous are the neighbours in ascending key order, which matches
                    // air order only when item IDs rise with start time.
                    if(EPG.indexOfKey(key) < EPG.size() - 1) {
                        nextProgram = EPG.valueAt(EPG.indexOfKey(key) + 1);
                    } else {
                        // current program is the last one loaded
                        nextProgram = null;
                        Log.d(TAG, getTitle() + " next null program");
                    }
                    // At index 0 previousProgram is left unchanged rather than cleared.
                    if(EPG.indexOfKey(key) > 0) {
                        previousProgram = EPG.valueAt(EPG.indexOfKey(key) - 1);
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive ordering by title, done by comparing upper-cased copies.
     */
    public int compareTo(ChannelItem another){
        return getTitle().toUpperCase().compareTo(another.getTitle().toUpperCase());
    }

    /**
     * Needs a non-null current programme. Example: start at 10:00, stop at 11:00, now 10:15 gives
     * duration 3,600,000 ms and passed 900,000 ms, and 0.25 × 100 = 25.
     */
    public int getCurrentProgramPercentage(){
        long duration = currentProgram.getStop().getTime() - currentProgram.getStart().getTime();
        long passed = new Date().getTime() - currentProgram.getStart().getTime();
        // Float division keeps the fraction; the cast truncates, and the value goes below 0 or
        // above 100 when now lies outside the programme.
        return (int) ((float) passed / duration * 100);
    }

    public EPGItem getItemByID(int ID){
        return EPG.get(ID);
    }

    /**
     * Positions run from 0 to getProgramsCount() − 1 in ascending key order, the same order
     * getIdAt uses.
     */
    public EPGItem getItemAt(int position){
        return EPG.valueAt(position);
    }

    public int getIdAt(int position){
        return EPG.keyAt(position);
    }

    public ChannelEPGListAdapter getEPGListAdapter(){
        // A new adapter is built on every call; it reads this channel's guide.
        return new ChannelEPGListAdapter(mContext, this);
    }

    /**
     * An EPGID of 0 or less gives the live stream; a positive one must be a key in EPG and gives
     * the archive stream for that programme.
     */
    public String getPlayURL(int EPGID){
        String URL = "";
        if(EPGID > 0){
            EPGItem item = EPG.get(EPGID);
            // Start and stop are each cut to whole seconds before subtracting, so a start at 3600
            // s and a stop at 7200 s give start=3600 and duration=3600.
            URL = staticUrl + "?u=" + StaticDataHolder.getCurrentAccountInfo().getUid() + "&p=" + StaticDataHolder.getCurrentAccountInfo().getPassword() +
                    "&start=" + item.getStart().getTime()/1000 + "&duration=" + (item.getStop().getTime()/1000 - item.getStart().getTime()/1000);
        } else {
            URL = staticUrl + "?u=" + StaticDataHolder.getCurrentAccountInfo().getUid() + "&p=" + StaticDataHolder.getCurrentAccountInfo().getPassword();
        }
        Log.d(TAG, "playURL: " + staticUrl);
        return URL;
    }

    // Simple getters
    public int getProgramsCount(){
        return EPG.size();
    }

    public int getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHD() {
        return isHD;
    }

    public int getGenreID() {
        return genreID;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public int getPosition() {
        return position;
    }

    public int getDvrHours() {
        return dvrHours;
    }

    public boolean isNoAuth() {
        return isNoAuth;
    }

    public String getLogoURL() {
        return logoURL;
    }

    /**
     * Returns the live array, so changes made through it are seen by this channel and its
     * adapters.
     */
    public SparseArray<EPGItem> getEPG() {
        return EPG;
    }

    /**
     * Does not recompute previous, current or next, which keep pointing at items from the old
     * array until updatePrevNowNext runs.
     */
    public void setEPG(SparseArray<EPGItem> EPG) {
        this.EPG = EPG;
    }

    public EPGItem getPreviousProgram() {
        return previousProgram;
    }

    public EPGItem getCurentProgram() {
        return currentProgram;
    }

    public EPGItem getNextProgram() {
        return nextProgram;
    }
}
