/*
 * Tests PollerTimer: that every listener is notified even when one throws, that nothing fires
 * after stop(true), that the run-time counters are recorded, that a prompt restart leaves a single
 * timer thread, and that a listener removing itself does not make the timer skip another listener.
 */
package com.belsaria.common.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class PollerTimerTest
{
	@Test
	public void notifiesEveryListenerEvenWhenOneThrowsThenStops() throws Exception
	{
		PollerTimer timer = new PollerTimer();
		timer.setTimerInterval(10);
		CountDownLatch ticks = new CountDownLatch(3);
		AtomicInteger count = new AtomicInteger();
		// This listener throws on every tick; the latch below reaches zero only if the second
		// listener is still called each time.
		timer.addListener(event -> { throw new IllegalStateException("listener fault"); });
		timer.addListener(event -> {
			assertEquals(timer, event.getSource());
			count.incrementAndGet();
			ticks.countDown();
		});
		timer.start();
		assertTrue(ticks.await(5, TimeUnit.SECONDS));
		// The count is read after stop(true), then again 50 ms later, and must be unchanged.
		timer.stop(true);
		int stopped = count.get();
		Thread.sleep(50);
		assertEquals(stopped, count.get());
		assertEquals(0, timer.getPerfCounterMaxTime());
	}

	@Test
	public void countsTheTimeOfEachRun() throws Exception
	{
		PollerTimer timer = new PollerTimer();
		CountDownLatch ran = new CountDownLatch(1);
		timer.addListener(event -> {
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
			ran.countDown();
		});
		timer.start();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		timer.stop(true);
		// Each run sleeps 30 ms, so both the slowest and the fastest recorded run must be at least
		// 30.
		assertTrue(timer.getPerfCounterMaxTime() >= 30);
		assertTrue(timer.getPerfCounterMinTime() >= 30);
	}

	@Test
	public void aPromptRestartLeavesOneTimerThread() throws Exception
	{
		PollerTimer timer = new PollerTimer();
		timer.setTimerInterval(20);
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		CountDownLatch ticked = new CountDownLatch(1);
		timer.addListener(event -> {
			threads.add(Thread.currentThread());
			ticked.countDown();
		});
		timer.start();
		assertTrue(ticked.await(5, TimeUnit.SECONDS));
		// Holding the timer's monitor keeps the old thread blocked until stop and start have both
		// run.
		synchronized (timer)
		{
			// The old thread wakes from its wait only after the new one is set.
			timer.stop();
			timer.start();
		}
		// The first sleep lets the old thread exit; only threads seen during the next 200 ms
		// count.
		Thread.sleep(100);
		threads.clear();
		Thread.sleep(200);
		timer.stop(true);
		assertEquals(1, threads.size());
	}

	@Test
	public void aListenerThatRemovesItselfSkipsNoOther() throws Exception
	{
		PollerTimer timer = new PollerTimer();
		// With a 600000 ms interval, the 2-second wait passes only if the first notification comes
		// without waiting a full interval.
		timer.setTimerInterval(600000);
		CountDownLatch notified = new CountDownLatch(1);
		timer.addListener(new IPollerTimerListener() {
			public void timerExpired(java.util.EventObject event)
			{
				// Removing a listener while listeners are being notified must not cause the next
				// listener to be skipped.
				timer.removeListener(this);
			}
		});
		timer.addListener(event -> notified.countDown());
		timer.start();
		assertTrue(notified.await(2, TimeUnit.SECONDS));
		timer.stop(true);
	}
}
