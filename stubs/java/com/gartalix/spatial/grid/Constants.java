// Stand-in for the maker's spatial module (com.gartalix.spatial): grid constants.
package com.gartalix.spatial.grid;

public class Constants {
    /** Map unit of a grid system. */
    public enum GRID_UNIT {
        degree, meter
    }
}
