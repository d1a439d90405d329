package com.example.rainer.sunlocator.HelpActivity;

import android.os.Bundle;

import com.tallenor.sunlocator.pro.R;

import io.github.dreierf.materialintroscreen.MaterialIntroActivity;

/**
 * Slides appear in the order they are added; each one gets its own Bundle with the layout to show
 * under "help_layout" and the background colour under "background_color".
 */
public class HelpActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        HelpSlideFragment slide1 = new HelpSlideFragment();
        Bundle layout1 = new Bundle();
        layout1.putInt("help_layout", R.layout.help_layout_1);
        layout1.putInt("background_color", com.androidplot.R.color.off_white);
        slide1.g(layout1);
        addSlide(slide1);

        HelpSlideFragment slide2 = new HelpSlideFragment();
        Bundle layout2 = new Bundle();
        layout2.putInt("help_layout", R.layout.help_layout_2);
        layout2.putInt("background_color", com.androidplot.R.color.off_white);
        slide2.g(layout2);
        addSlide(slide2);

        HelpSlideFragment slide3 = new HelpSlideFragment();
        Bundle layout3 = new Bundle();
        layout3.putInt("help_layout", R.layout.help_layout_3);
        layout3.putInt("background_color", com.androidplot.R.color.off_white);
        slide3.g(layout3);
        addSlide(slide3);

        HelpSlideFragment slide4 = new HelpSlideFragment();
        Bundle layout4 = new Bundle();
        layout4.putInt("help_layout", R.layout.help_layout_4);
        layout4.putInt("background_color", com.androidplot.R.color.off_white);
        slide4.g(layout4);
        addSlide(slide4);

        HelpSlideFragment slide5 = new HelpSlideFragment();
        Bundle layout5 = new Bundle();
        layout5.putInt("help_layout", R.layout.help_layout_5);
        layout5.putInt("background_color", com.androidplot.R.color.off_white);
        slide5.g(layout5);
        addSlide(slide5);
    }
}
