/*
 * Unchecked exception signalling that the topology graph database could not be chosen or started.
 */
package com.hp.uca.expert.server.topologyserver;

public class TopologyConfigurationException extends RuntimeException {

  private static final long serialVersionUID = -5303831715180031939L;

  public TopologyConfigurationException(Throwable t) {
    super(t);
  }

  public TopologyConfigurationException(String text) {
    super(text);
  }

  public TopologyConfigurationException(String text, Throwable t) {
    super(text, t);
  }
}
