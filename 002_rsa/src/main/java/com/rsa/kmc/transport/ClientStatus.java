package com.rsa.kmc.transport;

/**
 * The server's answer to a registration: the client id it assigned, a status code (200 when
 * registered) and a reason.
 */
public final class ClientStatus {

    private final String clientId;

    private final Integer status;

    private final String reason;

    public ClientStatus(String clientId, Integer status, String reason) {
        this.clientId = clientId;
        this.status = status;
        this.reason = reason;
    }

    public String getClientId() {
        return clientId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
