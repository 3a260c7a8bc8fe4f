/*
 * A device whose output is switched on or off through its panel, with flag 2 meaning on.
 */
package app.panel;

public class Sensor extends Device {
  public Sensor(int number, Panel panel) {
    super(number, panel);
  }

  public void switchOff() {
    getPanel().switchOutputOff(this);
  }

  public void switchOn() {
    getPanel().switchOutputOn(this);
  }

  public boolean isOn() {
    return hasAnyFlag((short) 2);
  }
}
