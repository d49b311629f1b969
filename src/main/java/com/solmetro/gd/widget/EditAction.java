/*
 * Names the four text edit actions a handler can turn on or off.
 */
package com.solmetro.gd.widget;

public enum EditAction
{
    SELECT_ALL, CUT, COPY, PASTE;
}
