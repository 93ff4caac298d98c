package os.util.kernel.kernelClasses;

import java.util.concurrent.atomic.AtomicLong;

import os.util.kernel.KernelJob;
import os.util.kernel.KernelLock;
import os.util.kernel.KernelMessage;
import os.util.time.ClockPoint;

/**
 * Instruction scheduled for execution.
 */
public class Instruction
	implements Comparable<Instruction> {


	public static enum Type {


		/**
		 * Request to start an instruction.
		 */
		START,


		/**
		 * Request to cancel an instruction.
		 */
		CANCEL,


		/**
		 * A timeout occured.
		 */
		TIMEOUT,


		/**
		 * A sleeping instruction is awake.
		 */
		WAKEUP,


		/**
		 * Send a message.
		 */
		SEND,


	}


	private final Type type;
	private final KernelJob job;
	private final ClockPoint due;
	private final KernelMessage message;
	private final long sequence = sequences.incrementAndGet();

	private static final AtomicLong sequences = new AtomicLong();


	/**
	 * Creates a new instruction.
	 *
	 * @param type The type of the instruction.
	 * @param job The job associated with the instruction.
	 * @param due The time the instruction is due.
	 */
	public Instruction(Type type, KernelJob job, ClockPoint due, KernelMessage message) {
		if (null == type) throw new IllegalArgumentException("Type is required");

		this.type = type;
		this.job = job;
		// A null due time becomes EPOCH, so the instruction sorts ahead of every timed one and is
		// already past due when scheduled.
		if (null == due) {
			this.due = ClockPoint.EPOCH;
		} else {
			this.due = due;
		}
		this.message = message;
	}


	/**
	 * Gets the kernel locks for this instruction.
	 */
	public KernelLock[] getLocks() {
		// This throws NullPointerException when the instruction was built with a null job.
		return job.getLocks();
	}


	/**
	 * Gets the type of the instruction.
	 */
	public Type getType() {
		return type;
	}


	/**
	 * Gets the job associated with the instruction.
	 */
	public KernelJob getJob() {
		return job;
	}


	/**
	 * Gets the point in time the instruction is due.
	 */
	public ClockPoint getDue() {
		return due;
	}


	/**
	 * Gets the message for inter-job communication.
	 */
	public KernelMessage getMessage() {
		return message;
	}


	@Override
	public String toString() {
		return job.getId()+"."+type;
	}


	@Override
	public int compareTo(Instruction other) {
		// Ordering is by due time, then by job id, then by the order of creation, so a TreeSet
		// keeps every instruction for the same job with the same due time.
		final int timeDiff = due.compareTo(other.due);
		if (timeDiff != 0) return timeDiff;

		final long thisJob = getJob().getId();
		final long otherJob = other.getJob().getId();
		// Narrowing the difference to int can flip its sign when ids are more than about two
		// billion apart, which would break the ordering.
		final int delta = (int)(thisJob-otherJob);
		if (delta != 0) return delta;
		return Long.compare(sequence, other.sequence);
	}


}
