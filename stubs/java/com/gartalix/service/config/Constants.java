// Stand-in for the host platform (com.gartalix.service): service configuration enums.
package com.gartalix.service.config;

public class Constants {
    public enum LABEL_TYPE {
        point, line, polygon
    }
}
