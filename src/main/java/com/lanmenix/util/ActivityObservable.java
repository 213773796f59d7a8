package com.lanmenix.util;

import com.lanmenix.interfaces.OnChangeFinishedListener;

import java.util.Observable;

/**
 * Closes finished flows: the screens of a flow register as observers and finish in update(); a
 * result screen notifies, and is told afterwards through onChangeFinished.
 */
public class ActivityObservable extends Observable {

    private ActivityObservable() {
    }

    public static ActivityObservable getInstance() {
        return HOLDER.instance;
    }

    /**
     * Notifies every observer, then calls onChangeFinished when the argument is an
     * OnChangeFinishedListener.
     */
    public void notifyChanged(Object arg) {
        setChanged();
        notifyObservers(arg);
        if (arg instanceof OnChangeFinishedListener) {
            ((OnChangeFinishedListener) arg).onChangeFinished();
        }
    }

    private static class HOLDER {
        private static final ActivityObservable instance = new ActivityObservable();
    }
}
