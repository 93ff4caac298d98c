/*
 * Runs a fixed list of child module classes against the job's own command, all at once or one
 * after another, and finishes when the children's replies say so. onStart dispatches the first
 * step and returns WAIT. Each child's reply comes back through onMessage, which either launches
 * the next child or returns a final status. Children are told apart by the id "Pipeline." plus
 * their index, so a reply can be matched to the child that sent it.
 */
package os.util.kernel;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.util.ExceptionHelper;

/**
 * The pipeline class executes child modules, either in parallel or
 * sequentially, waiting between steps 
 */
public abstract class KernelModulePipeline<K, C> extends AbstractKernelModule<K, C> {
    
    protected static final boolean DEBUG = false;
    
    public static enum Policy {
        PARALLEL,       // issues the commands in parallel. Order of return results in callback is undefined
        SERIAL_FAST,    // return out of the pipeline on the first exception
        SERIAL_SLOW     // continue with the next module after a failure
    }
    
    private final Policy policy;
    private final Class<KernelModule>[] modules;
    
    /**
     * In PARALLEL mode, holds the ids of children that have not yet replied.
     */
    private final Set<String> pending; // could have been future or map id to futures
    
    // state of pipeline    
    private int index = 0;
    
    public KernelModulePipeline(Policy policy, Class<KernelModule>[] modules) {
        this.policy = policy;
        this.modules = modules;
        this.pending = new TreeSet<String>();
    }
    
    public Policy getPolicy() {
        return this.policy;
    }
    
    public Class<KernelModule>[] getModules() {
        return modules;
    }

    ////////////////////////////////////////////////////////////////////////
    // DISPATCH AND RETURN //
    
    public KernelModule.ModuleStatus onStart() {
        // With a null or empty module list, the pipeline completes at once and no child is issued.
        if(null != modules && modules.length != 0) {
            // dispatch 
            if(policy == Policy.PARALLEL) {
                KernelExecutionContext<K> context = getContext();
                KernelCommand command = context.getCommand();
                
                for(int i = 0; i < modules.length; i++) {
                    String id = "Pipeline." + i;
                    // Each child gets 10 ms less than this job has left, but at least 1 ms. For
                    // example, 5000 ms left gives 4990 ms, and 5 ms left gives 1 ms.
                    long timeoutMs = Math.max(context.getRemainingMs()-10, 1);
                    // The id is added before the child is issued, so it is already tracked when
                    // that child's reply is handled.
                    pending.add(id);
                    context.issue(id, command, modules[i], timeoutMs);
                }
            }
            else {
                // serial mode
                launchNextCommand();
            }
            
            return KernelModule.ModuleStatus.WAIT;
        }
        else {
            return KernelModule.ModuleStatus.COMPLETED;
        }
    }
    
    /**
     * Issues modules[index] with the parent's own command, then advances the index. Callers must
     * check index < modules.length first.
     */
    public void launchNextCommand() {
        KernelExecutionContext<K> context = getContext();
        KernelCommand command = context.getCommand();
        
        String id = "Pipeline." + index;
        long timeoutMs = Math.max(context.getRemainingMs()-10, 1);
        context.issue(id, command, modules[index], timeoutMs);
        
        // increment to next command
        index++;           
    }
    
    public KernelModule.ModuleStatus onMessage(KernelMessage m) {
        Logger log = getLogger();
        String id = m.getId();
                
        // A failure is logged here for every policy, but only SERIAL_FAST turns it into an error
        // result.
        if(m.isFailure()) {
            log.log(Level.WARNING, "Received error for{0}", id); 
            log.warning(ExceptionHelper.getStackTrace((Throwable)m.getPayload()));
        }
        
        switch(policy) {
            case PARALLEL:
                // PARALLEL ignores failures for the outcome and completes once every issued id has
                // replied.
                pending.remove(id);
                return pending.isEmpty() ? KernelModule.ModuleStatus.COMPLETED : KernelModule.ModuleStatus.WAIT;
            case SERIAL_FAST:
                if(m.isFailure()) {
                    // The failed child's payload becomes this job's result, so the failure is
                    // reported upward.
                    this.getContext().setResult(m.getPayload());
                    return KernelModule.ModuleStatus.ERROR;
                }
                else if (index < modules.length) {                    
                    launchNextCommand();
                    return KernelModule.ModuleStatus.WAIT;
                }
                else {
                    return KernelModule.ModuleStatus.COMPLETED;
                }
            case SERIAL_SLOW:
                // With 3 modules, the replies to children 0 and 1 launch children 1 and 2. The
                // reply to child 2 finds index 3 and completes.
                if (index < modules.length) {
                    launchNextCommand();
                    return KernelModule.ModuleStatus.WAIT;
                }
                else {
                    return KernelModule.ModuleStatus.COMPLETED;
                }
            default:
                throw new IllegalStateException("Unhandled policy: " + policy);
        }
    }            
}
