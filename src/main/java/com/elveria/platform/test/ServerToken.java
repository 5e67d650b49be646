/*
 * Holds one random UUID token that is created lazily on first read and reused until
 * resetServerToken clears it, so the next read makes a new one.
 */
package com.elveria.platform.test;

import java.io.Serializable;
import java.util.UUID;

public class ServerToken implements Serializable {

  private volatile String serverToken;

  public void resetServerToken() {
    synchronized (this) {
      serverToken = null;
    }
  }

  public String getServerToken() {
    synchronized (this) {
      if (serverToken == null) {
        serverToken = UUID.randomUUID().toString();
      }
      return serverToken;
    }
  }
}
