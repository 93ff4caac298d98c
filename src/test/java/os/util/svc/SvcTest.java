/*
 * Tests service lifecycles: SyncSvcGroup groups of Step services in serial and parallel mode,
 * start exception handlers, an AsyncSvc whose status changes come from another thread, timeouts
 * through Invoker, and PeriodicTask timing with its JMX monitor and VCD profile. Step writes each
 * configure, start and stop to a shared log, which tests compare with an expected order; a hold
 * latch blocks doStart so a step can outlive a timeout. main runs in a child JVM for the profile
 * test.
 */
package os.util.svc;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import os.util.svc.SvcGroup.ExecutionMode;

public class SvcTest {

	/**
	 * A fresh folder for each test; the profile test writes its .vcd file there.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A sync service that logs its steps; its first {@code failures} starts throw. */
	public static class Step extends SyncSvc<String> {
		final List<String> log;
		int failures;
		/**
		 * Count 0 makes await return at once; tests swap in a latch of 1 to block doStart.
		 */
		CountDownLatch hold = new CountDownLatch(0);

		public Step(String name, List<String> log, int failures) {
			super(name, SvcStatus.STOPPED, 5000);
			this.log = log;
			this.failures = failures;
		}
		public void doConfigure(String config) { log.add("configure " + name + " " + config); }
		public void doStart() {
			// The interrupt flag is restored so the caller can still see it.
			try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			// The check uses the value before the decrement: with failures 1 the first start
			// throws and the second goes through.
			if (failures-- > 0) { throw new IllegalStateException(name + " refuses"); }
			log.add("start " + name);
		}
		public void doStop() { log.add("stop " + name); }
	}

	/** An async service: each step reports its new status a little later from another thread. */
	public static class Remote extends AsyncSvc<String> {
		final List<String> calls = new CopyOnWriteArrayList<>();
		public Remote() { super("remote", SvcStatus.BOOT, 5000); }
		/**
		 * The status changes 50 ms after the step returns, so a caller must wait for the status
		 * event rather than for the return.
		 */
		private void later(SvcStatus status) {
			new Thread(() -> {
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				setStatus(status);
			}).start();
		}
		/**
		 * Configure is what moves the service out of BOOT to STOPPED.
		 */
		protected void doConfigure(String config) { calls.add("configure"); later(SvcStatus.STOPPED); }
		protected void doStart() { calls.add("start"); later(SvcStatus.STARTED); }
		protected void doStop() { calls.add("stop"); later(SvcStatus.STOPPED); }
	}

