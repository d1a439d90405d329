/*
 * Builds a five-page help slideshow. Each page is a HelpFragment that receives a layout resource
 * under "help_layout" and a color resource under "background_color" through its argument Bundle.
 * Each page is then passed to addSlide, in the order help_layout_1 to help_layout_5. No other
 * state is kept.
 */
package com.example.rainer.sunlocator.HelpActivity;

import android.os.Bundle;

import com.tallenor.sunlocator.pro.R;

import help.HelpFragment;
import slides.SlideActivity;

public class HelpActivity extends SlideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first, as Android requires of every onCreate override, before any
        // slide is built or added.
        super.onCreate(savedInstanceState);

        // Each slide gets its own fresh Bundle, so no slide's arguments change another's.
        HelpFragment slide1 = new HelpFragment();
        Bundle layout1 = new Bundle();
        layout1.putInt("help_layout", R.layout.help_layout_1);
        // The color resource comes from the plotting library's R class, not the app's own, and is
        // the same for all five slides.
        layout1.putInt("background_color", com.androidplot.R.color.off_white);
        slide1.setArguments(layout1);
        addSlide(slide1);

        HelpFragment slide2 = new HelpFragment();
        Bundle layout2 = new Bundle();
        layout2.putInt("help_layout", R.layout.help_layout_2);
        layout2.putInt("background_color", com.androidplot.R.color.off_white);
        slide2.setArguments(layout2);
        addSlide(slide2);

        HelpFragment slide3 = new HelpFragment();
        Bundle layout3 = new Bundle();
        layout3.putInt("help_layout", R.layout.help_layout_3);
        layout3.putInt("background_color", com.androidplot.R.color.off_white);
        slide3.setArguments(layout3);
        addSlide(slide3);

        HelpFragment slide4 = new HelpFragment();
        Bundle layout4 = new Bundle();
        layout4.putInt("help_layout", R.layout.help_layout_4);
        layout4.putInt("background_color", com.androidplot.R.color.off_white);
        slide4.setArguments(layout4);
        addSlide(slide4);

        HelpFragment slide5 = new HelpFragment();
        Bundle layout5 = new Bundle();
        layout5.putInt("help_layout", R.layout.help_layout_5);
        layout5.putInt("background_color", com.androidplot.R.color.off_white);
        slide5.setArguments(layout5);
        addSlide(slide5);
    }
}
