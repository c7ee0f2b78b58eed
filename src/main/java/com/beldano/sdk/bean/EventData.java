/*
 * Queues events by name with free-form properties; both the list and each map start empty, so an
 * event can be added and filled without null checks.
 */
package com.beldano.sdk.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The queue of events waiting for upload to event/report.
 */
public class EventData {

    public List<EventsBean> events = new ArrayList<>();

    public static class EventsBean {
        public String event;
        /**
         * Never null, so callers put into it at once.
         */
        public Map<String, Object> properties = new HashMap<>();
    }
}
