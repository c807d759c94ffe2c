/*
 * A single start action; what it does is left to each implementing class.
 */
package common;

public interface ConfigurationStart {
  void start();
}
