/*
 * Implemented by code that can list its StreamChoice entries for NFAS.
 */
package common;

public interface NFASconnect {
  StreamChoice[] getNFASstreams();
}
