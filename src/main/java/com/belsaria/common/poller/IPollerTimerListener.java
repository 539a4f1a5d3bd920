package com.belsaria.common.poller;

import java.util.EventObject;

/**
 * Implemented by the classes that a <b>PollerTimer</b> notifies each time it expires.
 *
 * @see  PollerTimer
 */
public interface IPollerTimerListener
{
    /**
     * Called by the timer thread at each expiration.
     *
     * @param  event  the timer's event, whose source is the <b>PollerTimer</b>
     */
    public void timerExpired(EventObject event);
}
