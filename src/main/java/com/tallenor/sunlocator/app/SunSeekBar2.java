/*
 * The constructor installs one inner listener on the real SeekBar, and the override of
 * setOnSeekBarChangeListener only stores the caller's listener, so the inner one stays in place
 * and forwards all three events after doing its own work.
 */
package com.tallenor.sunlocator.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SunSeekBar bound to a SolarSettings: a drag by the user writes the slider's time into the
 * settings' calendar (in place) before the outside listener hears of it; progress set from code
 * does not write back.
 */
public class SunSeekBar2 extends SunSeekBar {

    private OnSeekBarChangeListener outsideListener;

    public SunSeekBar2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // super is called so the override is bypassed and the platform SeekBar gets the inner
        // listener.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    status.getCalendar().setTimeInMillis(getDate().getTimeInMillis());
                if (outsideListener != null)
                    outsideListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (outsideListener != null)
                    outsideListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (outsideListener != null)
                    outsideListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        outsideListener = listener;
    }

    public void setSettings(SolarSettings settings, boolean autoUpdate) {
        setStatus(settings);
    }

    /** Moves the slider to the settings' time and redraws the scale for its mode. */
    public void refresh() {
        syncProgressToDate();
        invalidate();
    }
}
