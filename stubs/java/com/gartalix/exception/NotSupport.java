// Stand-in for the maker's exception module (com.gartalix.exception): an unsupported operation.
package com.gartalix.exception;

public class NotSupport extends RuntimeException {

    public NotSupport() {
        super("not supported");
    }
}
