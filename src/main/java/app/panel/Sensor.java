package app.panel;

public class Sensor extends Device {
  public Sensor(int number, Panel panel) {
    super(number, panel);
  }

  public void arm() {
    getPanel().notifyOutput(this);
  }

  public void disarm() {
    getPanel().removeOutput(this);
  }

  public boolean isTampered() {
    return hasAnyFlag((short) 2);
  }
}
