package com.midadex.ene.externalfilter;

import java.util.Map;

/**
 * Defines the interface that must be implemented by external filter implementations in order to
 * integrate with the external filter Connector (i.e., the Servlet).<br>
 *
 * Generally, an implementation of this class ({@link NullFilter} for instance) will store a
 * reference to its <code>name</code> and possibly other instance-specific parameters during the
 * {@link #initialize initialize} subroutine. The <code>initialize</code> subroutine is called once
 * per filter instance, and each subsequent query will be run through the
 * {@link #query query} subroutine. The internal state of an implementation of the
 * <code>Filter</code> interface, once initialized, should not change. The methods are not declared
 * synchronized, so the filter implementation should ensure that multiple queries may be serviced at
 * the same time (as they are done in parallel by the <code>Servlet</code>).<br>
 */
public interface Filter {
  /**
   * Causes the filter to initialize its internal state, including parsing any filter-specific
   * options passed in the config XML section. Usually called upon startup, and may be called on
   * subsequent filter config updates. Could allocate internal buffers, connect to a database, etc.
   *
   * @param name filter name given in the config.xml section.
   * @param conf mapping from config variable name to value.
   */
  void initialize(String name, Map conf);

  /**
   * Called by Servlet instance to get top layer of the filter query. The query subroutine is used
   * as either the top layer or the bottom layer of a filter graph. If a bottom layering is intended
   * (i.e., a QUERY_STRING is filled in the FILTER_REF tag), every record accepted by the filter
   * must have a property to which the QUERY_STRING is mapped, and to which the value "true" is to
   * be stored.<br><br>
   *
   * If a top layering is desired (i.e., no query string is available, such as FILTER_REFs which are
   * connected to the SELECT_BREF), only cachability flags and the RecordSpec list should be filled
   * in on the returned {@link QueryResult}. Any additional query string parsing should occur at
   * bottom layering.(Still requires QueryResult return value.)<br><br>
   *
   *
   * This routine must perform whatever action is necessary to get the list of matching records to
   * the OutputStream. Generally, the result FILTER_E_PV field should contain all of the records in
   * the dgraph index to which the filter records can be mapped.<br>
   *
   * @param queryString query string associated with the FILTER_REF or FILTER_SELECT tag.
   * @param wantRelRank if true, the FILTER_E_PV will be interpreted as a filtered / weighted search,
   *                    and all RecordSpec's in the QueryResult should have relrank information. If
   *                    false, the relRanks field will not be set on the records, even if present.<br>
   * @return A list of tuples representing the filtered set of records. Cachability flags should
   *         also be set on the return value.
   * @see QueryResult
   */
  QueryResult query(String queryString, boolean wantRelRank);

  /**
   * Gets the properties associated with the specified list of instances. Used to create MDEX_PROP
   * tags. Typically, this list of things are to be mapped to the bottom layer of a filter graph to
   * make the entire chain dependent on a query string.
   *
   * @param recs list of record specifications for which to map to the list of properties.
   * @param queryString query string associated with the FILTER_REF or FILTER_SELECT tag, for
   *                    bottom-layer records (this is the string to be mapped to the MDEX_PROP,
   *                    typically).
   * @return an array corresponding the Mapping between specification string and a populated Map
   *         containing the property pairs for the record. Note that we allow the array to have
   *         properties for an ID occurring multiple times in one call, but clients should
   *         generally avoid such calls.
   */
  Map[] getProperties(String[] recs, String queryString);

  /**
   * Returns the name of the filter
   */
  String getName();
}
