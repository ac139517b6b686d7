// Stand-in for Google Analytics v3's MapBuilder (not the real SDK): builds the hit parameter map
// with the v3 parameter names.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> m_map = new HashMap<String, String>();

    private MapBuilder(String hitType) {
        m_map.put("&t", hitType);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder("event");
        builder.put("&ec", category);
        builder.put("&ea", action);
        builder.put("&el", label);
        builder.put("&ev", (value == null) ? null : value.toString());
        return builder;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(m_map);
    }

    private void put(String key, String value) {
        if (value != null) {
            m_map.put(key, value);
        }
    }
}
