// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): a tile body being assembled.
package com.gartalix.gis.vector_cut.screenloction.writer;

public interface Writer {
    /** The assembled tile body. */
    byte[] getData();
}
