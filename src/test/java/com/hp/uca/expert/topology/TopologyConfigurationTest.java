/*
 * Checks how TopoAccess reads uca.ebc.topology. Unset or unknown values are refused with a message
 * naming the property, and external mode with HTTPS enabled builds an https REST URL on the
 * configured web port.
 */
package com.hp.uca.expert.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.uca.expert.server.topologyserver.TopologyConfigurationException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.neo4j.rest.graphdb.RestGraphDatabase;

// a refused start leaves no instance behind, the attach does: it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TopologyConfigurationTest {

  @Test
  public void refusedWhenTopologyUnsetOrUnknown() {
    // A null entry leaves the property untouched, so the first pass tests the unset case only if
    // nothing earlier in this JVM set it.
    for (String use : new String[] {null, "cluster"}) {
      if (use != null) {
        System.setProperty("uca.ebc.topology", use);
      }
      try {
        TopoAccess.getGraphDB();
        fail("no TopologyConfigurationException for " + use);
      }
      catch (TopologyConfigurationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("uca.ebc.topology"));
      }
    }
  }

  @Test
  public void secureAttachUsesHttps() {
    System.setProperty("uca.ebc.topology", "external");
    System.setProperty("uca.ebc.topology.https.enabled", "true");
    System.setProperty("uca.ebc.topology.webPort", "7575");

    assertEquals("https://localhost:7575/db/data", ((RestGraphDatabase) TopoAccess.getGraphDB()).getStoreDir());
  }
}
