/*
 * Placeholder Filter that keeps only its configured name; query and getProperties return null,
 * which the servlet turns into error replies.
 */
package com.midadex.ene.externalfilter;

import java.util.Map;

/** This filter always returns null. */

public class NullFilter implements Filter {
  private String name;

  public void initialize(String name, Map conf) { this.name = name; }


  public QueryResult query(String queryString, boolean wantRelRank) { return null; }


  public Map[] getProperties(String[] recs, String queryString) { return null; }


  public String getName() { return name; }
}
