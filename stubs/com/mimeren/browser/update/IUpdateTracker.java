/*
 * Stand-in for the outside update library's IUpdateTracker: the hooks the update manager reports
 * its steps to.
 */
package com.mimeren.browser.update;

public interface IUpdateTracker {
    void trackUpdateType(boolean auto);

    void beforeJavaApply();

    void endJavaApply();

    void beforeNativeApply();

    void endNativeApply();

    void trackUpdatePerfomance(long duration);
}
