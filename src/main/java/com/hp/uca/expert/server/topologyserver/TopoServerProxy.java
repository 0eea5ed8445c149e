/*
 * Picks a graph database according to the uca.ebc.topology system property: either a REST client
 * for a remote Neo4j server, or an embedded Neo4j database that also serves its web interface on a
 * port. The constructor makes this choice once, and getInstance keeps the single resulting object
 * for the whole process. Settings come from system properties, and the embedded path also writes
 * neo4j.home and the server host property back into them. A failed embedded startup or an unusable
 * mode value reaches callers as TopologyConfigurationException.
 */
package com.hp.uca.expert.server.topologyserver;

import com.hp.uca.common.properties.RootDirectory;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseBuilder;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.kernel.GraphDatabaseAPI;
import org.neo4j.rest.graphdb.RestGraphDatabase;
import org.neo4j.server.WrappingNeoServerBootstrapper;
import org.neo4j.server.configuration.ServerConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopoServerProxy {

  private static final String TOPOLOGY_USE = "uca.ebc.topology";
  private static final String TOPOLOGY_NONE = "none";
  private static final String TOPOLOGY_EMBEDDED = "embedded";
  private static final String TOPOLOGY_EXTERNAL = "external";

  private static final String TOPOLOGY_SERVERHOST = "uca.ebc.topology.serverhost";
  private static final String TOPOLOGY_SERVERHOST_DEFAULT = "localhost";

  private static final String TOPOLOGY_LOCATION_PROPERTY = "uca.ebc.topology.location";
  private static final String TOPOLOGY_LOCATION_DEFAULT = "neo4j";

  private static final String TOPOLOGY_WEBPORT_PROPERTY = "uca.ebc.topology.webPort";
  private static final String TOPOLOGY_WEBPORT_DEFAULT = "7474";

  private static final String TOPOLOGY_SECURE_HTTP_PROPERTY = "uca.ebc.topology.https.enabled";
  private static final String TOPOLOGY_SECURE_HTTP_DEFAULT = "false";
    
	/**
	 * Prefix of system properties that are copied, with the prefix removed, into the embedded
	 * database configuration.
	 */
	private static final String NEO4J_CONFIG = "neo4j.config.";  
  
  private static Logger log = LoggerFactory.getLogger(TopoServerProxy.class);
	
	private static TopoServerProxy theInstance = null;
	/**
	 * Set true only after the embedded server has started; attaching an external server leaves it
	 * false.
	 */
	private boolean started = false;
  private GraphDatabaseService graphdb;
	
	private TopoServerProxy() throws TopologyConfigurationException {

    // The value is compared with external and embedded ignoring case; any other value, including
    // the none default, makes construction fail.
    String topologyUse = System.getProperty(TOPOLOGY_USE, TOPOLOGY_NONE);
    if (topologyUse.equalsIgnoreCase(TOPOLOGY_EXTERNAL)) {
      graphdb = attachExternalServer();
    }
    else if (topologyUse.equalsIgnoreCase(TOPOLOGY_EMBEDDED)) {
      graphdb = startEmbeddedServer();
    }
    else {
      throw new TopologyConfigurationException("Attempt to use a topology server whereas the " + TOPOLOGY_USE + " property is set to '" + TOPOLOGY_NONE + "'");
    }
  }

  private GraphDatabaseService attachExternalServer() {

    String dbServerHost = System.getProperty(TOPOLOGY_SERVERHOST, TOPOLOGY_SERVERHOST_DEFAULT);
    String dbServerPort = System.getProperty(TOPOLOGY_WEBPORT_PROPERTY, TOPOLOGY_WEBPORT_DEFAULT);
    String dbServerSecure = System.getProperty(TOPOLOGY_SECURE_HTTP_PROPERTY, TOPOLOGY_SECURE_HTTP_DEFAULT);
    // Only the text true, in any case, selects https; any other value falls back to http.
    String dbServerProtocol = dbServerSecure.equalsIgnoreCase(Boolean.TRUE.toString()) ? "https" : "http";
    
    log.info("attaching Graph database Server at " + dbServerHost + "  Port: " + dbServerPort + " Protocol: " + dbServerProtocol);

    // With the defaults, the address is built from http, localhost and port 7474, followed by the
    // /db/data path.
    return new RestGraphDatabase(dbServerProtocol + "://" + dbServerHost + ":" + dbServerPort + "/db/data");
  }

  private GraphDatabaseService startEmbeddedServer() {

    GraphDatabaseService graphdbService = null;

    String topologyLocation = System.getProperty(TOPOLOGY_LOCATION_PROPERTY, TOPOLOGY_LOCATION_DEFAULT);
    
    String dbPath = null;
    
    // Absolute locations are used as is, relative ones go under the data directory
    if (topologyLocation.startsWith("/") || (topologyLocation.length() > 2 && topologyLocation.charAt(1) == ':')) {
      dbPath = topologyLocation;
    }
    else {
      // A relative value such as the default neo4j becomes the data directory plus /neo4j; the
      // drive-letter test above treats values like C:\topo as absolute.
      dbPath = RootDirectory.getInstance().getDataDirectory() + File.separator + topologyLocation;
    }
    log.info("creating Graph database Embedded Server at " + dbPath);
    
    // Publishes the resolved path as neo4j.home before the database is created.
    System.setProperty("neo4j.home", dbPath);
    
    try {
      // Replaces the server host property with this machine's canonical name, so later readers of
      // that property see the real host rather than localhost; a failure to resolve the name lands
      // in the catch below.
      System.setProperty(TOPOLOGY_SERVERHOST, InetAddress.getLocalHost().getCanonicalHostName());
           
      GraphDatabaseBuilder builder = new GraphDatabaseFactory()
                                              .newEmbeddedDatabaseBuilder(dbPath);
			
      Map<String,String> cfg = new HashMap<String, String>();
			
			// Get all system properties starting with neo4j.config.
			// and add them to the Neo4J configuration
			
      Properties properties = System.getProperties();
      Set<String> propNames = properties.stringPropertyNames();
      for (String key : propNames) {
        if (key.startsWith(NEO4J_CONFIG)) {
          // For example, neo4j.config.foo.bar becomes foo.bar; replaceFirst treats the prefix as a
          // regex, but because the key starts with it, the match removed is the leading one.
          String newKey = key.replaceFirst(NEO4J_CONFIG, "");
          cfg.put(newKey, properties.getProperty(key));
        }
      }
      builder.setConfig(cfg);
      
      graphdbService = builder.newGraphDatabase();

      // The web server wraps this same database instance rather than opening a second one.
      ServerConfigurator config = new ServerConfigurator((GraphDatabaseAPI) graphdbService);
      
      String topologyWebPort = System.getProperty(TOPOLOGY_WEBPORT_PROPERTY, TOPOLOGY_WEBPORT_DEFAULT);
      log.info("Graph database Web server port : " + topologyWebPort);
      // A non-numeric port makes parseInt throw, which the catch turns into a
      // TopologyConfigurationException.
      config.configuration().setProperty("org.neo4j.server.webserver.port", Integer.parseInt(topologyWebPort));
      config.configuration().setProperty("org.neo4j.server.webserver.address", "0.0.0.0");
      
      WrappingNeoServerBootstrapper server = new WrappingNeoServerBootstrapper((GraphDatabaseAPI) graphdbService, config);
      
      log.info("Starting the Embedded Graph DataBase");
      // Any status other than OK stops the partly started server and throws; the catch then shuts
      // the database down and wraps the error.
      if (!WrappingNeoServerBootstrapper.OK.equals(server.start())) {
        server.stop();
        throw new IllegalStateException("Graph database Web server did not start on port " + topologyWebPort);
      }
      
      setStarted(true);
      
      // Registered only after a successful start, so the database is shut down when the JVM exits.
      registerShutdownHook(graphdbService);
    }
    catch (Exception e) {
      log.error("Topology server start failed", e);
      if (graphdbService != null) {
        graphdbService.shutdown();
      }
      throw new TopologyConfigurationException("Topology server start failed", e);
    }

    return graphdbService;
  }

  /**
   * Synchronized so only one proxy is built; if construction throws, theInstance stays null and
   * the next call tries again with the properties current at that time.
   */
  public static synchronized TopoServerProxy getInstance() throws TopologyConfigurationException {
    if (theInstance == null) {
      theInstance = new TopoServerProxy();
    }

    return theInstance;
  }

  /**
   * Returns the REST client or the embedded database chosen at construction.
   */
  public GraphDatabaseService getGraphDB() {
	return graphdb;
	}

  public void setStarted(boolean started) {
    this.started = started;
  }

  public boolean isStarted() {
    return started;
  }

  private static void registerShutdownHook(final GraphDatabaseService graphDB) {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      
      @Override
	public void run() {
        log.info("Stopping the Graph DataBase");
        if (graphDB != null) {
          graphDB.shutdown();
        }
      }
    });
  }
}
