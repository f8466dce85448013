/*
 * Downloads the account's channel list with Volley and parses it into SparseArrays keyed by each
 * channel's pos value. Genre IDs are handed out in order of first appearance, and ID 0 means all
 * channels. When parsing succeeds, the whole day's EPG for the listed channels is requested in one
 * call and each record is stored on its channel. Channels left without records get placeholder
 * programs, and then the listener is called. A Filter swaps the visible list between all channels
 * and one genre, and list views read that visible list by index. A Handler re-runs the whole load
 * after some failures and once near each day's end.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.android.volley.toolbox.NetworkImageView;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads channels list using Volley from API, then allows access to either whole list or only
 * filtered channels. It also loads the current day's EPG for each channel and allows to access
 * those records if available
 */

public class ChannelsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "IPTV/ChannelsAdapter";
    private Context mContext;
    /**
     * All parsed channels keyed by pos, so index order is channel-number order; a later channel
     * with the same pos replaces the earlier one.
     */
    private SparseArray<ChannelItem> channels;
    /**
     * The visible list that getCount, getItem and getView index into; it holds the same channels
     * as channels until a genre filter publishes a subset.
     */
    private SparseArray<ChannelItem> filteredChannels;
    private Filter channelsFilter;
    /**
     * Always this; it lets the anonymous Volley callbacks reach the adapter.
     */
    private ChannelsAdapter mInstance;

    private ChannelsAdapterListener mListener;

    /**
     * Keys run 0, 1, 2, ... without gaps, so loops below can use the index as the genre key.
     */
    private SparseArray<String> genres;   // Genre names by genre ID
    /**
     * Key into genres of the active filter; 0 shows all channels.
     */
    private int currentGenreID = 0;

    /**
     * Holds at most one pending reload, because every post is preceded by
     * removeCallbacksAndMessages(null). It is created without a Looper argument, so the
     * constructor must run on a thread that has one.
     */
    private Handler populationHandler;

    public ChannelsAdapter(Context ctx) {
        super();
        mContext = ctx;
        populationHandler = new Handler();
        mInstance = this;
    }

    /**
     * Rebuilds genres at once, but the channel arrays are replaced only when a reply arrives, so
     * the old lists keep serving the view meanwhile. Needs StaticDataHolder to hold the current
     * account.
     */
    public void populateAdapter() {
        genres = new SparseArray<>();
        genres.append(0, mContext.getString(R.string.all_channels));  // A container for possible genre names
        String url = StaticDataHolder.getApiURL() + "apiv2/customer/" + StaticDataHolder.getCurrentAccountInfo().getUid() + "/channelsList?p=" + StaticDataHolder.getCurrentAccountInfo().getPassword();

        // The password query parameter is kept out of the log
        Log.d(TAG, "Loading channels from " + url.substring(0, url.indexOf("?p=")));

        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Both arrays are replaced, not cleared, so the list a running filter
                        // holds is never changed under it. The new list is unfiltered, so the
                        // genre goes back to all channels.
                        channels = new SparseArray<>(300);
                        filteredChannels = new SparseArray<>(300);
                        currentGenreID = 0;

                        long start = System.currentTimeMillis();
                        Log.d(TAG, "Parsing API answer");
                        // On failure nothing new is scheduled here; the end-of-day refresh posted
                        // when the request was queued stays pending.
                        if (parseChannelsResponse(response)) {
                            Log.d(TAG, "Parsed " + channels.size() + "channels in " + (System.currentTimeMillis() - start) + " ms");
                            StaticDataHolder.setChannelsTotal(channels.size());
                            loadCurrentDayForAllChannels();   // Get EPG for todays programs
                        } else {
                            Log.e(TAG, "Channels parsing failed");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(TAG, "Volley Error: " + error.toString());

                        // Volley's NoConnectionError is a subclass of NetworkError, so it must be
                        // tested first. Each retrying branch clears the handler, which also drops
                        // the end-of-day refresh until the retried call posts it again; timeouts
                        // retry after 3 s.
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            StaticDataHolder.sendToast(R.string.error_network_timeout);
                            YandexMetrica.reportError("CHANNELS_TIMEOUT", error);
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                public void run() {
                                    populateAdapter();
                                }
                            }, 3000);
                        } else if (error instanceof AuthFailureError) {
                            YandexMetrica.reportError("CHANNELS_AUTH_FAILED", error);
                            Log.e(TAG,"Unexpected AuthFailureError");
                        } else if (error instanceof ServerError) {
                            YandexMetrica.reportError("CHANNELS_SERVER_ERROR", error);
                            Log.e(TAG,"Unexpected ServerError: " + error.toString());
                            StaticDataHolder.sendToast(R.string.error_server_side);
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                public void run() {
                                    populateAdapter();
                                }
                            }, 10000);
                        } else if (error instanceof NetworkError) {
                            Log.e(TAG,"Unexpected NetworkError");
                            YandexMetrica.reportError("CHANNELS_NETWORK_ERROR", error);
                            StaticDataHolder.sendToast(R.string.error_network_timeout);
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                public void run() {
                                    populateAdapter();
                                }
                            }, 3000);
                        } else if (error instanceof ParseError) {
                            Log.e(TAG,"Unexpected ParseError");
                            YandexMetrica.reportError("CHANNELS_PARSE_ERROR", error);
                            StaticDataHolder.sendToast(R.string.error_parse_reply);
                            populationHandler.removeCallbacksAndMessages(null);
                            populationHandler.postDelayed(new Runnable() {
                                public void run() {
                                    populateAdapter();
                                }
                            }, 10000);
                        } else {
                            Log.e(TAG, error.toString());
                        }
                    }
                });

        // Add the request to the RequestQueue.
        StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);

        // Populating current channels and EPG once again five minutes before the end of current day
        // (in those last five minutes, of the next day); the delay is in milliseconds
        populationHandler.removeCallbacksAndMessages(null);
        // Posted synchronously after queuing, before any callback runs, so a retry posted later by
        // an error callback replaces it.
        populationHandler.postDelayed(new Runnable() {
            public void run() {
                populateAdapter();
            }
        }, EPGDateTimeUtils.getEndOfDay(new Date(System.currentTimeMillis() + 300000), -300) * 1000 - System.currentTimeMillis());
    }



    /**
     * Must be set before the EPG reply arrives, because the success path calls adapterPopulated on
     * it directly.
     */
    public void setListner(ChannelsAdapterListener listner) {
        mListener = listner;
    }


    /**
     * Parses JSON answer from API and builds SparseArray<ChannelItem> of all available channels
     * @param response  - previously received JSONArray of channels
     * @return true if at least one channel was parsed, false otherwise
     */
    private boolean parseChannelsResponse(JSONArray response) {
        int len = response.length();
        // Genre IDs start at 1 because key 0 already holds the all-channels entry.
        int genre_id = 1;
        for (int z = 0; z < len; z++) {
            JSONObject json = null;
            Integer id;
            String baseName;
            try {
                json = (JSONObject) response.get(z);
            } catch (JSONException e) {
                final Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "loadChannels: JSON parsing failed");
                e.printStackTrace();
            }

            // Defaults used if a field read below fails; baseName is built by appending onto the
            // empty string.
            id = 0;
            baseName = "";

            try {
                baseName += json.getString("base_name");
            } catch (Exception e) {
                final Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "Malformed answer");
            }

            String gnr;
            int position, gnrID;
            boolean found = false;

            try {
                id = json.getInt("id");
                gnr = json.getString("genre");
                gnrID = 0;
                // Loop index equals genre key since keys are gapless from 0. Example: genres News,
                // Sport, News in that order get IDs 1, 2, 1.
                for (int i = 0; i < genres.size(); i++) { // Compare it with already available genres
                    if (genres.get(i).equals(gnr)) {
                        gnrID = i;
                        found = true;
                    }
                }
                if (!found) { // If it's a new genre - create it
                    genres.append(genre_id, gnr);
                    gnrID = genre_id;
                    genre_id++;
                }

                // pos becomes the key in both arrays, so the lists stay sorted by pos whatever the
                // reply order; append falls back to a keyed put when pos is not above the last
                // key.
                position = json.getInt("pos");
                ChannelItem newChannel = new ChannelItem(mContext, id, baseName, json.getString("static_url"), json.getString("title"), json.getBoolean("hd"), gnrID, json.getString("description"), json.getBoolean("radio"), json.getBoolean("adult"), json.getInt("auto_scaling"), position, json.getBoolean("no_auth"), json.getInt("dvr_hours"), json.getBoolean("is_favorite"));

                channels.append(position, newChannel); // put it to internal SparseArray for quick access
                filteredChannels.append(position, newChannel); // same for filtered elements
            } catch (JSONException e) {
                final Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("JSON", response);
                eventAttributes.put("exception", e);
                YandexMetrica.reportEvent("CHANNELS_PARSE_FAILED", eventAttributes);
                Log.e(TAG, "JSON exception: " + e.toString());
                e.printStackTrace();
            }
        }
        // A reply with some broken records still succeeds as long as one channel was stored.
        return (channels.size() > 0);

    }



    /**
     * Positions here index the filtered list in pos order, not pos values: index 0 is the lowest
     * pos in the current genre.
     */
    @Override
    public int getCount() {
        return filteredChannels.size();
    }
    @Override
    public Object getItem(int position) {
        return filteredChannels.valueAt(position);
    }
    @Override
    public long getItemId(int position) {
        // The row ID is the channel's API ID, not its list index.
        return filteredChannels.valueAt(position).getID();
    }

    /**
     * Linear scan over all channels, ignoring the filter; returns null when no channel has that
     * ID.
     */
    public ChannelItem getChannelByID(int ID) {
        ChannelItem item = null;
        for (int i = 0; i < channels.size(); i++) {
            int key = channels.keyAt(i);
            int cur_id = channels.get(key).getID();
            if (cur_id == ID) {
                item = channels.get(key);
                break;
            }
        }
        return item;
    }

    public ChannelItem getChannelAt(int position) {
        return filteredChannels.valueAt(position);
    }

    /**
     * A new row view is inflated on every call; convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelItem channel = filteredChannels.valueAt(position);
        final LayoutInflater li = LayoutInflater.from(mContext);

        final View result = li.inflate(R.layout.item_tv_current_entity, parent, false);
        TextView
                channelNo = result.findViewById(R.id.txtRight),
                channelTitle = result.findViewById(R.id.txtChannelName),
                currentProgramTitle = result.findViewById(R.id.current_program_title),
                currentProgramTime = result.findViewById(R.id.current_program_time);
        ProgressBar currentProgramProgress = result.findViewById(R.id.current_program_progress);

        TextView nextProgramTitle = result.findViewById(R.id.next_program_title),
                nextProgramTime = result.findViewById(R.id.next_program_time);
        final NetworkImageView channelLogo = result.findViewById(R.id.channelLogo);

        // Refreshes the channel's current and next programs against the clock before they are read
        // below.
        channel.updatePrevNowNext();

        channelLogo.setImageUrl(channel.getLogoURL(), StaticDataHolder.getInstance(mContext).getImageLoader());
        // Gives the logo a white background once an image drawable is in place, checked on each
        // layout change.
        channelLogo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if (channelLogo.getDrawable() != null)
                    channelLogo.setBackground(ContextCompat.getDrawable(mContext, R.color.white));
            }
        });
        channelNo.setText(String.valueOf(channel.getPosition()));
        channelTitle.setText(channel.getTitle());

        if (channel.getCurentProgram() != null) {
            currentProgramTitle.setText(channel.getCurentProgram().getTitle());
            currentProgramTime.setText(channel.getCurentProgram().getStartHHMM());
            currentProgramProgress.setVisibility(View.VISIBLE);
            currentProgramProgress.setProgress(channel.getCurrentProgramPercentage());
        } else {
            currentProgramProgress.setVisibility(View.INVISIBLE);
        }
        // With no next program its fields keep what the layout inflates with.
        if (channel.getNextProgram() != null) {
            nextProgramTitle.setText(channel.getNextProgram().getTitle());
            nextProgramTime.setText(channel.getNextProgram().getStartHHMM());
        }
        return result;
    }


    /**
     * Requests EPG for all available channels. It builds a long line of channels IDs separated by ';'
     * It receives JSONArray answer and pushes each event into the channels list
     */
    public void loadCurrentDayForAllChannels() {
        // Shows the freshly parsed list at once, before any EPG arrives.
        notifyDataSetChanged();
        String channelIDs = "";

        // Walks the filtered list, which right after parsing holds every channel, and empties each
        // EPG so old records never mix with the new day. For IDs 12, 34 and 56 the string ends as
        // "12;34;56" once the trailing ';' is cut.
        for (int i = 0; i < getCount(); i++) {
            final ChannelItem channel = getChannelAt(i);
            channelIDs += channel.getID() + ";";
            channel.getEPG().clear();
        }

        if (channelIDs.length() > 0) {
            channelIDs = channelIDs.substring(0, channelIDs.length() - 1);
        }

        // The window reaches 3 hours beyond both ends of the day, so programs crossing midnight are
        // included.
        final String url = StaticDataHolder.getApiURL() + "apiv2/customer/" + StaticDataHolder.getCurrentAccountInfo().getUid() + "/EPG?p=" + StaticDataHolder.getCurrentAccountInfo().getPassword() + "&list=" + channelIDs + "&since=" + EPGDateTimeUtils.getStartOfDay(new Date(), -StaticDataHolder.EPG_TODAY_EXTRA_SECS) + "&till=" + EPGDateTimeUtils.getEndOfDay(new Date(), StaticDataHolder.EPG_TODAY_EXTRA_SECS);


        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                (String) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray epgUnits) {
                        int len = epgUnits.length();
                        for (int z = 0; z < len; z++) {
                            JSONObject json = null;
                            try {
                                json = (JSONObject) epgUnits.get(z);

                            } catch (JSONException e) {
                                Log.e(TAG, "EPGFull_JSONObject: JSON object get error, position: " + z + "; " + e.toString());
                                final Map<String, Object> eventAttributes = new HashMap<>();
                                eventAttributes.put("JSON", epgUnits);
                                eventAttributes.put("exception", e);
                                YandexMetrica.reportEvent("EPGFULL_JSONObject_FAILED", eventAttributes);

                                e.printStackTrace();
                            }
                            // A null record yields null here and is skipped; each record goes to
                            // the channel with its channel ID, keyed by program ID.
                            EPGItem tmpEntity = EPGItem.parseJSONToEPGItem(json);
                            if (tmpEntity != null)
                                mInstance.getChannelByID(tmpEntity.getChannelID()).getEPG().append(tmpEntity.getID(), tmpEntity);
                        }

                        // Channels that got no records receive today's two-hour placeholders, so
                        // every listed channel ends up with some EPG.
                        for (int i = 0; i < mInstance.getCount(); i++) {
                            final ChannelItem channel = mInstance.getChannelAt(i);
                            if (channel.getEPG().size() < 1) {
                                channel.setEPG(EPGItem.generateEmptyPrograms(new Date(), channel.getID()));
                            }
                        }
                        notifyDataSetChanged();

                        // Reached only on a successful EPG reply; on error the listener is not
                        // called.
                        mListener.adapterPopulated();
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // EPG errors are reported or logged only and nothing retries the EPG, so
                        // channels keep the emptied EPGs until the next full reload.
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            YandexMetrica.reportError("EPGFULL_TIMEOUT", error);
                        } else if (error instanceof AuthFailureError) {
                            YandexMetrica.reportError("EPGFULL_AUTH_FAILED", error);
                            Log.e(TAG, "Unexpected AuthFailureError");
                        } else if (error instanceof ServerError) {
                            YandexMetrica.reportError("EPGFULL_SERVER_ERROR", error);
                            Log.e(TAG, "Unexpected ServerError: " + error.toString());
                        } else if (error instanceof NetworkError) {
                            YandexMetrica.reportError("EPGFULL_NETWORK_ERROR", error);
                            Log.e(TAG, "Unexpected NetworkError");
                        } else if (error instanceof ParseError) {
                            Log.e(TAG, "ParseError in loadCurrentDayForAllChannels, should NEVER happen!");
                        } else {
                            Log.e(TAG, error.toString());
                        }
                    }
                });

        // Add the request to the RequestQueue.
        StaticDataHolder.getInstance(mContext).addToRequestQueue(jsArrayRequest);
    }

    /**
     * Index i of the result holds genre ID i, with index 0 the all-channels label, so a picked
     * index as a string is a valid setGenre argument.
     */
    public String[] getGenres() {
        final String[] result = new String[genres.size()];
        for (int i = 0; i < genres.size(); i++) {
            result[i] = genres.get(i);
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every genre switch goes through one Filter.
        if (channelsFilter == null)
            channelsFilter = new ChannelsFilter();

        return channelsFilter;
    }
    public int getCurrentGenreID(){
        return currentGenreID;
    }

    private void currentGenreUpdate() {
        Log.d(TAG, "New genre filter " + currentGenreID + "=" + genres.get(currentGenreID));
    }

    /**
     * id must be a decimal genre key, or Integer.valueOf throws NumberFormatException; an unknown
     * key returns false and changes nothing. The ID is stored at once, while the visible list
     * changes later, when the filter publishes.
     */
    public boolean setGenre(String id) {
        boolean result = true;
        if (genres.get(Integer.valueOf(id)) == null) result = false;
        else {
            currentGenreID = Integer.valueOf(id);
            getFilter().filter(id);
            currentGenreUpdate();
        }
        return result;
    }

    /**
     * Clears the genre filter, like setGenre("0") but without the lookup.
     */
    public void setNoFilter() {
        getFilter().filter("0");
        currentGenreID = 0;
        currentGenreUpdate();
    }
    /**
     * Steps through genre keys with wrap-around: with keys 0..3, up from 3 gives 0, and
     * setGenreDown from 0 gives 3.
     */
    public void setGenreUp() {
        if (currentGenreID == genres.size() - 1) {
            currentGenreID = 0;
        } else {
            currentGenreID++;
        }
        getFilter().filter(String.valueOf(currentGenreID));
        currentGenreUpdate();
    }
    public void setGenreDown() {
        if (currentGenreID == 0) {
            currentGenreID = genres.size() - 1;
        } else {
            currentGenreID--;
        }
        getFilter().filter(String.valueOf(currentGenreID));
        currentGenreUpdate();
    }

    /**
     * c is an index into the filtered list, not a pos value.
     */
    public boolean channelExistsInCurrentGenre(int c) {
        final ChannelItem channel = filteredChannels.valueAt(c);
        return (channel != null);
    }
    /**
     * The constraint is a genre key as a decimal string. Filtering runs on a worker thread and
     * publishing on the UI thread, so filteredChannels is swapped only there.
     */
    private class ChannelsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Integer genreID = Integer.parseInt(constraint.toString());
            FilterResults results = new FilterResults();
            // Genre 0 publishes the channels array object itself.
            if (genreID == 0) {
                results.values = channels;
                results.count = channels.size();
            } else {
                // A new array on each run, so a list already published is never changed by a later
                // filter.
                SparseArray<ChannelItem> newChannels = new SparseArray<>(300);
                for (int i = 0; i < channels.size(); i++) {
                    int key = channels.keyAt(i);
                    ChannelItem channel = channels.get(key);
                    if (channel.getGenreID() == genreID) {
                        newChannels.append(channel.getPosition(), channel);
                    }
                }
                results.values = newChannels;
                results.count = newChannels.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty genre leaves the previous filteredChannels in place and only invalidates
            // the views.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                filteredChannels = (SparseArray<ChannelItem>) results.values;
                Log.d(TAG, "filteredChannels size: " + filteredChannels.size());

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Called once the channel list and its day's EPG are both in place.
     */
    interface ChannelsAdapterListener {
        void adapterPopulated();
    }
}
