/*
 * Stand-in for the Umeng analytics SDK: records each event in memory instead of reporting it.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /** Every event recorded so far, oldest first. */
    public static final List<Event> events = new ArrayList<>();

    public static class Event {
        public final String id;
        public final Map<String, String> values;

        Event(String id, Map<String, String> values) {
            this.id = id;
            this.values = values;
        }
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        events.add(new Event(eventId, values));
    }
}
