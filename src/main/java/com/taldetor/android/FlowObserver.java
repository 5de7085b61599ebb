package com.taldetor.android;

/**
 * Callback for a step of a user flow (for example a dialog): onContinue is called when the flow
 * goes on the main way, onContinue2 for the second choice.
 */
public interface FlowObserver {

    public void onContinue(Object arg);

    public void onContinue2(Object arg);
}
