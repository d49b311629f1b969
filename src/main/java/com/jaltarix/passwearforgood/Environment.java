/*
 * Holds the app configuration, read from one classpath properties file when the enum is first
 * used. Typed getters build the licence server URL and convert timeouts. The property keys are the
 * Variable names.
 */
package com.jaltarix.passwearforgood;

import java.io.IOException;
import java.util.Properties;

public enum Environment {
    SINGLETON;

    private final Properties p = new Properties();

    Environment() {
        try {
            // An IOException is only printed, which leaves the properties empty, so each get
            // returns null or the given default.
            p.load(getClass().getResourceAsStream("/assets/passwear.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getEndpointUrl() {
        StringBuilder sb = new StringBuilder();
        return sb.append("true".equals(get(Variable.SSL))?"https://":"http://")
                .append(get(Variable.LICENSE_URL))
                .append(":")
                .append(get(Variable.LICENSE_PORT))
                .toString();
    }

    public int getMsgTimeoutMillis() {
        // The file holds seconds, so MSG_TIMEOUT=30 gives 30000; a missing or non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(get(Variable.MSG_TIMEOUT)) * 1000;
    }

    public int getMsgTimeoutSeconds() {
        return Integer.parseInt(get(Variable.MSG_TIMEOUT));
    }

    public int getHttpTimeoutMillis() {
        return Integer.parseInt(get(Variable.HTTP_TIMEOUT)) * 1000;
    }

    public int getSkeyRolloverThreshold() {
        return Integer.parseInt(get(Variable.SKEY_ROLLOVER_THRESHOLD));
    }

    public boolean isAutoUnlock() {
        return Boolean.parseBoolean(get(Variable.AUTO_UNLOCK));
    }

    public String get(Variable var) {
        return p.getProperty(var.name());
    }

    public String get(Variable var, String defaultValue) {
        return p.getProperty(var.name(), defaultValue);
    }


    public static enum Variable {
        LICENSE_URL,
        SSL,
        LICENSE_PORT,
        MSG_TIMEOUT,
        HTTP_TIMEOUT,
        SKEY_ROLLOVER_THRESHOLD,
        AUTO_UNLOCK
        ;
    }
}
