/*
 * Subclass that registers one regular listener and sets the threshold at construction, so that
 * listener hears only shakes that follow another within the coalescing span.
 */
package com.lanrario.callmanager.d;

public class ShakeDetectorWithListener extends ShakeDetector {
    private ShakeListener listener;
    public ShakeDetectorWithListener(ShakeListener listener, float threshold) {
        this.listener = listener;
        super.addListener(listener);
        super.setThreshold(threshold);
    }
}