	/** A periodic task noting the time of each act, which takes 20 ms. */
	public static class Tick extends PeriodicTask<String> {
		final List<Long> acts = new CopyOnWriteArrayList<>();
		public Tick(String name, long interval) { super(name, interval); }
		public void doConfigure(String config) { }
		public void act() {
			acts.add(System.nanoTime());
			// Each act lasts at least 20 ms; the monitor test expects MinDuration of 15 or more.
			try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	private static SyncSvcGroup<String> group(String name, int timeoutMs, ExecutionMode mode, Svc... subs) throws Exception {
		SyncSvcGroup<String> g = new SyncSvcGroup<>(name, timeoutMs, mode);
		for (Svc sub : subs) { g.add(sub); }
		return g;
	}

	private static void awaitAll(List<String> seen, List<String> expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s and does not fail on its own; the assertions that follow report a
		// shortfall.
		while (!seen.containsAll(expected) && System.currentTimeMillis() < end) { Thread.sleep(10); }
	}

	private void lifecycle(ExecutionMode mode) throws Exception {
		List<String> log = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();
		Step a = new Step("a", log, 0), b = new Step("b", log, 0);
		SyncSvcGroup<String> g = group("g", 5000, mode, a, b);
		g.addListener(e -> {
			// Keeps only arrivals at STARTED and departures from STOPPING, so each service gives
			// one event on start and one on stop.
			if (e.getToStatus() == SvcStatus.STARTED || e.getFromStatus() == SvcStatus.STOPPING) {
				events.add(e.getService().getName() + " " + e.getToStatus());
			}
		});
		g.configure("cfg");
		g.start();
		assertEquals(Arrays.asList(SvcStatus.STARTED, SvcStatus.STARTED, SvcStatus.STARTED),
				Arrays.asList(g.getStatus(), a.getStatus(), b.getStatus()));
		g.stop();
		assertEquals(Arrays.asList(SvcStatus.STOPPED, SvcStatus.STOPPED, SvcStatus.STOPPED),
				Arrays.asList(g.getStatus(), a.getStatus(), b.getStatus()));

		// Serial order: configure and start in the order added, stop in reverse.
		List<String> steps = Arrays.asList("configure a cfg", "configure b cfg", "start a", "start b", "stop b", "stop a");
		List<String> changes = Arrays.asList("a STARTED", "b STARTED", "g STARTED", "b STOPPED", "a STOPPED", "g STOPPED");
		awaitAll(events, changes);
		if (mode == ExecutionMode.SERIAL) {
			assertEquals(steps, log);
			assertEquals(changes, events);
		} else {
			assertEquals(new HashSet<>(steps), new HashSet<>(log));
			assertEquals(new HashSet<>(changes), new HashSet<>(events));
			// Six events, so the set comparison above cannot hide a duplicate.
			assertEquals(6, events.size());
		}
	}

	@Test(timeout = 30000)
	public void serialGroupConfiguresStartsAndStopsInReverse() throws Exception {
		lifecycle(ExecutionMode.SERIAL);
	}

	@Test(timeout = 30000)
	public void parallelGroupConfiguresStartsAndStops() throws Exception {
		lifecycle(ExecutionMode.PARALLEL);
	}

	@Test(timeout = 30000)
	public void failingSubordinateThrowsOrGoesToHandler() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		SyncSvcGroup<String> g = group("g", 5000, ExecutionMode.SERIAL, new Step("bad", log, 1));
		try {
			g.start();
			fail("no handler: the group must throw");
		} catch (SvcBrokenException expected) { }
		assertEquals(SvcStatus.BROKEN, g.getStatus());

		Step bad = new Step("bad", log, 1), ok = new Step("ok", log, 0);
		g = group("g", 5000, ExecutionMode.SERIAL, bad, ok);
		// Ignoring the error lets the group reach STARTED with bad BROKEN and ok still started.
		g.setStartExceptionHandler(new IgnoreExceptionHandler());
		g.start();
		assertEquals(Arrays.asList(SvcStatus.STARTED, SvcStatus.BROKEN, SvcStatus.STARTED),
				Arrays.asList(g.getStatus(), bad.getStatus(), ok.getStatus()));

		Step flaky = new Step("flaky", log, 2);
		g = group("g", 5000, ExecutionMode.SERIAL, flaky);
		// flaky fails twice, and the handler's retries start it on the third try.
		g.setStartExceptionHandler(new RetryExceptionHandler(3, 10, errors -> false));
		g.start();
		assertEquals(SvcStatus.STARTED, flaky.getStatus());
		assertEquals(SvcStatus.STARTED, g.getStatus());
		assertEquals("start flaky", log.get(log.size() - 1));

		// a handler that cannot fix it leaves the group BROKEN and the rest not started
		Step rest = new Step("rest", log, 0);
		g = group("g", 5000, ExecutionMode.SERIAL, new Step("bad", log, 1), rest);
		// A handler that returns false cannot fix the failure.
		g.setStartExceptionHandler(errors -> false);
		g.start();
		assertEquals(Arrays.asList(SvcStatus.BROKEN, SvcStatus.STOPPED), Arrays.asList(g.getStatus(), rest.getStatus()));

		// no time left for a subordinate: the group throws and is BROKEN
		g = group("g", 0, ExecutionMode.SERIAL, new Step("late", log, 0));
		try {
			g.start();
			fail("the time budget is spent");
		} catch (SvcBrokenException expected) { }
		assertEquals(SvcStatus.BROKEN, g.getStatus());
	}

