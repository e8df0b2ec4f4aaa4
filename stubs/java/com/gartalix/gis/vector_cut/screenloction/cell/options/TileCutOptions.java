// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): per-cut options (extra SQL filter, paging).
package com.gartalix.gis.vector_cut.screenloction.cell.options;

public class TileCutOptions implements Cloneable {
    private String extraSqlFilter;

    private int start = 0;

    /** At most this many rows per query; 0 means no limit. */
    private int limit = 0;

    private Boolean limitMark = Boolean.FALSE;

    public TileCutOptions() {
    }

    public TileCutOptions(String extraFilter) {
        this.extraSqlFilter = extraFilter;
    }

    public String getExtraSqlFilter() {
        return extraSqlFilter;
    }

    public void setExtraSqlFilter(String extraSqlFilter) {
        this.extraSqlFilter = extraSqlFilter;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Boolean getLimitMark() {
        return limitMark;
    }

    @Override
    public TileCutOptions clone() {
        try {
            return (TileCutOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
