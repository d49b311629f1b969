/*
 * Lists three authentication types as plain enum constants, with no data.
 */
package com.jaltarix.passwear.common;

public enum AuthType {
    QR,
    BT,
    BC
}
