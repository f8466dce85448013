/*
 * Holds one program-guide entry: its ID, channel ID, start and stop times, title, description and
 * poster link. Entries come either from an API record, whose start and stop are Unix seconds, or
 * from a generator of two-hour placeholders for a day without data. Formatting helpers turn the
 * start and stop into short local times or weekday-and-day strings, and a DVR check compares the
 * start with the clock.
 */
package com.garlatra.generic.iptvclient;

import android.util.Log;
import android.util.SparseArray;

import com.yandex.metrica.YandexMetrica;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single EPG record
 */

public class EPGItem {
    private static final String TAG = "IPTV/EPGItem";
    private int ID;
    private int channelID;
    private Date start;
    private Date stop;
    private String title;
    private String description;
    private String mainPosterURL;

    public EPGItem(int ID, int channelID, Date start, Date stop, String title, String description, String mainPosterURL) {
        this.ID = ID;
        this.channelID = channelID;
        this.start = start;
        this.stop = stop;
        this.title = title;
        this.description = description;
        this.mainPosterURL = mainPosterURL;
    }

    public int getID() {
        return ID;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Milliseconds between stop and start, divided by 1000: a 20:00–21:30 program gives 5400000
     * ms, so 5400.
     */
    public int getDurationInSecs() {
        return (int) (stop.getTime() - start.getTime()) / 1000;
    }

    public String getStartHHMM() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(getStart());
    }

    /**
     * Weekday name and day of month in the default locale, such as "Sunday, 7".
     */
    public String getStartDay() {
        return new SimpleDateFormat("EEEE, d").format(getStart());
    }

    public String getStopHHMM() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(getStop());
    }

    public Date getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMainPosterURL() {
        return mainPosterURL;
    }

    public int getChannelID() {
        return channelID;
    }

    /**
     * True only for programs that have already started and began within the last dvrHours hours.
     * With dvrHours 48, a start 47 hours ago qualifies, while one 49 hours ago or one an hour
     * ahead does not.
     */
    public boolean isInDVR(int dvrHours) {
        long dvrStartMSecs = new Date().getTime();
        dvrStartMSecs -= (60 * 60 * 1000) * dvrHours;
        Date dvrStart = new Date(dvrStartMSecs);

        return (getStart().before(new Date()) && getStart().after(dvrStart));
    }


    /**
     * Returns null, after an analytics event, when channel, id, start, stop or title is missing or
     * mistyped; description and poster_url fall back to empty strings. start and stop are seconds
     * strings, multiplied by 1000 for Date.
     */
    public static EPGItem parseJSONToEPGItem(JSONObject json) {
        EPGItem epgItem;
        try {
            int channelID = json.getInt("channel");
            int id = json.getInt("id");
            epgItem = new EPGItem(
                    id,
                    channelID,
                    new Date(Long.parseLong(json.getString("start")) * 1000),
                    new Date(Long.parseLong(json.getString("stop")) * 1000),
                    json.getString("title"),
                    json.optString("description"),
                    json.optString("poster_url"));

        } catch (JSONException e) {
            final Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("JSON", json);
            eventAttributes.put("exception", e);
            YandexMetrica.reportEvent("EPG_PARSE_FAILED", eventAttributes);
            Log.e(TAG, "parseJSONToEPGItem: JSON parsing failed: " + json + "; " + e.toString());
            e.printStackTrace();
            epgItem = null;
        }

        return epgItem;
    }

    /**
     * Changes the passed Date in place, leaving its hour at 22 afterwards. Builds twelve slots,
     * 00–02 through 22–24, and setHours(24) on the last rolls its end to the next midnight. Slot
     * IDs are a random base from 10000 to 1009999 plus the start hour, so they differ within one
     * call.
     */
    public static SparseArray<EPGItem> generateEmptyPrograms(Date day, int channelID) {
        int rnd = new Random().nextInt(1000000) + 10000;
        SparseArray<EPGItem> epg = new SparseArray<>(20);
        day.setMinutes(0);
        day.setSeconds(0);
        for (int hour = 0; hour < 24; hour = hour + 2) {
            day.setHours(hour);
            Date end = new Date(day.getTime());
            end.setHours(hour + 2);
            EPGItem item = new EPGItem(rnd + hour, channelID,
                    new Date(day.getTime()), new Date(end.getTime()), "No info", "No Information", "");
            epg.append(rnd + hour, item);
        }
        return epg;
    }
}
