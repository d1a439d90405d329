/*
 * Builds the help screen as a series of slides, one HelpFragment for each of the five help
 * layouts, relying on SlideActivity to display and page through them.
 */
package com.tallenor.sunlocator.app.HelpActivity;

import android.os.Bundle;

import com.tallenor.sunlocator.pro.R;

import help.HelpFragment;
import slides.SlideActivity;

public class HelpActivity extends SlideActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int[] helpScreens = new int[5];
        helpScreens[0] = R.layout.help_layout_1;
        helpScreens[1] = R.layout.help_layout_2;
        helpScreens[2] = R.layout.help_layout_3;
        helpScreens[3] = R.layout.help_layout_4;
        helpScreens[4] = R.layout.help_layout_5;

        // Add one slide per help layout
        for(int i=0; i<5; i++) {
            HelpFragment frag = new HelpFragment();
            Bundle args = new Bundle();
            args.putInt("help_layout", helpScreens[i]);
            // The colour is passed as a resource ID, the same for every slide, not as a resolved
            // colour value.
            args.putInt("background_color", R.color.help_background);
            frag.setArguments(args);
            addSlide(frag);
        }

    }
}