	@Test(timeout = 30000)
	public void parallelFailuresReachHandlerAsEvents() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		SyncSvcGroup<String> g = group("g", 5000, ExecutionMode.PARALLEL, new Step("ok", log, 0), new Step("bad", log, 1));
		List<String> warned = new CopyOnWriteArrayList<>();
		Handler warnings = new Handler() {
			public void publish(LogRecord r) { warned.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// Warnings logged to "util" are captured in warned for the check below.
		Logger util = Logger.getLogger("util");
		util.addHandler(warnings);
		try {
			g.start();
			fail("no handler: the group must throw");
		} catch (SvcBrokenException expected) {
			// the failure on the pool thread is logged too
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& !warned.stream().anyMatch(w -> w.contains("bad refuses")); ) { Thread.sleep(10); }
			assertTrue(warned.toString(), warned.stream().anyMatch(w -> w.contains("bad refuses")));
		} finally {
			util.removeHandler(warnings);
		}
		assertEquals(SvcStatus.BROKEN, g.getStatus());
		// retries fix each failed subordinate, not just the first
		Step x = new Step("x", log, 1), y = new Step("y", log, 1);
		// x and y each fail once, so the handler must retry both.
		g = group("r", 5000, ExecutionMode.PARALLEL, x, y);
		g.setStartExceptionHandler(new RetryExceptionHandler(3, 10, errors -> false));
		g.start();
		assertEquals(Arrays.asList(SvcStatus.STARTED, SvcStatus.STARTED), Arrays.asList(x.getStatus(), y.getStatus()));
		// a handler that cannot fix it leaves the group BROKEN
		g = group("p", 5000, ExecutionMode.PARALLEL, new Step("bad", log, 1));
		g.setStartExceptionHandler(errors -> false);
		g.start();
		assertEquals(SvcStatus.BROKEN, g.getStatus());
		// an async subordinate refusing at once (not configured yet) fails the group too
		try {
			// Remote is still BOOT because it was never configured, so its start is refused at
			// once.
			group("k", 5000, ExecutionMode.PARALLEL, new Remote()).start();
			fail("the unconfigured subordinate must fail the group");
		} catch (SvcBrokenException expected) { }

		// one subordinate fails, the other outlives the group's timeout
		Step bad = new Step("bad", log, 1), slow = new Step("slow", log, 0);
		// slow blocks in doStart until the finally releases it, after the 1500 ms group budget has
		// run out.
		slow.hold = new CountDownLatch(1);
		SyncSvcGroup<String> h = group("h", 1500, ExecutionMode.PARALLEL, bad, slow);
		List<SvcExceptionEvent> seen = new ArrayList<>();
		h.setStartExceptionHandler(errors -> seen.addAll(errors));
		try {
			h.start();
		} finally {
			slow.hold.countDown();
		}
		// Two events: one for bad and one for the group h itself, whose time ran out while slow
		// was blocked.
		assertEquals(2, seen.size());
		for (SvcExceptionEvent e : seen) {
			assertSame(h, e.getGroup());
			assertEquals(SvcExceptionEvent.Operation.START, e.getOp());
			assertTrue(e.getException() instanceof SvcBrokenException);
		}
		assertEquals(new HashSet<>(Arrays.asList(bad, h)),
				new HashSet<>(Arrays.asList(seen.get(0).getService(), seen.get(1).getService())));
	}

	@Test(timeout = 30000)
	public void asyncServiceInSerialGroup() throws Exception {
		Remote remote = new Remote();
		Step local = new Step("local", new CopyOnWriteArrayList<>(), 0);
		SyncSvcGroup<String> g = group("g", 5000, ExecutionMode.SERIAL, local, remote);
		g.configure("cfg");
		// configure has waited for Remote's async status, so it is already STOPPED here.
		assertEquals(SvcStatus.STOPPED, remote.getStatus());
		g.start();
		assertEquals(SvcStatus.STARTED, remote.getStatus());
		assertEquals(SvcStatus.STARTED, g.getStatus());
		remote.start();  // already STARTED: ignored
		g.stop();
		assertEquals(SvcStatus.STOPPED, remote.getStatus());
		assertEquals(SvcStatus.STOPPED, local.getStatus());
		g.configure("again");  // already STOPPED: no status event comes
		remote.stop();  // already STOPPED: ignored
		// The repeated start and stop add no calls, but the second configure does.
		assertEquals(Arrays.asList("configure", "start", "stop", "configure"), remote.calls);
	}

