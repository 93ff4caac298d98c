package os.util.kernel;

/**
 * The kernel message class is used for communication between a 
 * running module and the kernel that has instantiated it. Within the
 * kernel, KernelMessage class is wrapped up in an instruction and 
 * passed to the target module's kernel job. 
 * <br/>
 * It wraps 2 types of messages that can be sent up to the kernel:  
 * {@link KernelModule#onMessage(KernelMessage)} handles {@code
 * SUCCESS} and {@code FAILURE} message types. The message will contain
 * either a result or an exception, depending on the status. 
 */
public class KernelMessage {
    
    public static enum Type {
        SUCCESS,
        FAILURE
    }
    
    private final Type type;
    private final String id;
    private final Object payload;

    /**
     * A type is required, but the id and payload may be null.
     */
    public KernelMessage(Type type, String id, Object payload) {
        if (type == null) {
            throw new IllegalArgumentException("Kernel message type required");
        }
        this.type = type;
        this.id = id;
        this.payload = payload;        
    }
    
    // the payload of this type will be a failure
    public KernelMessage(Throwable t) {
        this.type = Type.FAILURE;
        // Exception-only messages carry an empty id, so they match no issued command id.
        this.id = "";
        this.payload = t;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // STATIC FACTORIES //

    public static KernelMessage createSuccessMessage(String id, Object payload) {
        return new KernelMessage(Type.SUCCESS, id, payload);
    }
    
    public static KernelMessage createFailMessage(String id, Object payload) {
        return new KernelMessage(Type.FAILURE, id, payload);
    }
    
    public static KernelMessage createExceptionMessage(Throwable t) {
        return new KernelMessage(t);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // ACCESSORS //
    
    public Type getType() {
        return type;
    }
    
    /**
     * Any type other than FAILURE counts as success.
     */
    public boolean isFailure() {
        return (type==Type.FAILURE);
    }
    
    public String getId() {
        return id;
    }
    
    public Object getPayload() {
        return payload;
    }
    
    
    public String toString() {
        return "KernelMessage{type=" + type + ", id=" + id + ", payload=" + payload + '}';
    }
    
}
