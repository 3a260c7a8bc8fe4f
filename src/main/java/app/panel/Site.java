package app.panel;

/**
 * The signed-in account and its panels.
 */
public class Site extends Record {
  private final Panel.PanelFactory devices = new Panel.PanelFactory();
  private Panel activeDevice;

  public Site(int id) {
    super(id);
  }

  public Panel.PanelFactory getDevices() {
    return devices;
  }

  public Panel findDeviceById(int id) {
    for (Panel panel : devices) {
      if (panel.id == id) return panel;
    }
    return null;
  }

  /**
   * The panel that was assigned to this account with the given code.
   */
  public Panel findDeviceByCode(AccessCode code) {
    for (Panel panel : devices) {
      if (panel.getInfo().getAssignedCodeValue() == code.toShort()) return panel;
    }
    return null;
  }

  /**
   * Whether a panel shared with this account still waits for its code.
   */
  public boolean hasPanelAwaitingActivation() {
    for (Panel panel : devices) {
      if (panel.needsActivation()) return true;
    }
    return false;
  }

  /**
   * The panel the user works with; set by {@link #setActiveDevice(Panel)}.
   */
  public Panel getActiveDevice() {
    return activeDevice;
  }

  public void setActiveDevice(Panel panel) {
    activeDevice = panel;
  }

  public Panel getDefaultDevice() {
    return devices.getByIndex(0);
  }

  public boolean hasMultipleDevices() {
    return devices.size() > 1;
  }

  public boolean hasNoDevices() {
    return devices.isEmpty();
  }
}
