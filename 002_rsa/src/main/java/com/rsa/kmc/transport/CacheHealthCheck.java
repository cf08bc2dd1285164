package com.rsa.kmc.transport;

/**
 * Job filter that refreshes the identity policy and then the policy manager.
 */
public class CacheHealthCheck implements JobFilter {
     public static final int ORDER = 1011;

     ClientSettings session;

     ClientRegistration cache;

     public CacheHealthCheck(ClientManager clientMgr) {
          this.session = clientMgr.getContext();
          this.cache = clientMgr.getRegistrationHandler();
     }

     /**
      * The response is ignored. A policy failure skips the policy manager refresh, and any exception gives
      * false.
      */
     @Override
     public boolean matches(DataField response) {
          try {
               this.cache.updatePolicy();
               this.session.getPolicyManager().matchesPolicies();
               return true;
          } catch (Exception e) {
               return false;
          }
     }

     @Override
     public int count() {
          return ORDER;
     }
}
