/*
 * Day ranges an events filter can select; setDayType sets dates for each except OTHER.
 */
package nl.solleria.jimbo.event;

public enum DayType {
    TODAY, TOMORROW, OTHER, ALL;
}
