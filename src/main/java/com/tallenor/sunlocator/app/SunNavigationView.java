/*
 * A compound view that moves the time inside a shared SolarSettings and tells its listener after
 * each move. The calendar it edits belongs to the settings object and is changed in place, so
 * whoever holds that SolarSettings sees the new time at once; originalTime is a separate snapshot
 * taken in bind for the reset button. Changes arrive from seek bar progress events, the date and
 * time pickers, the reset button and a play loop that reschedules itself on a Handler every 40 ms
 * until stopPlaying removes it. The mode button switches the seek bar between day of year and
 * minute of day.
 */
package com.tallenor.sunlocator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tallenor.sunlocator.pro.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Control bar that moves the time held in a bound SolarSettings, by day of year or by minute of
 * day, and reports every change through SunNavigationListener. bind must run before any button or
 * seek bar event, because every handler dereferences settings and listener.
 */
public class SunNavigationView extends ConstraintLayout {

    public interface SunNavigationListener {
        void onChanged();
    }

    ImageButton choiceButton;
    SunSeekBar2 seekBar;
    ImageButton resetButton;
    ImageButton playButton;
    ImageButton setButton;
    SolarSettings settings;
    /**
     * Snapshot cloned in bind so in-place edits never alter it; reset restores it and the seek bar
     * handler compares against it.
     */
    GregorianCalendar originalTime = null;
    SunNavigationListener listener;
    /**
     * Bound to the looper of the thread that builds the view; playTick posts itself here.
     */
    Handler handler = new Handler();
    /**
     * True from the first tick until stopPlaying; decides what the play button does.
     */
    boolean playing = false;
    boolean autoUpdate;

