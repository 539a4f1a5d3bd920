package com.belsaria.common.poller;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * This class emits time expiration notifications to a registered group of
 * classes implementing <b>IPollerTimerListener</b> at regular time intervals.
 *
 * @see  IPollerTimerListener
 */

public class PollerTimer implements  Runnable
{
    /**
     * Signed difference t1 - t2 taken modulo 2^32, so times that wrapped past 32 bits still give a
     * small result, e.g. t1 = 5 and t2 = 4294967295 give 6.
     */
    private static int diff32(long t1, long t2)
    {
        long diff = t1 - t2;

        if (diff > 2147483648L) diff -= MOD32;			// greater than 2^32 / 2
        else if (diff < -2147483648L) diff += MOD32;	// less than -2^32 / 2

        return (int)diff;
    }

    private Thread                      m_timerThread       = null;
    /**
     * One event object, whose source is this timer, is passed to every notification.
     */
    private EventObject                 m_event             = new EventObject(this);
    /**
     * Vector methods are synchronized, and each run notifies a copy, so listeners may be added or
     * removed while the timer thread is notifying them.
     */
    private Vector                      m_listeners         = new Vector();
    private long                        m_timerInterval;		/* Value of the time interval (in mSec)*/
    private boolean						m_fireOnStart;

    /* Performance counter values*/
    private int m_timeRunCurrent;
    private int m_timeRunMax;
    private int m_timeRunMin;

    public static final long MOD32 = 0x100000000L;	// 2^32

    /**
     * Construct a poller timer, with default 1 seconds between timer
     * expirations.
     */
    public PollerTimer()
    {
        setTimerInterval(1000L);
    }

    /**
     * Construct a poller timer, with the specified number of milliseconds between
     * timer expirations.
     *
     * @param   time the timer interval in millisecond
     */
    public PollerTimer(long timeInMsec)
    {
        // Unlike the default constructor, this one starts the thread immediately and fires on
        // start.
        setTimerInterval(timeInMsec);
        start();    // Start it immediately.
    }

    /**
     * Adds a poller timer listener.  The listener will receive a timer
     * expiration notification each time the poller timer expires.
     *
     * @param  listener  the poller timer listener
     */
    public void addListener(IPollerTimerListener listener)
    {
        m_listeners.addElement(listener);
    }

    /**
     * Removes a poller timer notifications listener. No-op if the specified
     * listener wasn't registered.
     *
     * @param  listener  the poller timer usage listener
     */
    public void removeListener(IPollerTimerListener listener)
    {
        m_listeners.removeElement(listener);
    }

    /**
     * Returns the number of milliseconds between notifications.
     */
    public long getTimerInterval()
    {
        // Always between 10 and 600000 because setTimerInterval clamps the value.
        return m_timerInterval;
    }

    /**
     * Sets the number of milliseconds between notifications.
     *
     * @param  timerInterval the number of millisecond between notifications
     * @see #getTimerInterval
     */
    public void setTimerInterval(long timerInterval)
    {
        // Limiting the interval between 10msec and 600000msec (10mn)
        m_timerInterval = Math.max(Math.min(timerInterval, 600000L), 10L);
    }

    /**
     * Reset the statistical performance values of the Timer object.
     */
    public synchronized void resetPerfCounters()
    {
        m_timeRunCurrent = 0;
        m_timeRunMax = 0;
        m_timeRunMin = 0;
    }

    /**
     * Update the statistical performance values of the Timer object.
     */
    private synchronized void updateStatisticsCounters(long timeStart)
    {
        m_timeRunCurrent = diff32(System.currentTimeMillis(), timeStart);
        // A counter at zero counts as unset, so a 0 ms run leaves Min at 0 only until the next
        // nonzero run replaces it.
        m_timeRunMax = (m_timeRunMax == 0) ? m_timeRunCurrent : Math.max(m_timeRunMax, m_timeRunCurrent);
        m_timeRunMin = (m_timeRunMin == 0) ? m_timeRunCurrent : Math.min(m_timeRunMin, m_timeRunCurrent);
    }

    /**
     * Get the current time spent refreshing indicators and notifying the
     * listeners.
     *
     * @return	the time spent to perform the last iteration.
     */
    public int getPerfCounterCurrentTime()
    {
        return m_timeRunCurrent;
    }

