/*
 * Integer codes for activity requests and a report result value.
 */
package com.alrera.draw;

public class ActivityIDs {
    public static final int ACTIVITY_REPORT_REQUEST = 311;
    public static final int ACTIVITY_VIEW_DRAWING_REQUEST = 1111;
    public static final int REPORT_OK = 114311;
}
