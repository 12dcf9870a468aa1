package com.midadex.ene.externalfilter;

import java.util.TimerTask;

/* Exits the process once the dgraph no longer answers. */
class DgraphMonitorTask extends TimerTask {
  private final Servlet servlet;
  DgraphMonitorTask(Servlet servlet) {
    this.servlet = servlet;
  }

  /**
   * Runs on the servlet's daemon timer, and exits with status 0 once the dgraph stops answering.
   */
  public void run() {
    if (!servlet.dgraphIsAlive()) {
      System.exit(0);
    }
  }
}
