// Stand-in for the maker's diagnose module (com.gartalix.diagnose): the diagnostic log marker and its switch.
package com.gartalix.diagnose;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Log4jUtil {
    public static final Marker MARKER_DIAG = MarkerFactory.getMarker("DIAG");

    private static final boolean diagnoseEnable = Boolean.getBoolean("gartalix.diagnose");

    public static boolean isDiagnoseEnable() {
        return diagnoseEnable;
    }
}
