/*
 * Holds the one shared SolarSettings for observers in LiveData. Every change follows the same
 * path: take a deep copy of the current value, modify the copy, then publish it with setValue, so
 * observers receive a new object and the one published before keeps its calendar unchanged.
 * Because publishing goes through setValue, every method here must run on the main thread.
 */
package com.tallenor.sunlocator.app;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SettingsViewModel extends ViewModel {

    private MutableLiveData<SolarSettings> settings;

    public MutableLiveData<SolarSettings> getSettingsData() {

        // Created on first access and seeded through setValue with a default SolarSettings.
        if (settings == null) {
            settings = new MutableLiveData<>();
            settings.setValue(new SolarSettings());
        }

        return settings;
    }

    /**
     * The copy clones the calendar, so editing it leaves the published value untouched until it is
     * published.
     */
    public SolarSettings getSettingsCopy() {
        SolarSettings current = new SolarSettings(getSettingsData().getValue());
        return current;
    }

    /**
     * Publishes synchronously through setValue; active observers are notified before this returns.
     */
    public void postSettings(SolarSettings settings) {
        getSettingsData().setValue(settings);
    }

    public void setCurrentTime()
    {
        SolarSettings current = getSettingsCopy();

        // The zone comes from the published value; the new calendar holds the present instant in
        // that zone, and current marks the time as live.
        TimeZone timeZone = getSettingsData().getValue().getTimeZone();

        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        current.setCalendar(calendar);
        current.setCurrent(true);
        postSettings(current);
    }

    /**
     * Stores the given calendar itself, not a copy, so later changes the caller makes to it reach
     * the settings.
     */
    public void setDate(GregorianCalendar time) {
        SolarSettings current = getSettingsCopy();

        current.setCalendar(time);
        current.setCurrent(false);
        postSettings(current);
    }

    /**
     * Placing a location clears any label; setLocationWithLabel supplies one instead.
     */
    public void setLocation(double latitude, double longitude)
    {
        SolarSettings current = getSettingsCopy();

        current.setLatitude(latitude);
        current.setLongitude(longitude);
        current.setLocationSet(true);
        current.setLabel("");
        postSettings(current);
    }

    public void setLocationWithAltitude(double latitude, double longitude, double altitude) {
        SolarSettings current = getSettingsCopy();

        current.setLatitude(latitude);
        current.setLongitude(longitude);
        current.setLocationSet(true);
        current.setLabel("");
        current.setAltitude(altitude);
        postSettings(current);
    }

    public void setLocationWithLabel(double latitude, double longitude, String label) {
        SolarSettings current = getSettingsCopy();

        current.setLatitude(latitude);
        current.setLongitude(longitude);
        current.setLabel(label);
        current.setLocationSet(true);
        postSettings(current);
    }

    public void setLabel(String label)
    {
        SolarSettings settings = getSettingsCopy();
        settings.setLabel(label);
        postSettings(settings);
    }

    public void reset()
    {
        postSettings(new SolarSettings());
    }

    public void setTimeZone(TimeZone timeZone)
    {
        SolarSettings settings = getSettingsCopy();
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        // Keeps the same instant while moving to the new zone, so 12:00 UTC becomes 13:00 in a
        // UTC+1 zone; updateTimeZones then retargets the static formatters shared by every
        // SolarSettings.
        calendar.setTimeInMillis(settings.getCalendar().getTimeInMillis());
        settings.setCalendar(calendar);
        settings.updateTimeZones();

        postSettings(settings);
    }
}
