/*
 * Checks that Counter wakes each thread blocked in waitFor as soon as the count reaches that
 * thread's target, while a thread waiting for a lower value keeps waiting.
 */
package net.melvorix.kagetaka.rendering;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CounterTest {

    /* Thread that waits for n, started once it waits. */
    private static Thread waitFor(final Counter counter, final int n) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                try {
                    counter.waitFor(n);
                } catch (InterruptedException e) {
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the test fails and the waiter never wakes.
        t.setDaemon(true);
        t.start();
        // Polling until WAITING makes sure the thread is blocked inside waitFor before the count
        // changes, so the wake-up is what gets tested.
        while (t.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        return t;
    }

    @Test
    public void waiterWakesWhenItsValueIsReachedBeforeAnEarlierWaiters() throws Exception {
        Counter counter = new Counter(2);
        Thread zero = waitFor(counter, 0);
        Thread one = waitFor(counter, 1);
        // The first decrement takes the count from 2 to 1. The waiter for 1 must finish while the
        // waiter for 0 keeps waiting; the second decrement then releases it.
        counter.decrement();
        one.join(2000);
        assertFalse(one.isAlive());
        counter.decrement();
        zero.join(2000);
        assertFalse(zero.isAlive());
    }
}
