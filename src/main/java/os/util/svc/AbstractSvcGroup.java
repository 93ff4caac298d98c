/*
 * Holds the shared state of a service that contains other services: an ordered list of
 * subordinates, a Requirement per subordinate name, an execution mode, and four exception handlers
 * for start, stop, kill and configure. Adding a subordinate makes this group its parent, so status
 * events raised by the subordinate reach this group's subChanged and travel on up the chain. The
 * start and stop logic that uses these fields belongs to subclasses.
 */
package os.util.svc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSvcGroup<T> extends AbstractSvc<T> implements SvcGroup<T> {
	protected final List<Svc> subs;
	protected final Map<String,Requirement> requirements;
	protected final ExecutionMode mode;
	
	protected SvcExceptionHandler startExHandler;
	protected SvcExceptionHandler stopExHandler;
	protected SvcExceptionHandler killExHandler;
	protected SvcExceptionHandler confExHandler;
	
	protected AbstractSvcGroup(String name, boolean async, SvcStatus status, ExecutionMode mode) {
		super(name, async, status);
		this.mode = mode;
		subs = new ArrayList<>(3);
		requirements = new HashMap<>(3);
		startExHandler = null;
		stopExHandler = null;
		killExHandler = null;
		confExHandler = null;
	}
	
	public ExecutionMode getExecutionMode() { return mode; }
		
	public void add(Svc subordinate) throws IllegalStateException, SvcBrokenException { add(-1, subordinate, Requirement.HARD); }
	public void add(int index, Svc subordinate) throws IllegalStateException, SvcBrokenException { add(index, subordinate, Requirement.HARD); }
	public void add(Svc subordinate, Requirement req) throws IllegalStateException, SvcBrokenException { add(-1, subordinate, req); }
	/**
	 * A negative index appends at the end; any other index must fit within the list or ArrayList
	 * throws. A null requirement is stored as HARD. Because the map is keyed by name, adding two
	 * services with the same name leaves the later requirement in force for both.
	 */
	public void add(int index, Svc subordinate, Requirement req) throws IllegalStateException, SvcBrokenException {
		subordinate.setParent(this);
		if (index >= 0) { subs.add(index, subordinate); }
		else { subs.add(subordinate); }
		if (req == null) { requirements.put(subordinate.getName(), Requirement.HARD); }
		else { requirements.put(subordinate.getName(), req); }
	}
	public Requirement getRequirement(Svc service) { return requirements.get(service.getName()); }
	
	public void remove(Svc subordinate) throws  IllegalStateException, SvcBrokenException {
		if (subordinate != null) {
			subordinate.setParent(null);
			subs.remove(subordinate);
		}
	}
	
	/**
	 * Returns the live list, so changes made through it alter the group's subordinates directly.
	 */
	public List<Svc> listSubordinates() { return subs; }
	
	public SvcExceptionHandler getStartExceptionHandler() { return startExHandler; }
	public SvcExceptionHandler getStopExceptionHandler() { return stopExHandler; }
	public SvcExceptionHandler getKillExceptionHandler() { return killExHandler; }
	public SvcExceptionHandler getConfigureExceptionHandler() { return confExHandler; }
	
	public void setStartExceptionHandler(SvcExceptionHandler handler) { startExHandler = handler; }
	public void setStopExceptionHandler(SvcExceptionHandler handler) { stopExHandler = handler; }
	public void setKillExceptionHandler(SvcExceptionHandler handler) { killExHandler = handler; }
	public void setConfigureExceptionHandler(SvcExceptionHandler handler) { confExHandler = handler; }
}
