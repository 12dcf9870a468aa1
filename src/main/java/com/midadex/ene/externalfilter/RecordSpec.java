package com.midadex.ene.externalfilter;

/**
 * Defines the internal record specification used for external filters.Contains a string
 * specification identifying the record, and optionally, a relrank field, to tag the record with a
 * finer degree of relevance.
 */

public class RecordSpec {

  protected String spec;
  protected long   relRank;

  public RecordSpec(String s, long r) {
    spec = s;
    // The relrank must fit an unsigned 32-bit value, so it ranges from 0 to 4294967295
    // (0xffffffff).
    if(r < 0 || r > 0xffffffffL)
      throw new IllegalArgumentException("Relrank out of bounds: " + r);
    relRank = r;
  }

  /**
   * The default relrank is 0.
   */
  public RecordSpec(String s) { this(s, 0); }


  public String getSpec() { return spec; }


  public long getRelRank() { return relRank; }
}
