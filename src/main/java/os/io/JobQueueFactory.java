package os.io;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JobQueueFactory extends Remote
{
    /**
     * Name under which the factory is bound in an RMI registry.
     */
    public static final String REGISTRY_NAME = "JobQueueFactory";

    /**
     *
     * @param queueName queue name
     * @return queue
     * @throws RemoteException
     */
    public JobQueue getQueue(String queueName)
            throws RemoteException;
}
