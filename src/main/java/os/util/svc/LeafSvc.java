/*
 * Base for services with no subordinates: subclasses must supply doStart and doStop, while
 * doConfigure and doKill default to doing nothing.
 */
package os.util.svc;

public abstract class LeafSvc<T> extends AbstractSvc<T> {
	
	protected LeafSvc(String name, boolean async, SvcStatus status) {
		super(name, async, status);
	}

	protected abstract void doStart() throws IllegalStateException, SvcBrokenException;
	protected abstract void doStop() throws IllegalStateException, SvcBrokenException;
	protected void doConfigure(T config) throws IllegalStateException, SvcBrokenException { }
	protected void doKill() throws IllegalStateException, SvcBrokenException { }
}
