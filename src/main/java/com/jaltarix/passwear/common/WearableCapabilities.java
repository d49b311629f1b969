/*
 * Names the single capability passwear_key as an enum constant.
 */
package com.jaltarix.passwear.common;

public enum WearableCapabilities {
    passwear_key
}
