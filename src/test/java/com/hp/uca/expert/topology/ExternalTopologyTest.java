/*
 * Runs TopoServerMain in a child JVM with this test's class path in embedded mode and waits for
 * its REST endpoint. It then switches this JVM to external mode on the same port and checks that a
 * node written through the REST client reads back. The child is destroyed and awaited in finally,
 * whatever the outcome.
 */
package com.hp.uca.expert.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.server.topologyserver.TopoServerMain;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neo4j.graphdb.GraphDatabaseService;

public class ExternalTopologyTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void attachesToServerStartedByTheProjectStart() throws Exception {
    int port;
    // The socket only lets the OS pick a free port; it is closed right away so the child can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File location = new File(folder.getRoot(), "topo");
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Duca.ebc.topology=embedded",
        "-Duca.ebc.topology.location=" + location.getAbsolutePath(), "-Duca.ebc.topology.webPort=" + port,
        TopoServerMain.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      waitForRest(port);
      assertTrue(new File(location, "neostore").isFile());

      System.setProperty("uca.ebc.topology", "external");
      System.setProperty("uca.ebc.topology.webPort", Integer.toString(port));
      GraphDatabaseService graphdb = TopoAccess.getGraphDB();

      long id = graphdb.createNode().getId();
      graphdb.getNodeById(id).setProperty("name", "router");
      assertEquals("router", graphdb.getNodeById(id).getProperty("name"));
    }
    finally {
      server.destroy();
      server.waitFor();
    }
  }

  /**
   * Polls the REST root every 500 ms for up to 120 tries, about 60 seconds. On timeout it returns
   * without error, and the following assertions then fail.
   */
  private static void waitForRest(int port) throws InterruptedException {
    for (int i = 0; i < 120; i++) {
      try {
        if (((HttpURLConnection) new URL("http://localhost:" + port + "/db/data/").openConnection()).getResponseCode() == 200) {
          return;
        }
      }
      catch (IOException e) {
        // not listening yet
      }
      Thread.sleep(500);
    }
  }
}
