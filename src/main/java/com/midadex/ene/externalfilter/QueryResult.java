package com.midadex.ene.externalfilter;

import java.util.Date;
import java.util.Iterator;

/**
 * Defines internal structure required to support arbitrary queries to external filters. Facilitates
 * the ability to cache filter queries, including supporting cache expirations based on time-to-live
 * or until a TRANSACTION tag indicating that discretionary data has changed.
 */
public interface QueryResult {
  /**
   * If true, the FILTER_E_PV will be interpreted as a filtered / weighted search, and all the
   * records should have relrank information. Otherwise, the relRanks field will not be set on the
   * records.<br>
   */
  boolean isRelRanksAssigned();

  /**
   * Returns an {@link Iterator} over the tuples representing the filtered set of records. This
   * iterator may be re-used or created prior to the query call.
   *
   */
  Iterator iterator();

  /**
   * Optional cache expirations flags and times may be set within this structure. By default, when
   * this method is not implemented, the particular request to this external filter will not be
   * cached for the case of a filter graph dependent on bottom layer of another filter. (Note that
   * if the FILTER_E_PV for a query is computed to be the same, the filter chain will "auto-cache" a
   * particular request.) <br>
   */
  boolean isCachable();

  /**
   *
   * If true and {@link #isCachable()} returns true, ths filter query results will be expired when
   * the current time exceeds {@link #getCacheExpirationTime()}.
   */
  boolean isExpirable();

  /**
   * Must be set if {@link #isCachable()} and {@link #isExpirable()} both return true.
   * @return Date by which this cache element should be revoked
   */
  Date getCacheExpirationTime();
}
