// Stand-in for the maker's spatial module (com.gartalix.spatial): shared spatial constants.
package com.gartalix.spatial;

public class Constants {
    /** Geometry type of a data set (the OGC simple feature types). */
    public enum GEO_TYPE {
        POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON
    }
}
