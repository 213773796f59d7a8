/*
 * Checks that ActivityObservable.notifyChanged calls each registered observer with the listener it
 * was given and then runs that listener last; with null only the observers run.
 */
package com.lanmenix.util;

import static org.junit.Assert.assertEquals;

import com.lanmenix.interfaces.OnChangeFinishedListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class ActivityObservableTest {

    @Test
    public void resultScreenClosesTheFlowThenItself() {
        List<String> events = new ArrayList<>();
        final OnChangeFinishedListener result = () -> events.add("result closes");
        Observer first = (o, arg) -> events.add("first closes on " + (arg == result));
        Observer second = (o, arg) -> events.add("second closes on " + (arg == result));
        ActivityObservable observable = ActivityObservable.getInstance();
        observable.addObserver(first);
        observable.addObserver(second);

        observable.notifyChanged(result);
        assertEquals(3, events.size());
        assertEquals("result closes", events.get(2));
        assertEquals(true, events.contains("first closes on true"));
        assertEquals(true, events.contains("second closes on true"));

        // Main notifies with null: the flow's screens still close
        events.clear();
        observable.notifyChanged(null);
        assertEquals(2, events.size());
        // The observable is a shared singleton, so its observers are removed before any later
        // test.
        observable.deleteObservers();
    }
}
