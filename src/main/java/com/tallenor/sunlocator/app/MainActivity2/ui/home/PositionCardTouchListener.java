/*
 * Moves the home layout to its end state on an upward swipe begun below halfway.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import android.content.Context;

import androidx.constraintlayout.motion.widget.MotionLayout;

class PositionCardTouchListener extends HomeFragment.SwipeTouchListener {
    private final HomeFragment homeFragment;

    PositionCardTouchListener(HomeFragment homeFragment, Context ctx) {
        // The inner superclass needs its enclosing fragment, hence the qualified super call.
        homeFragment.super(ctx);
        this.homeFragment = homeFragment;
    }

    @Override
    public void onSwipeUp() {
        if (homeFragment.slideOffset < 0.5)
            ((MotionLayout) homeFragment.rootView).transitionToEnd();
    }
}
