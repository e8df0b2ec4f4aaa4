// Stand-in for the maker's data-access module (com.gartalix.resources): a table field known by its column name.
package com.gartalix.resources.datatable;

public class Field implements IField {
    private final String originFieldName;

    public Field(String originFieldName) {
        this.originFieldName = originFieldName;
    }

    @Override
    public String getOriginFieldName() {
        return originFieldName;
    }
}
