// Stand-in for the platform's service discovery, which can't be had here.
package com.syratec.foundation.discovery;

import org.springframework.stereotype.Service;

/**
 * Reads a service's base URL from the system property "discovery.<serviceName>.url"; by default
 * the outbound-email stand-in on this machine.
 */
@Service
public class SccServiceDiscoveryManager {

  public String getClusterEndpointUrlByDomainId(Long domainId, String serviceName) {
    return System.getProperty("discovery." + serviceName + ".url", "http://localhost:8089");
  }
}
