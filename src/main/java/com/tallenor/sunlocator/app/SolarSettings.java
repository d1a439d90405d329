/*
 * Mutable value object for what the app shows: location, label, altitude, the moment as a
 * calendar, the celestial body and the slider mode, plus flags for whether a location is chosen
 * and whether the time tracks the present. SettingsViewModel copies it before each change, which
 * relies on the copy constructor cloning the calendar. The four static formatters are shared by
 * all instances and get their time zone only through updateTimeZones.
 */
package com.tallenor.sunlocator.app;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SolarSettings {

    /**
     * Static and shared across instances, so a zone set by updateTimeZones applies everywhere; the
     * patterns take month names from the default locale.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MMM");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public enum DisplayMode { MinuteOfDay, DayOfYear }
    public enum CelestialBody { Sun, Moon }

    private double latitude = 0;
    private double longitude = 0;
    private String label = "";
    private double altitude = 0;
    private boolean locationSet = false;
    private GregorianCalendar calendar = null;
    private CelestialBody body = null;
    private DisplayMode displayMode = null;
    private boolean current = false;

    public SolarSettings()
    {
        // Latitude and longitude of 1080 lie outside the valid ranges, and locationSet is false.
        latitude = 1080;
        longitude = 1080;
        label = "";
        altitude = 500;
        locationSet = false;
        // Defaults to the present instant in the device's default zone, with current true.
        calendar = new GregorianCalendar();
        current = true;
        body = CelestialBody.Sun;
        displayMode = DisplayMode.MinuteOfDay;
    }

    /**
     * Keeps the given calendar without copying it. A null calendar is replaced by the current time
     * in the default zone. locationSet starts true and current starts false.
     */
    public SolarSettings(double latitude, double longitude, double altitude, GregorianCalendar calendar, CelestialBody body, DisplayMode displayMode)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = "";
        this.altitude = altitude;
        this.locationSet = true;
        this.calendar = calendar;
        this.current = false;
        this.body = body;
        this.displayMode = displayMode;

        if (getCalendar() == null)
            setCalendar(new GregorianCalendar());
    }

    public SolarSettings(SolarSettings copy)
    {
        this.latitude = copy.latitude;
        this.longitude = copy.longitude;
        this.label = copy.label;
        this.altitude = copy.altitude;
        this.locationSet = copy.locationSet;
        // The calendar is cloned so the copy can be moved in time without changing the source; the
        // other fields are primitives, enums or an immutable String. The source's calendar must
        // not be null.
        this.calendar = (GregorianCalendar) copy.calendar.clone();
        this.body = copy.body;
        this.displayMode = copy.displayMode;
        this.current = copy.current;
    }

    public double getAltitude() { return altitude; }
    public DisplayMode getDisplayMode() { return displayMode; }
    public GregorianCalendar getCalendar() { return calendar; }
    /**
     * Builds a new LatLng on each call; LatLng clamps latitude and wraps longitude, so the default
     * 1080 pair becomes (90, 0).
     */
    public LatLng getLatLng() { return new LatLng(latitude, longitude); }
    public double getLatitude() { return latitude; }
    public String getLabel() { return label; }
    public double getLongitude() {
        return longitude;
    }
    public CelestialBody getBody() { return body; }
    /**
     * Throws if the calendar has been set to null.
     */
    public TimeZone getTimeZone() { return calendar.getTimeZone(); }

    public boolean isCurrent() {
        return current;
    }

    public boolean isLocationSet() {
        return locationSet;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * Keeps the reference without copying and does not update the static formatters' zones.
     */
    public void setCalendar(GregorianCalendar calendar) {
        this.calendar = calendar;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocationSet(boolean locationSet) {
        this.locationSet = locationSet;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setBody(CelestialBody body) { this.body = body; }

    /**
     * Changes global state: every formatter, for every instance, now formats in this calendar's
     * zone.
     */
    public void updateTimeZones()
    {
        shortDateFormat.setTimeZone(calendar.getTimeZone());
        dateFormat.setTimeZone(calendar.getTimeZone());
        dateTimeFormat.setTimeZone(calendar.getTimeZone());
        timeFormat.setTimeZone(calendar.getTimeZone());
    }

}
