// Stand-in for the maker's exception module (com.gartalix.exception): an unchecked error carrying a user-facing message.
package com.gartalix.exception;

public class Message extends RuntimeException {

    public Message(String message) {
        super(message);
    }
}
