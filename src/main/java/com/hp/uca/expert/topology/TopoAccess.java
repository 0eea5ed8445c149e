/*
 * Static entry point that returns the shared topology graph database, creating it through the
 * proxy singleton on first call.
 */
package com.hp.uca.expert.topology;

import com.hp.uca.expert.server.topologyserver.TopoServerProxy;
import com.hp.uca.expert.server.topologyserver.TopologyConfigurationException;

import org.neo4j.graphdb.GraphDatabaseService;

public class TopoAccess {

  protected TopoAccess() {
  }
  

  public static GraphDatabaseService getGraphDB() throws TopologyConfigurationException {
    return TopoServerProxy.getInstance().getGraphDB();
  }
}
