// Stand-in for the Google Analytics for Android v1 class
// com.google.android.apps.analytics.GoogleAnalyticsTracker, which no registry serves: one shared
// tracker that keeps the events and page views it is given, in order, so they can be read back.
// dispatch() has nowhere to send them; it reports whether anything was tracked since the last
// dispatch.
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> events = new ArrayList<String>();
    private final List<String> pageViews = new ArrayList<String>();
    private int undispatched = 0;

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the event as "category/action/label/value".
     */
    public synchronized void trackEvent(String category, String action, String label, int value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
        undispatched++;
    }

    public synchronized void trackPageView(String pageUrl) {
        pageViews.add(pageUrl);
        undispatched++;
    }

    /**
     * Returns true when events or page views were tracked since the last dispatch.
     */
    public synchronized boolean dispatch() {
        boolean any = undispatched > 0;
        undispatched = 0;
        return any;
    }

    /**
     * Read-back: the events kept so far, oldest first, each as "category/action/label/value".
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    /**
     * Read-back: the page urls kept so far, oldest first.
     */
    public synchronized List<String> getPageViews() {
        return new ArrayList<String>(pageViews);
    }
}
