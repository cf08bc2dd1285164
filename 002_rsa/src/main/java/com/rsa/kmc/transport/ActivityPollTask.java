/*
 * Polls forever on behalf of an HttpsTransport: it sleeps for the settings' poll interval, asks
 * CertificateRenewal to renew, and on true hands the settings to the transport's handle method.
 */
package com.rsa.kmc.transport;

class ActivityPollTask implements Runnable {
  final HttpsTransport poller;

  ActivityPollTask(HttpsTransport fxsp) {
    this.poller = fxsp;
  }

  @Override
  public void run() {
    long interval = poller.settings.getActMgmtPollInterval();

    while (true) {
      // Every exception, including an interrupt during the sleep, is logged and the loop goes on.
      try {
        if (interval < 1) {
          throw new IllegalArgumentException(
                  "Property client.actmgmt_poll_interval must be greater than 0 Seconds");
        }

        Thread.sleep(interval);

        boolean ret = CertificateRenewal.renewCertificate(poller.settings);
        if (ret) {
          poller.handle(poller.settings);
        }
      } catch (Exception e) {
        // report this one and keep polling...
        KmcLoggers.getDebugLogger().warn("Keep-alive poll failed: " + e.getMessage(), e);
      }

    }
  }

}
