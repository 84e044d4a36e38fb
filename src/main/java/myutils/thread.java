/*
 * Sleeps for the full ms, resuming with the time left after each interrupt; ms of zero or less
 * returns at once.
 */
package myutils;

public class thread {

    public static void sleep(long ms) {
        while (ms > 0) {
            long t = System.currentTimeMillis();
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
            }
            ms -= (System.currentTimeMillis() - t);
        }
    }
}
