/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl, which no registry here serves).
 * GoogleAnalyticsSender only declares a field of this type and its sending is switched off, so the
 * class has no members.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
