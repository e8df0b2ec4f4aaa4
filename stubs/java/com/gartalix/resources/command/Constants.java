// Stand-in for the maker's data-access module (com.gartalix.resources): query-building constants.
package com.gartalix.resources.command;

public class Constants {
    public enum RELATION { AND, OR }
}
