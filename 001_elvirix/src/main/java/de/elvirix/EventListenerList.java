/*
 * Keeps an ordered list of listeners, duplicates allowed, with an optional cap checked when a
 * listener is added, and hands out array copies for dispatch.
 */
package de.elvirix;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.TooManyListenersException;

public class EventListenerList
{
    ArrayList listeners = new ArrayList();

    public void addEventListener(EventListener listener, int maxListeners)
            throws TooManyListenersException
    {
        // A limit of zero or less means no limit; with a limit of 2, a third add throws because
        // the list already holds two.
        if (maxListeners > 0 && listeners.size() >= maxListeners)
            throw new TooManyListenersException();
        addEventListener(listener);
    }

    public void addEventListener(EventListener listener)
    {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener)
    {
        listeners.remove(listener);
    }

    public EventListener[] getEventListeners()
    {
        return (EventListener[])listeners.toArray(new EventListener[listeners.size()]);
    }
}
