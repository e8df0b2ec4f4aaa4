// Stand-in for the maker's commons module (com.gartalix.commons): global tile-cutting settings.
package com.gartalix.commons.conf;

public class GlobalTileSettings {
    /** Seconds a consumer waits for its last batch of tiles. */
    public static int TASK_AWAIT_TIMEOUT_SECONDS = 3600;
    public static boolean ENABLE_MONGO_SHARDING = false;
    /** Page size of the Mongo layout scroll; 10 or less keeps the scroll's own default. */
    public static int MG_SCROLL_PAGESIZE = 0;
    /** Levels per cutting stage; 0 or less keeps the task's own split. */
    public static int CUT_LEVEL_SPAN = 0;
    public static boolean USE_MONGOTILE_ACCELERATE = false;
    /** Wait for utfgrid metadata sync; 0 or less keeps the task's own default. */
    public static int UTFGRID_SYNC_TIMEOUT_MILLIS = 0;
}
