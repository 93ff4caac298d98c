package os.util.kernel;

/**
 * The lock classes are used by the kernel to determine if a job can run.
 * Initially, locks are checked to see if there are conflicts with other
 * jobs that are currently in progress. If there are no conflicts,
 * then the job is allowed to run. if there are conflicts, the job is put in
 * the waiting queue until it can run. Locks are generally held until 
 * all the work associated with its job is done. 
 * <br>
 * The lock classes follow a simple convention. The lock hierarchy is 
 * expressed by a dot-delimited path. This dot delimited path does not 
 * necessarily correspond to the kernels locking table path.
 * 
 * 
 */
public class KernelLock {    
    
    public static final KernelLock[] NO_LOCKS = new KernelLock[]{};
    /**
     * GLOBAL is a single exclusive lock on the root path ".".
     */
    public static final KernelLock[] GLOBAL = new KernelLock[]{new KernelLock(KernelLock.Type.EXCLUSIVE, ".")};
        
    public static enum Type {
        SHARED,
        EXCLUSIVE,
    };
    
    private final Type type;
    private final String path;
    private final String [] elements;
    
    public KernelLock(Type type, String path) {
        if (type == null) {
            throw new IllegalArgumentException("Lock type required");
        }
        this.type = type;
        
        if (path == null) {
            throw new IllegalArgumentException("Lock path required");
        }
        
        // Paths are normalised to start with '.'. An empty path throws
        // StringIndexOutOfBoundsException here.
        if (path.charAt(0) == '.') {
            this.path = path;
        }
        else {
            this.path = "." + path;
        }
        // Example: ".a.b" splits into {"", "a", "b"}, so its depth is 3; the root "." splits
        // into {"", ""}, so it is held too.
        elements = this.path.split("\\.", -1); // first element is the empty string
    }
    
    public int getDepth() {
        return elements.length;
    }
    
    /**
     * For ".a.b", index 0 gives "" (the empty string), index 1 gives ".a", and index 2 gives the
     * whole path.
     */
    public String getPrefix(int index) {
        if (index == elements.length-1) {
            return path;
        }
        // (without first empty string)
        int offset = 1;
        for (int i = 0; i < index+1; i++) {
            offset += elements[i].length() + 1;
        }
        return path.substring(0, offset-1);
    }
    
    public Type getType() {
        return type;
    }
    
    public String getPath() {
        return path;
    }
    
    public String [] getPathElements() {
        return elements;
    }
}
