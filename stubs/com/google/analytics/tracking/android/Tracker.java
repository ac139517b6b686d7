// Stand-in for Google Analytics v3's Tracker (not the real SDK): it keeps the fields set and the
// hits sent in memory, for tests to read, and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> m_fields = new HashMap<String, String>();
    private final List<Map<String, String>> m_hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            m_fields.remove(key);
        } else {
            m_fields.put(key, value);
        }
    }

    /** Records the hit: the fields set so far, overridden by the given parameters. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(m_fields);
        if (params != null) {
            hit.putAll(params);
        }
        m_hits.add(hit);
    }

    /** The recorded hits, oldest first. */
    public List<Map<String, String>> getHits() {
        return m_hits;
    }
}
