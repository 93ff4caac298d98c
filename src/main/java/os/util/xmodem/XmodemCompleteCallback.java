package os.util.xmodem;

/**
 * Receives the outcome of an Xmodem transfer.
 */
public interface XmodemCompleteCallback {

     /**
     * Invoked when transfer complete. 
     * @param success
     */
    void XmodemDone(boolean success);
}
