/*
 * Carries one transaction notification: the KernelTxn as the event source, a kind, and a payload.
 * For a completion the payload is the result, for an error it is the exception, for progress it is
 * the progress object, and for a cancellation it is null.
 */
package os.util.kernel;

import java.util.EventObject;

/**
 * Event class used to notify Listeners of completion and error.
 * Results are carried by the completed events.
 *
 * 
 */
public class KernelTxnEvent<T> extends EventObject {
    
    public static enum Type {
        COMPLETION,
        ERROR,
        CANCELLED,
        PROGRESS,
    }
    
    private final Type type;
    private final T data;
    
    public KernelTxnEvent(KernelTxn source, Type type, T data) {
        super(source);
        this.type = type;
        this.data = data;
    }
    
    public KernelTxn getTxn() {
        // The source set by the constructor is always a KernelTxn, so this cast holds.
        return (KernelTxn) source;
    }
    
    public Type getType() {
        return this.type;
    }
    
    public T getData() {
        return this.data;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        KernelTxn txn = getTxn();
        sb.append("Event for Txn ").append(txn.getId()).append(": ");
        
        if (type == Type.COMPLETION) {
            sb.append("Complete");
        }
        else if (type == Type.ERROR) {
            sb.append("Errored Out");
        }
        else if (type == Type.CANCELLED) {
            sb.append("Cancelled");
        }
        else {
            // Only PROGRESS reaches this branch, and its data must be a KernelProgress.
            KernelProgress pm = (KernelProgress) getData();
            sb.append(pm.getLabel()).append(" ").append(pm.getValue());
        }
        
        return sb.toString();
    }
}
