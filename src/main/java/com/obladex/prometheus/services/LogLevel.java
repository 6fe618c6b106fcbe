/*
 * Four log severity levels, each mapped by a static table to a lowercase name that toName returns,
 * so WARNING gives "warning".
 */
package com.obladex.prometheus.services;

import java.util.HashMap;
import java.util.Map;

public enum LogLevel {
    DEBUG, NOTICE, WARNING, FATAL;

    private static Map<LogLevel, String> nameMap = new HashMap<>();
    static {
        nameMap.put(DEBUG,   "debug");
        nameMap.put(NOTICE,  "notice");
        nameMap.put(WARNING, "warning");
        nameMap.put(FATAL,   "fatal");
    }

    public String toName() {
        return nameMap.get(this);
    }
}
