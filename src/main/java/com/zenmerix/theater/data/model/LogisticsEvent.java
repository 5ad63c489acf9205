package com.zenmerix.theater.data.model;

/**
 * Gson model of one shipment tracking step; any field may be null.
 */
public class LogisticsEvent {
    private String time;
    private String context;
    private String location;

    public LogisticsEvent() {}

    public String getTime() { return time; }
    public String getContext() { return context; }
    public String getLocation() { return location; }
}
