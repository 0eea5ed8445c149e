/*
 * Checks embedded topology mode end to end. While the web port is held by another socket,
 * getGraphDB must refuse with TopologyConfigurationException. Once the port is freed, a second
 * call must start the database under the data directory and pass neo4j.config.* settings through.
 * It must also store a relationship and read it back, answer REST on that port, and report the
 * server proxy as started. All settings are system properties set before the first call, and they
 * stay set for later tests in the same JVM.
 */
package com.hp.uca.expert.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.uca.expert.server.topologyserver.TopoServerProxy;
import com.hp.uca.expert.server.topologyserver.TopologyConfigurationException;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.GraphDatabaseAPI;
import org.neo4j.kernel.configuration.Config;

public class EmbeddedTopologyTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void startsDatabaseUnderDataDirectoryAndServesRestOnceWebPortIsFree() throws Exception {
    // Port 0 makes the OS pick a free port, and keeping this socket open makes that port busy for
    // the first attempt.
    ServerSocket busy = new ServerSocket(0);
    int port = busy.getLocalPort();
    System.setProperty("uca.ebc.topology", "embedded");
    System.setProperty("uca.ebc.root", root.getRoot().getPath());
    System.setProperty("uca.ebc.topology.location", "topo");
    System.setProperty("uca.ebc.topology.webPort", Integer.toString(port));
    System.setProperty("neo4j.config.cache_type", "none");

    try {
      TopoAccess.getGraphDB();
      fail("started on a busy web port");
    }
    catch (TopologyConfigurationException e) {
      // The port is freed only after the refusal, which is what lets the retry bind it.
      busy.close();
    }
    GraphDatabaseService graphdb = TopoAccess.getGraphDB();

    // The relative location "topo" is expected under root/data, giving root/data/topo.
    assertTrue(new File(root.getRoot(), "data/topo/neostore").isFile());
    Config config = ((GraphDatabaseAPI) graphdb).getDependencyResolver().resolveDependency(Config.class);
    // The prefix is expected to be stripped, so neo4j.config.cache_type arrives as cache_type.
    assertEquals("none", config.getParams().get("cache_type"));

    long linkId;
    try (Transaction tx = graphdb.beginTx()) {
      Node router = graphdb.createNode();
      router.setProperty("name", "router");
      linkId = router.createRelationshipTo(graphdb.createNode(), DynamicRelationshipType.withName("LINK")).getId();
      tx.success();
    }
    // A separate transaction reads the relationship back by id to show that the first transaction
    // committed.
    try (Transaction tx = graphdb.beginTx()) {
      Relationship link = graphdb.getRelationshipById(linkId);
      assertEquals("router", link.getStartNode().getProperty("name"));
      assertEquals("LINK", link.getType().name());
    }

    HttpURLConnection rest = (HttpURLConnection) new URL("http://localhost:" + port + "/db/data/").openConnection();
    assertEquals(200, rest.getResponseCode());
    // The proxy must be a single shared instance.
    assertSame(TopoServerProxy.getInstance(), TopoServerProxy.getInstance());
    assertTrue(TopoServerProxy.getInstance().isStarted());
  }
}
