/*
 * Starts or attaches to the topology graph database through TopoAccess and logs where it lives:
 * the server URL for a REST client, and the database object's string form otherwise.
 */
package com.hp.uca.expert.server.topologyserver;

import com.hp.uca.expert.topology.TopoAccess;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.rest.graphdb.RestGraphDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopoServerMain {

  private static Logger log = LoggerFactory.getLogger(TopoServerMain.class);

  private TopoServerMain() {
  }

  public static void main(String[] args) throws TopologyConfigurationException {
    // A rejected topology configuration throws here, so nothing is logged and main exits with that
    // exception.
    GraphDatabaseService graphdb = TopoAccess.getGraphDB();
    // the REST client names its server URL as store directory
    log.info("Topology graph database: " + (graphdb instanceof RestGraphDatabase ? ((RestGraphDatabase) graphdb).getStoreDir() : graphdb));
  }
}
