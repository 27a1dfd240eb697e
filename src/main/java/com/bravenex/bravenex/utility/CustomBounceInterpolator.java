/*
 * Animation timing curve 1 - e^(-t/amplitude)·cos(frequency·t): it starts at 0, then overshoots
 * and swings around 1 with shrinking swings. The defaults are amplitude 0.2 and frequency 10.
 */
package com.bravenex.bravenex.utility;

import android.view.animation.Interpolator;

public class CustomBounceInterpolator implements Interpolator {
    double mAmplitude = 0.2;
    double mFrequency = 10;

    public CustomBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }
    public CustomBounceInterpolator(){}

    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
