/*
 * Implements every update tracker callback with an empty body, so update events and timings are
 * accepted and discarded.
 */
package com.cybelix.update;

import com.mimeren.browser.update.IUpdateTracker;

public class DolphinUpdateTracker implements IUpdateTracker {
    @Override
    public void trackUpdateType(boolean auto) {
    }

    @Override
    public void beforeJavaApply() {
    }

    @Override
    public void endJavaApply() {
    }

    @Override
    public void beforeNativeApply() {
    }

    @Override
    public void endNativeApply() {
    }

    @Override
    public void trackUpdatePerfomance(long duration) {
    }
}
