package com.ralvodex.locationalive;

/**
 * Location settings shared by the module and LocationUtils, in milliseconds.
 */
public class Constance {
    /** HTTP timeout of a location request; 5 s until initLocationConfig changes it. */
    public static int locationTimeout = 5 * 1000;
    /** Interval of continuous location; 10 s until initLocationConfig changes it. */
    public static int locationInterval = 10 * 1000;
}
