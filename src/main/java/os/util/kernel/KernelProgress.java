package os.util.kernel;

/**
 * Progress of a job: a label and a value. A module reports it with
 * {@link KernelExecutionContext#setProgress(KernelProgress)}, and the
 * listeners of the transaction receive it as a PROGRESS event.
 */
public class KernelProgress {
    
    private final String label;
    /**
     * The value is stored as given, with no range check.
     */
    private final double value;
    /**
     * Null until setSourceId is called; the constructor leaves it unset.
     */
    private String sourceId; // id of the transaction that reported it
    
    public KernelProgress(String label, double value) {
        this.label = label;
        this.value = value;
    }
    
    public String getLabel() {
        return label;
    }
    
    public double getValue() {
        return value;
    }
    
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