    /**
     * Get the maximal time spent to refresh indicators and notifying the
     * listeners.
     *
     * @return	the longest time spent to perform an iteration.
     */
    public int getPerfCounterMaxTime()
    {
        return m_timeRunMax;
    }

    /**
     * Get the minimal time to refresh indicators and notify the listeners.
     *
     * @return	the shortest time spent to perform an iteration.
     */
    public int getPerfCounterMinTime()
    {
        return m_timeRunMin;
    }

    /**
     * Start the timer.  The timer will emit timer expiration notification
     * until <b>stop</b> is called.
     *
     * @see #start(boolean)
     * @see #stop
     */
    public synchronized void start()
    {
        start(true);
    }
    public synchronized void start(boolean fireOnStart)
    {
        // A start while the thread is already running is ignored, along with its fireOnStart
        // value.
        if ( m_timerThread == null )
        {
            m_fireOnStart = fireOnStart;
            m_timerThread = new Thread(this);
	        m_timerThread.setName( "Thread-LiteTimer" );
            m_timerThread.start();
        }
    }

    /**
     * Stop the poller timer.  The timer will stop emitting time expiration
     * notifications until <b>start</b> is called.
     *
     * @see #stop(boolean)
     * @see #start
     */
    public void stop()
    {
        stop(false);
    }
    public void stop(boolean wait)
    {
        Thread timer;

        synchronized(this)
        {
            timer = m_timerThread;
            // Clearing the field, or a later start replacing it, ends the old thread's loop. The
            // notify under the same lock wakes the wait, so the thread exits without sleeping out
            // the interval.
            m_timerThread = null;
            notify();
        }
        // A thread joining itself would never return, so join is skipped when stop is called from
        // a listener on the timer thread.
        if ( wait && timer != null && timer != Thread.currentThread() )
        {
            try
            {
                timer.join();
            }
            catch ( InterruptedException e )
            {
                // Keep the interrupt for the caller: the timer thread may still run.
                Thread.currentThread().interrupt();
            }
        }
    }

    /* Methods for the Runnable interface*/

    /**
     * Used to generate notifications at <i>m_timerInterval</i> interval.
     */
    public void run()
    {
        boolean firstRun = true;

        // The counters restart each time a new timer thread begins.
        resetPerfCounters();

        for(;m_timerThread == Thread.currentThread();)
                        {
                                if (m_fireOnStart || !firstRun) {
									// On the first iteration, listeners are only fired when
									// the timer was started with fireOnStart.  Otherwise,
									// just wait for the time interval to expire.

								// Record start time for performance measurement.
                                long timeStart = System.currentTimeMillis();
                                // With no listeners the iteration counts as failed, so no timing
                                // sample is recorded.
                                boolean hadError = m_listeners.isEmpty();

                                for (Enumeration e = ((Vector) m_listeners.clone()).elements();
                                                e.hasMoreElements();)
                                {
                                    IPollerTimerListener listener = (IPollerTimerListener)e.nextElement();

                                    try
                                    {
                                        // An exception from one listener is only logged, and the
                                        // remaining listeners are still notified.
                                        listener.timerExpired(m_event);
                                    }
                                    catch (Exception ex)
                                    {
                                        // A failure in any listener drops the timing sample for
                                        // the whole iteration.
                                        hadError = true;
                                        System.err.println("Exception while dispatching timer event: " + ex);
                                    }
                                }

                                // Update statistical counters for performance measurement.
                                if (!hadError) updateStatisticsCounters(timeStart);
							}

                        // From the second iteration on, listeners always fire.
                        firstRun = false;

                        synchronized(this)
                        {
                                // Checking again under the lock ensures a stop made after the loop
                                // test is not missed, because its notify cannot happen between
                                // this check and the wait.
                                if ( m_timerThread == Thread.currentThread() )
                                {
                                    try
                                    {
                                        // The interval counts from the end of dispatch, so the
                                        // period is the interval plus the dispatch time. An
                                        // interrupt only starts the next iteration early.
                                        wait(m_timerInterval);  // Wait for next iteration...
                                    }
                                    catch ( InterruptedException e )
                                    {
                                        // Let it go...
                                    }
                                }
                        }
                        }
    }
}
