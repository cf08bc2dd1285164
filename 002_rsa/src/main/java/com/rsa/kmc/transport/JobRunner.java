package com.rsa.kmc.transport;

import com.rsa.kmc.TransportException;
import com.rsa.kmc.core.client.ClientID;

import org.apache.log4j.Logger;

public class JobRunner extends Thread
{
    ClientManager                 context;
    ClientSettings                config;
    KeyServerClient            jobService;
    JobDispatcher jobHandler;
    /**
     * This default is overwritten in the constructor by the configured activity management poll interval.
     */
    long pollIntervalMs = 5000;
    volatile boolean            stopped = false;
    private static Logger LOG = KmcLoggers.getAuditLogger();

    public JobRunner( ClientManager context, JobDispatcher handler )		{
        super();
        this.context       = context;
        this.config        = context.getContext();
        this.jobService       = config.getKeyServerClient();
        this.jobHandler          = handler;
        this.pollIntervalMs = config.getActMgmtPollInterval();
    }

    /**
     * Asks this runner to stop after its current polling cycle.
     */
    public void requestStop() {
        this.stopped = true;
    }

    /**
     * Starts up the runner.  Polls the server for jobs until stopped, handing them to the dispatcher.
     */
    @Override
    public void run() {
        // Client info is synced once, before polling starts.
        this.context.getRegistrationHandler().syncClientInfo();
        while (!this.stopped) {
            try {
                pollJobs();
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder("1.2.3.1 1.1: Error executing jobs, ");
                msg.append(e.getMessage());
                LOG.error(msg.toString());
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {	/* Ignore the interruption */		}
        }
    }

    private void pollJobs() throws Exception {
        ClientID id = this.config.getClientId();
        DataField[] jobs;
        try {
            jobs = this.jobService.getPendingJobs(id);
        }catch (TransportException e) {
            return;
        }
        if(jobs.length > 0) {
            this.jobHandler.dispatch(jobs);
        }
    }

}
