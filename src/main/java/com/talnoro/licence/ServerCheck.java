/*
 * Runs a licence server check on a pooled thread and waits a bounded time for it, turning each
 * failure, interrupt or timeout into LicenceUnavailableException.
 */
package com.talnoro.licence;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServerCheck {
    /**
     * Seconds to wait, replaced once at class load by the system property read below; "45" gives
     * 45, while a non-numeric value leaves 30.
     */
    private static int timeout = 30;
    private static ExecutorService executor = Executors.newCachedThreadPool();
    static {
        try {
            int t = Integer.parseInt(System.getProperty("com.ibm.rational.rit.license.server.timeout.secs", timeout +""));
            timeout = t;
        } catch(NumberFormatException ignore) {}
    }

    static void check(final String server, final Logger logger, final Callable<Void> theCheck) throws LicenceUnavailableException{
        Callable<Void> callable = () -> {
            logger.log(Level.DEBUG, "Checking server version against " + server);
            theCheck.call();
            return null;
        };

        Future<?> future = executor.submit(callable);
        try {
            future.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The check's own exception is unwrapped from the ExecutionException and carried as
            // the cause.
            throw new LicenceUnavailableException("Check of license server failed: " + e.getCause(), e.getCause());
        } catch (InterruptedException e) {
            throw new LicenceUnavailableException(e);
        } catch (TimeoutException e) {
            throw new LicenceUnavailableException("Timeout after " + timeout + " seconds attempting to connect to license server " + server);
        } finally {
            // Runs on every path: a check still running after a timeout or interrupt is cancelled
            // with interruption, while on success it has no effect.
            future.cancel(true);
        }

    }
}
