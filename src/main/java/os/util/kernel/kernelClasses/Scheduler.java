package os.util.kernel.kernelClasses;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.util.kernel.KernelJob;
import os.util.kernel.KernelLock;
import os.util.time.ClockPoint;

/**
 * Schedules kernel instructions for execution.
 */
public class Scheduler {
	public static final boolean DEBUG =
		false;


	private final Logger log;


	private final SortedSet<Instruction> instructions;
	private final LockManager lockManager;


	/**
	 * Without locking, instructions are handed out without acquiring their job's locks, and
	 * postProcess releases none.
	 */
	private boolean locking;


	/**
	 * pause and resume write this field outside the monitor, so it is volatile for the workers to
	 * see a change at once.
	 */
	private volatile boolean active;


	private final Object lock;


	/**
	 * Creates a new scheduler.
	 */
	public Scheduler(Logger log) {
		this.log = log;

		instructions = new TreeSet<Instruction>();
		lockManager = new LockManager(log);

		locking = false;
		active = false;

		lock = new Object();
	}


	/**
	 * @param locking If true, enables locking inside
	 * scheduler. If false locking should be done by
	 * the caller (i.e. if kernel is running in
	 * multi-threaded mode, a separate thread has
	 * to look at job status and behave appropriately.
	 * If kernel is running in single-threaded mode
	 * then locking does not really matter.
	 */
	public void setLocking(boolean locking) {
		this.locking = locking;
	}


	/**
	 * Injects instructions.
	 */
	public void inject(Instruction in) {
		synchronized(lock) {
			instructions.add(in);
			// A single notify wakes one waiting thread, which then rescans all instructions.
			lock.notify();
		}
	}


	/**
	 * Post processes the specified job.
	 */
	public void postProcess(KernelJob job) {
		if (locking) {

			// Release locks.
			//
			final KernelLock[] locks = job.getLocks();
			if (null != locks && locks.length>0) {
				final String name = ""+job.getId();
				lockManager.release(locks, name);
			}


			// Wake a waiting thread now that locks are released.
			//
			synchronized(lock) {
				// A thread waiting on a lock conflict is woken so it can retry acquisition.
				lock.notify();
			}
		}


		// (Regardless terminate transaction if there is one.)
		//
		job.setTxn(null);
	}


	/**
	 * Gets the next instruction to execute.
	 */
	public Instruction nextInstruction() {
		Instruction in = null;
		final String name = Thread.currentThread().getName();

		synchronized (lock) {
			try {
				while(true) {


					// Sleep unless scheduler is active.
					//
					if (!active) {
						lock.wait();
						continue;
					}


					// Sleep if no instructions.
					//
					if (instructions.size()==0) {
						lock.wait();
						continue;
					}


					// Look for instructions to schedule.
					//
					final Iterator<Instruction> iter = instructions.iterator();
					instructions:
					while (iter.hasNext()) {
						in = iter.next();


						// (Ignore instructions
						// for jobs that have
						// been completed.)
						//
						if (in.getJob().isComplete()) {
							iter.remove();
							continue;
						}


						// See if we're past due.
						//
						final ClockPoint due = in.getDue();
						final ClockPoint.Offset offset = due.offset();
						if (offset.isFuture()) {
							// The wait covers only the first instruction not yet due, because the
							// set is ordered by due time and all later entries fall due later. The
							// scan then restarts from the beginning.
							lock.wait(offset.getMs(), offset.getNanos());
							break instructions;
						}


						// Attempt to acquire locks.
						//
						final boolean acquired;
						if (locking && in.getType()==Instruction.Type.START) {
							final KernelLock[] locks = in.getLocks();
							// Only START instructions take locks, and the job id serves as the
							// owner name that postProcess releases with.
							acquired = lockManager.acquire(locks, ""+in.getJob().getId());
						} else {
							acquired = true;
						}


						// If we acquired, execute now.
						//
						if (acquired) {
							// An instruction whose locks cannot be acquired stays in the set, and
							// the scan moves on to later ones.
							iter.remove();
							return in;
						}


						// Every due instruction is blocked by locks and none is due later: wait
						// until inject or postProcess wakes this thread, then rescan.
						//
						if (!iter.hasNext()) {
							lock.wait();
							break instructions;
						}

					}


				}
			} catch (InterruptedException intE) {
				// The interrupt flag is restored so callers can see it, and null marks that no
				// instruction was returned.
				Thread.currentThread().interrupt();
				log.log(Level.INFO, "{0} interrupted waiting for instruction", name);
				return null;
			}

		}

	}


	/**
	 * Pauses scheduling.
	 */
	public void pause() {
		active = false;
	}


	/**
	 * Resumes scheduling.
	 */
	public void resume() {
		active = true;

		synchronized (lock) {
			lock.notifyAll();
		}
	}


	/**
	 * Clear the scheduler.
	 */
	public void clear() {
		// The instruction set is cleared under the monitor that nextInstruction and inject use.
		synchronized (lock) {
			instructions.clear();
		}
		lockManager.clear();
	}


}
