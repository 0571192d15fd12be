package com.rentavik.lib.component;

/**
 * This interface helps to decide which actions should be chosen for showing/
 * hiding view. It knows what animation should be shown or may not.
 */
public interface IViewAnimator {
    void startAnimation();
}
