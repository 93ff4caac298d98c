package os.io;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

public interface JobQueue extends Remote
{
    /**
     * Name under which a queue is bound in an RMI registry.
     */
    public static final String REGISTRY_NAME = "JobQueue";

    /**
     * A name
     * @return queue name
     * @throws RemoteException
     */
    public String getName()
            throws RemoteException;

    /**
     * For debugging
     * @return true if trace mode is active
     * @throws RemoteException
     */
    public boolean getTraceMode()
            throws RemoteException;

    /**
     * Activate trace mode for the unix/linux "at" and "batch" jobs
     * submitted to the queue
     * @param traceMode active trace mode
     * @throws RemoteException
     */
    public void setTraceMode(boolean traceMode)
            throws RemoteException;

    /**
     *
     * @param time submit a unix/linux job "at" a specified time
     * @param command executable command
     * @param args executable arguments
     * @throws IOException
     * @throws RemoteException
     */
    public Job createAtJob(Date time, String command, String... args)
            throws IOException, RemoteException;

    /**
     * Submit a unix/linux job "at" now
     * @param command executable command
     * @param args executable arguments
     * @throws IOException
     * @throws RemoteException
     */
    public Job nowAtJob(String command, String... args)
            throws IOException, RemoteException;
   
    /**
     *
     * @param time submit a unix/linux job "batch" at a specified time
     * @param command executable command
     * @param args executable arguments
     * @throws IOException
     * @throws RemoteException
     */
    public Job createBatchJob(Date time, String command, String... args)
            throws IOException, RemoteException;

    /**
     * Submit a unix/linux job "batch"
     * @param command executable command
     * @param args executable arguments
     * @throws IOException
     * @throws RemoteException
     */
    public Job nowBatchJob(String command, String... args)
            throws IOException, RemoteException;
   
    /**
     * Submitted unix/linux jobs
     * @throws IOException
     * @throws RemoteException
     */
    public Map<Integer, Job> list()
            throws IOException, RemoteException;

    /**
     * All submitted unix/linux jobs
     * @throws IOException
     * @throws RemoteException
     */
    public Map<Integer, Job> listAll()
            throws IOException, RemoteException;
    
    /**
     *
     * @param number job number
     * @throws IOException
     * @throws RemoteException
     */
    public void remove(int number)
            throws IOException, RemoteException;
    
    /**
     * @param job submitted job
     * @throws IOException
     * @throws RemoteException
     */
    public void remove(Job job)
            throws IOException, RemoteException;
}
