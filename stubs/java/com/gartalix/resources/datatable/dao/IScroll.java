// Stand-in for the maker's data-access module (com.gartalix.resources): a cursor over rows.
package com.gartalix.resources.datatable.dao;

public interface IScroll<T> {
    boolean hasNext();

    T next();

    void close();
}
