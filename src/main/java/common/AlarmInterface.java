/*
 * Contract for alarm views: give request parameters, then show or hide received alarms.
 */
package common;

public interface AlarmInterface {
  short[] getParam();
  void processAlarms();
  void hideAlarms();
}
