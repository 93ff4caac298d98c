package os.util.kernel.kernelClasses;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.util.kernel.KernelLock;

/**
 * Manages read and read/write locks.
 */
public class LockManager {
	private static final boolean DEBUG =
		false;


	protected final Logger log;


	/**
	 * Maps each path prefix to the requestor holding it exclusively.
	 */
	protected final Map<String,String> writeLocks;
	/**
	 * Counts, for each key of writeLocks, the owner's exclusive locks that hold it, so the key is
	 * freed only when the last of them is released.
	 */
	protected final Map<String,Integer> writeCounts;
	/**
	 * Maps each path prefix to the set of requestors holding it shared.
	 */
	protected final Map<String,Set<String>> readLocks;


	/**
	 * Creates a new kernel lock manager.
	 *
	 * @param log The parent log.
	 */
	public LockManager(Logger log) {
		this.log = log;

		writeLocks = new HashMap<String,String>(100);
		writeCounts = new HashMap<String,Integer>(100);
		readLocks = new HashMap<String,Set<String>>(100);
	}



	/**
	 * Attempts to acquire locks for the specified lock owner.
	 *
	 * @param locks The locks to acquire.
	 * @param requestor The lock requestor.
	 *
	 * @return Returns true if the locks were acquired.
	 */
	public synchronized boolean acquire(KernelLock[] locks, String requestor) {

		// Nothing to acquire for null or empty locks.
		//
		if (null == locks || locks.length==0) return true;


		// Check that we don't have a conflict.
		//
		for (KernelLock lock:locks) {
			final String[] elements = lock.getPathElements();
			for (int i=0; i<elements.length; i++) {
				// Every prefix of the path is checked, so a write lock on an ancestor blocks locks
				// on all of its descendants.
				final String key = lock.getPrefix(i);
				final String owner = writeLocks.get(key);

				// A write lock can not be acquired for a prefix if:
				// (1) The prefix has been write locked by a different owner.
				//
				if (null != owner && !owner.equals(requestor)) {
					return false;
				}

			}

			// An exclusive lock also conflicts with any write lock of another owner whose key
			// starts with this path.
			if (lock.getType()==KernelLock.Type.EXCLUSIVE) {

				// Write locks that
				// (2) partially match this path (i.e. that start with the lock's path)
				for (String key:writeLocks.keySet()) {
					if (!key.startsWith(lock.getPath()) || requestor.equals(writeLocks.get(key))) continue;
					return false;
				}


				for (String key:readLocks.keySet()) {
					if (!key.startsWith(lock.getPath())) continue;
					final Set<String> readers = readLocks.get(key);
					if (null==readers || readers.isEmpty()) continue;
					// Readers below this path block it unless the requestor is the only reader.
					if (readers.size()!=1 || !readers.contains(requestor)) return false;;
				}


			}

		}


		// Apply the locks.
		//
		for (KernelLock lock:locks) {
			final String[] elements = lock.getPathElements();
			for (int i=0; i<elements.length; i++) {
				final String key = lock.getPrefix(i);
				if (lock.getType()==KernelLock.Type.EXCLUSIVE) {
					// Exclusive locks are also recorded on every ancestor prefix, and so block
					// other requestors from those ancestors.
					writeLocks.put(key, requestor);
					final Integer count = writeCounts.get(key);
					writeCounts.put(key, (null == count) ? 1 : count+1);
				} else {
					Set<String> readers = readLocks.get(key);
					if (null == readers) {
						readers = new TreeSet<String>();
						readLocks.put(key, readers);
					}
					readers.add(requestor);
				}
			}

		}


		// We made it.
		//
		return true;


	}


	/**
	 * Releases the specified locks for the request.
	 *
	 * @param locks The locks to release.
	 * @param requestor The lock requestor.
	 *
	 * @return true if the locks were released, otherwise false.
	 */
	public synchronized boolean release(KernelLock[] locks, String requestor) {

		// Nothing to release for null or empty locks.
		//
		if (null == locks || locks.length==0) return true;


		// Compatible.
		//
		for (KernelLock lock:locks) {
			final String[] elements = lock.getPathElements();
			for (int i=0; i<elements.length; i++) {
				final String key = lock.getPrefix(i);

				// Write.
				//
				if (lock.getType()==KernelLock.Type.EXCLUSIVE) {
					final String existing = writeLocks.get(key);
					if (!requestor.equals(existing)) {
						log.log(Level.WARNING, "Can''t release write lock ({0}!={1})", new Object[]{existing, requestor});
						return false;
					}
				} else {


					// Read.
					//
					Set<String> readers = readLocks.get(key);
					if (null==readers) {
						// A missing reader set is created empty, so the check below fails for the
						// lock's own path and a warning is logged.
						readers = new TreeSet<String>();
						readLocks.put(key, readers);
					}

					// Only the lock's own path is checked: an earlier release of a sibling lock
					// has already taken the requestor off the common ancestors.
					if (i == elements.length-1 && !readers.contains(requestor)) {
						log.log(Level.WARNING, "Can''t release read lock for {0}", requestor);
						return false;
					}
				}

			}

		}


		// Apply.
		//
		for (KernelLock lock:locks) {
			final String[] elements = lock.getPathElements();
			for (int i=0; i<elements.length; i++) {
				final String key = lock.getPrefix(i);

				if (lock.getType()==KernelLock.Type.EXCLUSIVE) {
					// A key that another exclusive lock of the requestor still holds stays held.
					final Integer count = writeCounts.get(key);
					if (null == count || count <= 1) {
						writeCounts.remove(key);
						writeLocks.remove(key);
					} else {
						writeCounts.put(key, count-1);
					}
				} else {
					Set<String> readers = readLocks.get(key);
					if (null==readers) {
						readers = new TreeSet<String>();
						readLocks.put(key, readers);
					}

					readers.remove(requestor);

				}


			}

		}


		// We made it.
		//
		return true;


	}


	public synchronized void clear() {
		readLocks.clear();
		writeLocks.clear();
		writeCounts.clear();
	}


}
