/*
 * Lazily creates one shared instance and builds the data directory path from the uca.ebc.root
 * system property, falling back to the current directory when it is unset.
 */
package com.hp.uca.common.properties;

import java.io.File;

public final class RootDirectory {

  private static final String ROOT_DIRECTORY_PROPERTY = "uca.ebc.root";
  private static final String ROOT_DIRECTORY_DEFAULT = ".";

  private static final String DATA_DIRECTORY = "data";

  private static RootDirectory theInstance = null;

  private RootDirectory() {
  }

  public static synchronized RootDirectory getInstance() {
    if (theInstance == null) {
      theInstance = new RootDirectory();
    }

    return theInstance;
  }

  /**
   * The property is read again on every call, so a later change takes effect; when it is unset the
   * result is "./data" on Unix.
   */
  public String getDataDirectory() {
    return System.getProperty(ROOT_DIRECTORY_PROPERTY, ROOT_DIRECTORY_DEFAULT) + File.separator + DATA_DIRECTORY;
  }
}
