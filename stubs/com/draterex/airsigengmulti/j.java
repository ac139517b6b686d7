/*
 * Stand-in for the vendor's sensor-value converter that ASEngine reaches by reflection; not the
 * vendor's class. It scales a sensor value by e.SCALE into a short, clamped to the short range.
 */
package com.draterex.airsigengmulti;

import android.content.Context;

public class j {

    public j(Context context) {
    }

    public short a(float value) {
        float scaled = Math.round(value * e.SCALE);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
    }
}
