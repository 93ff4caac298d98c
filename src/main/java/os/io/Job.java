package os.io;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * A job submitted to a queue
 */
public interface Job extends Remote
{
     /**
     * Job number
     * @return
     * @throws RemoteException
     */
    public int getNumber()
            throws RemoteException;

    /**
     * Queue
     * @return queue
     * @throws RemoteException
     */
    public JobQueue getQueue()
            throws RemoteException;

    /**
     * Owner
     * @return owner
     * @throws RemoteException
     */
    public String getUsername()
            throws RemoteException;

    /**
     * Start time
     * @return start time
     * @throws RemoteException
     */
    public Date getDate()
            throws RemoteException;
}
