// Stand-in for the maker's data-access module (com.gartalix.resources): a table field.
package com.gartalix.resources.datatable;

public interface IField {
    String getOriginFieldName();
}
