package com.evmefen.wa.util;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Named locks keyed by resource equality. They are not reentrant: a second lock() on a held
 * resource waits even in the same thread. unlock() does not check the caller.
 */
public class Locker {

    private static final Logger log = Logger.getLogger("locker");
    private static final boolean TRACE = false;
    /**
     * An entry exists while count > 0. count includes the holder and every waiter, so isLocked is
     * true while anyone holds or waits.
     */
    private static HashMap locks = new HashMap();

    private static class Lock {
        int count;
        // hand-overs from unlock not yet taken by a waiter
        int permits;
    }

    /*
     * wait for lock
     */
    public static boolean lock(Object resource) {
        Lock lock;
        boolean ok;
        synchronized(locks) {
            lock = (Lock)locks.get(resource);
            if (lock == null) {
                // new lock, success
                locks.put(resource, lock = new Lock());
            }
            synchronized(lock) {
                // count instances
                lock.count++;
                // success - yes if it's the first, else no
                ok = lock.count==1;
            }
        }
        // Waiting happens outside the locks monitor so unlock can run. permits records each
        // hand-over, so an unlock arriving before this wait starts is not lost.
        if (!ok) {
            // at least the second - wait for unlock
            synchronized (lock) {
                // check again (out of synchronized(locks))
                while (lock.permits == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("wait for \"" + resource + "\"");
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        // Leaves the queue and returns false without holding the lock.
                        lock.count--;
                        log.error("wait for \"" + resource + "\" interrupted: " +  ex.toString());
                        return false;
                    }
                }
                lock.permits--;
            }
        }
        return true;
    }

    /*
     * lock or return false if locked
     */
    public static boolean lockNoWait(Object resource) {
        synchronized(locks) {
            Lock lock = (Lock)locks.get(resource);
            if (lock == null) {
                // new lock, success
                locks.put(resource, lock = new Lock());
            }
            synchronized(lock) {
                // count instances
                lock.count++;
                // second: failed
                if (lock.count == 1) {
                    // success - first
                    return true;
                } else {
                    // fail (second)
                    lock.count--;
                    return false;
                }
            }
        }
    }


    public static void unlock(Object resource) {
        synchronized (locks) {
            Lock lock = (Lock)locks.get(resource);
            if (lock != null) {
                synchronized (lock) {
                    // no instance anymore
                    lock.count--;
                    if (lock.count > 0) {
                        // waiting
                        lock.permits++;
                        lock.notify();
                    } else {
                        // unlocked
                        locks.remove(resource);
                    }
                }
            }
        }
    }

    public static boolean isLocked(Object resource) {
        synchronized (locks) {
            return (locks.get(resource) != null);
        }
    }

}