	@Test(timeout = 30000)
	public void syncServiceOutlivingItsTimeoutIsBroken() throws Exception {
		Step slow = new Step("slow", new CopyOnWriteArrayList<>(), 0);
		Invoker invoker = new Invoker(slow, "doStart");
		// Runs doStart with a 1000 ms limit; hold is still count 0, so it returns at once.
		invoker.execute(1000);
		slow.setTimeoutMs(200);
		// A new latch of 1, so every later doStart blocks until the finally.
		slow.hold = new CountDownLatch(1);
		try {
			invoker.execute(200);  // a second run of the same Invoker
			fail("the second run outlived the timeout");
		} catch (TimeoutException expected) { }
		try {
			// start uses the 200 ms set above, so the blocked doStart fails it.
			slow.start();
			fail("doStart outlived the timeout");
		} catch (SvcBrokenException e) {
			assertTrue(e.getCause() instanceof TimeoutException);
		} finally {
			slow.hold.countDown();
		}
		assertEquals(SvcStatus.BROKEN, slow.getStatus());
	}

	@Test(timeout = 30000)
	public void periodicTaskActsAtIntervalWithMonitorUntilKilled() throws Exception {
		Tick t = new Tick("SvcTest tick", 50);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The monitor's name is built from the task name "SvcTest tick".
		ObjectName on = new ObjectName("System:type=Periodic Tasks,name=SvcTest tick");
		try {
			t.configure("cfg");
			t.start();
			while (t.acts.size() < 5) { Thread.sleep(10); }
			for (int i = 2; i < 5; i++) {
				// Starting at i = 2 skips the first gap; each later gap, nanoseconds divided down
				// to milliseconds, must be at least 45 for a 50 ms interval.
				assertTrue((t.acts.get(i) - t.acts.get(i - 1)) / 1000000 >= 45);
			}
			assertEquals(50L, mbs.getAttribute(on, "Interval"));
			long min = (Long) mbs.getAttribute(on, "MinDuration"), max = (Long) mbs.getAttribute(on, "MaxDuration");
			// Each act sleeps 20 ms, so a minimum of 15 leaves slack for timer granularity.
			assertTrue(min + " " + max, min >= 15 && max >= min);

			t.stop();
			t.start();
			int restarted = t.acts.size();
			// After stop and a new start, two more acts show the task is running again.
			while (t.acts.size() < restarted + 2) { Thread.sleep(10); }

			t.kill();
			t.thread.join(5000);
			assertFalse(t.thread.isAlive());
			assertEquals(SvcStatus.STOPPED, t.getStatus());
			int acts = t.acts.size();
			Thread.sleep(200);
			// No act after 200 ms, so kill stopped the task for good.
			assertEquals(acts, t.acts.size());
		} finally {
			if (t.thread.isAlive()) { t.kill(); }
			// Unregistered so that a later run can register the same name again.
			mbs.unregisterMBean(on);
		}
	}

	/** Run in its own JVM by the test below: profiles a task, which the exit dumps to ARG.vcd. */
	public static void main(String[] args) throws Exception {
		// args[0] is the base path; the test reads the file at that path plus ".vcd".
		PeriodicTaskMonitor.setupProfile(args[0]);
		Tick t = new Tick("vcd", 30);
		t.configure("cfg");
		t.start();
		while (t.acts.size() < 4) { Thread.sleep(10); }
		t.kill();
		t.thread.join(5000);
		System.exit(0);
	}

	@Test(timeout = 60000)
	public void setupProfileWritesSquareWaveAsVcd() throws Exception {
		String base = new File(tmp.getRoot(), "profile").getPath();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The child runs this class's main with the same classpath, so the dump happens on its
		// System.exit.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SvcTest.class.getName(), base)
				.inheritIO().start();
		// Exit code 0 means main finished without throwing.
		assertEquals(0, p.waitFor());

		List<String> lines = Files.readAllLines(new File(base + ".vcd").toPath());
		// Declares a one-bit signal "!" for the task named "vcd".
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.matches("\\$var reg 1 +! vcd \\$end")));
		assertTrue(lines.contains("#1000"));
		StringBuilder wave = new StringBuilder();
		// From $dumpvars on, collects each value written for signal "!".
		for (String line : lines.subList(lines.indexOf("$dumpvars"), lines.size())) {
			if (line.matches("[01x]!")) { wave.append(line.charAt(0)); }
		}
		// An unknown start, then at least three 1-then-0 pulses, with an optional trailing 0: for
		// example "x1010100".
		assertTrue(wave.toString(), wave.toString().matches("x(10){3,}0?"));
	}
}