    public SunNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Inflates the layout into this view itself, then looks up and wires the controls.
     */
    private void initialize() {
        inflate(getContext(), R.layout.view_sunnavigationview, this);

        choiceButton = findViewById(R.id.buttonChoice);
        seekBar = findViewById(R.id.sunSeekBar);
        resetButton = findViewById(R.id.buttonReset);
        setButton = findViewById(R.id.buttonSet);
        playButton = findViewById(R.id.buttonPlay);

        choiceButton.setImageResource(R.drawable.ic_time_of_day_button);
        choiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Toggles between the two display modes; setSelection also swaps the icon and
                // redraws the seek bar.
                if (settings.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear)
                    setSelection(SolarSettings.DisplayMode.MinuteOfDay);
                else
                    setSelection(SolarSettings.DisplayMode.DayOfYear);
            }
        });

        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Playback stops first so a pending tick cannot move the time again right after
                // the restore.
                stopPlaying();

                if (originalTime != null) {
                    // Copies only the instant into the existing calendar, keeping its zone and the
                    // object the settings hold.
                    settings.getCalendar().setTime(originalTime.getTime());
                    seekBar.refresh();
                    listener.onChanged();
                }

                resetButton.setVisibility(INVISIBLE);
            }
        });

        setButton.setOnClickListener(v -> showPicker(v));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user ends playback; progress moved by code leaves the loop
                // running.
                if (fromUser)
                    stopPlaying();

                // Calendar.compareTo compares instants, so the reset button shows whenever the
                // time differs from the snapshot.
                if (settings.getCalendar().compareTo(originalTime) == 0)
                    resetButton.setVisibility(INVISIBLE);
                else
                    resetButton.setVisibility(VISIBLE);

                listener.onChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping leaves the time where it is, so reset is offered to jump back.
                if (playing)
                {
                    stopPlaying();

                    resetButton.setVisibility(VISIBLE);
                }
                else {
                    // Runs the first step at once; each step then schedules the next.
                    playTick.run();
                    playButton.setImageResource(R.drawable.ic_stop);
                }
            }
        });
    }

    private void showPicker(View view)
    {
        DialogFragment newFragment = null;
        // The picker follows the mode: a date picker for day of year, a time picker otherwise. The
        // context must be an Activity, since its framework fragment manager hosts the dialog.
        if (settings.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear) {
            newFragment = new DatePickerFragment(SunNavigationView.this);
            newFragment.show(((Activity)getContext()).getFragmentManager(), "datePicker");
        } else {
            newFragment = new TimePickerFragment(SunNavigationView.this);
            newFragment.show(((Activity) getContext()).getFragmentManager(), "timePicker");
        }
    }

    // Advances the time by one step and schedules the next step
    public Runnable playTick = new Runnable() {
        @Override
        public void run() {
            // At 40 ms per step the time moves about 50 minutes per second in minute mode (2
            // minutes × 25 steps) or about 25 days per second in day mode; Calendar.add carries
            // into larger fields, so midnight and year ends roll over.
            playing = true;
            if (settings.getDisplayMode()== SolarSettings.DisplayMode.DayOfYear)
                settings.getCalendar().add(Calendar.DAY_OF_YEAR, 1);
            else
            {
                settings.getCalendar().add(Calendar.MINUTE, 2);
            }
            seekBar.refresh();
            listener.onChanged();

            // Posting itself again keeps the loop alive until stopPlaying removes the pending
            // callback.
            handler.postDelayed(playTick, 40);
        }
    };

    private void stopPlaying() {
        // Removing the pending post ends the loop; when nothing is playing this only resets the
        // flag and the icon.
        handler.removeCallbacks(playTick);
        playing = false;
        playButton.setImageResource(R.drawable.ic_play_arrow);
    }

    public void bind(SunNavigationListener l, SolarSettings s, boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        listener = l;
        // The settings object is kept, not copied, so every change here is made on the caller's
        // instance.
        settings = s;
        originalTime = (GregorianCalendar)settings.getCalendar().clone();
        seekBar.setSettings(settings, false);
        seekBar.refresh();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Ends the self-rescheduling loop so no tick runs for a view that has left the window.
        stopPlaying();
    }

    /**
     * The owning view is passed through the constructor instead of arguments, which is why the
     * ValidFragment lint check is suppressed. A picker that the system re-creates, after a
     * rotation for example, has no owner until it looks up the bar by its id.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment
            implements android.app.DatePickerDialog.OnDateSetListener {

        SunNavigationView owner;

        public DatePickerFragment() {}

        public DatePickerFragment(SunNavigationView owner)
        {
            this.owner = owner;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only year, month and day change, so the time of day is kept; DatePicker months are
            // zero-based like Calendar.MONTH.
            if (owner == null) owner = getActivity().findViewById(R.id.sunnavigationview);
            owner.settings.getCalendar().set(Calendar.YEAR, year);
            owner.settings.getCalendar().set(Calendar.MONTH, month);
            owner.settings.getCalendar().set(Calendar.DAY_OF_MONTH, day);
            owner.seekBar.refresh();
            owner.listener.onChanged();
        }
    }

    /**
     * Same owner handling as DatePickerFragment, applied to hour and minute.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        SunNavigationView owner;

        public TimePickerFragment() {}

        public TimePickerFragment(SunNavigationView owner)
        {
            this.owner = owner;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Sets hour and minute only; seconds, milliseconds and the date are kept.
            if (owner == null) owner = getActivity().findViewById(R.id.sunnavigationview);
            owner.settings.getCalendar().set(Calendar.HOUR_OF_DAY, hourOfDay);
            owner.settings.getCalendar().set(Calendar.MINUTE, minute);

            owner.seekBar.refresh();

            owner.listener.onChanged();
        }
    }

    /**
     * Stores the mode in the shared settings, where the seek bar reads it on refresh, and shows
     * the icon of the mode now active. A value matching neither branch only redraws.
     */
    protected void setSelection(SolarSettings.DisplayMode selection)
    {
        if (selection == SolarSettings.DisplayMode.DayOfYear) {
            settings.setDisplayMode(SolarSettings.DisplayMode.DayOfYear);
            seekBar.refresh();
            choiceButton.setImageResource(R.drawable.ic_day_of_year_button);
        }
        else if (selection == SolarSettings.DisplayMode.MinuteOfDay) {
            settings.setDisplayMode(SolarSettings.DisplayMode.MinuteOfDay);
            seekBar.refresh();
            choiceButton.setImageResource(R.drawable.ic_time_of_day_button);
        }

        seekBar.refresh();
    }
}
