/*
 * A second widget size that inherits all of MainWidget's alarm handling and receives the same
 * views from Clock.updateWidget.
 */
package cz.garberix.jakub.clockq;

public class MainWidgetLarge extends MainWidget{
}
