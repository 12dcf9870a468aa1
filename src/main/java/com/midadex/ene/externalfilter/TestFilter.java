/*
 * Test Filter whose results are built from the query string itself. initialize copies flags and
 * property names from the config map into fields. query parses the string into RecordSpecs and
 * wraps them in TestQueryResult, an inner class that reads those same fields for its cache and
 * relrank answers. getProperties echoes the query string and the record IDs under the configured
 * property names.
 */
package com.midadex.ene.externalfilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestFilter implements Filter {
  private String name;

  protected String queryModel;
  protected String specModel;
  protected boolean relRanks;
  protected boolean cachable;
  protected boolean expirable;
  protected long cacheTimeout;

  public static final String recDelimiter = "/";
  public static final String relRankDelimiter = ":";
  public static final String rangeDelimiter = "-";


  /*************************** The external filter API ***************************/

  /* Config variables are read as strings; the flags are valued true or false. */
  public void initialize(String n, Map conf) {
    name = n;
    cachable = false;
    Object cach;
    if((cach = conf.get("cachable")) != null && cach instanceof String && cach.equals("true"))
      cachable = true;
    relRanks = true;
    Object relRank;
    if((relRank = conf.get("relRanks")) != null && relRank instanceof String
        && relRank.equals("false"))
      relRanks = false;
    expirable = false;
    Object expire;
    if((expire = conf.get("expirable")) != null && expire instanceof String
        && expire.equals("true"))
      expirable = true;
    // cacheTimeout is in seconds. A non-numeric value makes parseLong throw, so handleConfig logs
    // the error and this filter is never registered.
    cacheTimeout = 0;
    Object cTO;
    if((cTO = conf.get("cacheTimeout")) != null && cTO instanceof String)
      cacheTimeout = Long.parseLong((String)cTO);
    queryModel = null;
    Object qm;
    if((qm = conf.get("queryModel")) != null && qm instanceof String)
      queryModel = (String)qm;
    specModel = null;
    Object sm;
    if((sm = conf.get("specModel")) != null && sm instanceof String)
      specModel = (String)sm;
  }

  public QueryResult query(String query, boolean wantRelRank) {
    // Example: "1-3:5/7" splits into "1-3:5" and "7", giving specs 1, 2 and 3 with relrank 5 and
    // spec 7 with relrank 0.
    String[] recs = query.split(recDelimiter);
    List rezList = new ArrayList();
    for(int i = 0; i < recs.length; i++)
      addSpecs(recs[i], rezList);
    return new TestQueryResult(rezList.iterator());
  }

  protected void addSpecs(String query, List rezList) {
    String[] relRankParts = query.split(relRankDelimiter);
    long relRank = 0;
    // A piece with more than one colon keeps rank 0 and its full text. A negative rank makes the
    // RecordSpec constructor throw.
    if(relRankParts.length == 2) {
      relRank = Integer.parseInt(relRankParts[1]);
      query = relRankParts[0];
    }

    String[] rangeParts = query.split(rangeDelimiter);
    // Only an exact two-part range expands: "1-2-3" stays one literal spec, and an lnum above rnum
    // adds nothing.
    if(rangeParts.length == 2) {
      int lnum = Integer.parseInt(rangeParts[0]);
      int rnum = Integer.parseInt(rangeParts[1]);
      for(int i = lnum; i <= rnum; i++) {
        rezList.add(new RecordSpec(Integer.toString(i), relRank));
      }
    } else {
      rezList.add(new RecordSpec(query, relRank));
    }
  }

  public Map[] getProperties(String[] recs, String queryString) {
    Map[] result = new Map[recs.length];
    for(int i = 0; i < result.length; i++) {
      Map m = new HashMap();
      // Example: queryModel "q", specModel "id", recs {"4"} and query "x" give {q=x, id=4}; a null
      // model name leaves its key out.
      if(queryModel != null)
        m.put(queryModel, queryString);
      if(specModel != null)
        m.put(specModel, recs[i]);
      result[i] = m;
    }
    return result;
  }

  public String getName() {
    return name;
  }


  /******************************* Auxiliary Nested Class *******************************/

  public class TestQueryResult implements QueryResult {
    private Iterator iterator;

    public TestQueryResult(Iterator it) {
      iterator = it;
    }

    public boolean isRelRanksAssigned() {
      return relRanks;
    }

    public boolean isCachable() {
      return cachable;
    }

    public boolean isExpirable() {
      return expirable;
    }

    public Date getCacheExpirationTime() {
      // Computed at each call as now plus cacheTimeout seconds, so 60 means one minute after the
      // call.
      return new Date(new Date().getTime() + cacheTimeout * 1000);
    }

    public Iterator iterator() {
      return iterator;
    }
  }
}
