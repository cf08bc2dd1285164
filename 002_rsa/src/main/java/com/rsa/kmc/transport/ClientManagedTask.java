package com.rsa.kmc.transport;

import com.rsa.kmc.core.client.ClientInfo;

public class ClientManagedTask implements JobFilter
{
    public static final int TASK_ORDER = 1016;
    ClientSettings manager;
    ClientRegistration session;
    ClientManager context;

    public ClientManagedTask(ClientManager context) {
        this.session = context.getRegistrationHandler();
        this.manager = context.getContext();
        this.context = context;
    }

    @Override
    public boolean matches(DataField data) {
        try {
            // Client info and policy are refreshed before isManaged reads CLIENT_INFO. If the
            // client is no longer managed, the policy manager is cleared before the context stops.
            session.updateClientInfo();
            session.updatePolicy();
            if (!isManaged()) {
                manager.getPolicyManager().clear();
                context.stop();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int count() {
        return TASK_ORDER;
    }

    private boolean isManaged() throws ClientException {
        ClientInfo clientInfo = (ClientInfo) context.getContext().getClientStore().get("CLIENT_INFO");
        return clientInfo.getManaged();
    }
}
