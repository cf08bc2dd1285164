package com.rsa.kmc.transport;

import com.rsa.kmc.core.client.ClientID;
import com.rsa.kmc.core.client.ClientInfo;
import com.rsa.kmc.core.client.Store;

import org.apache.log4j.Logger;

/**
 * Acts as the central object of the client support implementation.
 * It registers the client and runs the synchronization tasks.
 */
public class ClientManager {
    ClientSettings context;
    JobRunner syncThread;
    JobDispatcher taskQueue;
    ClientRegistration registrationHandler;
    private static Logger LOG = KmcLoggers.getAuditLogger();
    /**
     * Creates a new instance for the given ClientSettings.
     */
    public ClientManager(ClientSettings context) {
        this.context = context;
        this.registrationHandler = new ClientRegistration(this);
    }

    /**
     * Returns the ClientSettings owned by this instance
     * @return The ClientSettings object owned by this instance
     */
    public ClientSettings getContext() {
        return context;
    }

    /**
     * Returns the KeyServerClient object owned by this instance
     * @return The KeyServerClient object belonging to the ClientSettings
     * object associated with this instance
     */
    public KeyServerClient getKeyServerClient() {
        return context.getKeyServerClient();
    }

    /**
     * Returns the Store associated with the ClientSettings owned by this
     * instance
     * @return The Store object associated with the ClientSettings object associated with this instance.
     */
    public Store getStore() {
        return context.getClientStore();
    }

    public ClientRegistration getRegistrationHandler() {
        return registrationHandler;
    }

    private void logRegistrationDetails() {
        // Errors are swallowed so a failure to log cannot turn a successful registration into a
        // failure.
        try {
            String s = registrationHandler.fetchClientInfo().toString();
            LOG.info("1.2.3.1.1 1.4: Client successfully registered with the following details: "+s);
        } catch (Exception e) {
        }
    }

    /**
     * Attempts to register this client.  On failure, the failure is logged.
     * @throws KeyManagerException
     */
    private void registerClient() throws KeyManagerException {
            boolean success = false;
            try {
                registrationHandler.register();
                success = true;
                logRegistrationDetails();
            } finally {
                // Any failure, checked or unchecked, is logged while the exception still
                // propagates.
                if (!success) {
                	LOG.error("1.2.3.1.1 1.5: Client registration failed");
                }
            }
    }

    /**
     * Registers the client, if necessary, and starts the tasks.
     * @throws KeyManagerException if the client registration fails.
     * @throws ClientException if contacting the server fails
     */
    public void start() throws KeyManagerException, ClientException, EncodingException {

    	// Startup is skipped when the 'presapphire' system property is set.
        if (Boolean.getBoolean("presapphire"))
            return;

        // The steps run in order: register if needed, store the registration, initialize the
        // policy manager, then, for a managed client only, fetch pending jobs before starting the
        // sync thread.
        if (!isRegistered())
            registerClient();

        registrationHandler.ensureStored();
        context.getPolicyManager().matchesPolicies();

        // isManaged refreshes the client info, and a failure there propagates from start as
        // ClientException.
        if (isManaged()) {
            refreshFromServer();
            startSyncThread();
        }
    }

    /**
     * Calls 'getPendingJobs' on the remote service and, if present, executes the result.
     */
    private void refreshFromServer() {
        // The queue is created before any dispatch. Server errors are swallowed so startup
        // continues.
        ensureTaskQueue();
        try {
            ClientID id = this.context.getClientId();
            DataField[] pendingJobs = getKeyServerClient().getPendingJobs(id);
            if (pendingJobs.length > 0) {
                taskQueue.dispatch(pendingJobs);
            }
        } catch (Exception e) {
        }
    }

    private void ensureTaskQueue() {
        if (taskQueue == null) {
            // The queue is created and given its four handlers once, on first use.
            taskQueue = new JobDispatcher();

            registerTasks();
        }
    }

    private void startSyncThread() {
        ensureTaskQueue();
        syncThread = new JobRunner(this, taskQueue);
        // The thread is a daemon so it does not keep the JVM alive.
        syncThread.setDaemon(true);
        syncThread.start();
    }

    private void registerTasks() {
        taskQueue.register(new JobTypeHandler(this));
        taskQueue.register(new CacheHealthCheck(this));
        taskQueue.register(new UuidTask(this));
        taskQueue.register(new ClientManagedTask(this));
    }
    public void stop() {
        if (syncThread != null) {
            // Shutdown comes before interrupt so a blocked thread wakes and sees it. Nulling the
            // field makes a second stop do nothing, and the task queue is kept.
            syncThread.requestStop();
            syncThread.interrupt();
            syncThread = null;
        }
    }

    private ClientInfo fetchClientInfo() throws ClientException {
        try {
            registrationHandler.updateClientInfo();
        } catch (Exception e) {
            throw new ClientException(e);
        }

        return (ClientInfo) context.getClientStore().get("CLIENT_INFO");
    }
    private boolean isManaged() throws ClientException {
        return fetchClientInfo().getManaged();
    }

    boolean isRegistered() {
        try {
            Store cs = context.getClientStore();
            // Only a thrown exception counts as unregistered; the returned value is not examined.
            cs.get("CLIENT_ID");
            return true;
        } catch (Exception e) {
        }

        return false;
    }
}
