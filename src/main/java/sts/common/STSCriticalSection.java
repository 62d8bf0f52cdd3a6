package sts.common;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A mutual-exclusion lock that the owning thread may take again, with a non-blocking attempt.
 * Each lock() or successful tryLock() is ended by one unlock() in the same thread.
 */
public class STSCriticalSection {

	private final ReentrantLock lock = new ReentrantLock();

	public void lock() {
		lock.lock();
	}

	/** Takes the lock if it is free (or already held by this thread); returns whether it did. */
	public boolean tryLock() {
		return lock.tryLock();
	}

	public void unlock() {
		lock.unlock();
	}
}
