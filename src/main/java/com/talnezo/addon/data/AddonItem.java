/*
 * Mutable record for one icon set read from addon XML. It holds a fixed id, the package and
 * service it came from, an optional options activity, a label, an icon resource id and a map of
 * string properties. AddonData.parse fills it through the setters and putProperty.
 */
package com.talnezo.addon.data;

import java.util.HashMap;
import java.util.Map;

public class AddonItem
{
  private final String id;
  /**
   * Holds properties in no particular order; getProperties hands out this map itself, so changes
   * made through it show up here.
   */
  private final Map<String, String> properties = new HashMap<>();
  private String optionsActivity;
  private String packageName;
  private String serviceName;
  private String label;
  private int iconId;

  public AddonItem(String id)
  {
    this.id = id;
  }

  public String getPackageName() {
      return packageName;
  }

  /**
   * Returns the value previously stored under name, or null if there was none.
   */
  public String putProperty(String name, String value) {
      return properties.put(name, value);
  }

  public void setIconId(int iconId) {
      this.iconId = iconId;
  }

  public void setPackageName(String packageName) {
      this.packageName = packageName;
  }

  public String getServiceName() {
      return serviceName;
  }

  public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
  }

  public String getOptionsActivity() {
      return optionsActivity;
  }

  public void setOptionsActivity(String optionsActivity) {
      this.optionsActivity = optionsActivity;
  }

  public String getId() {
      return id;
  }

  public void setLabel(String label) {
      this.label = label;
  }

  public String getLabel() {
      return label;
  }

  public String getProperty(String name) {
      return properties.get(name);
  }

  @Override
  public String toString()
  {
    return "AddonItem[package=" + this.packageName + ",service=" + this.serviceName + ",id=" + this.id + ",label=" + this.label + ",iconId=" + this.iconId + ",properties=" + this.properties + "]";
  }

  public int getIconId() {
      return iconId;
  }

  public Map<String, String> getProperties() {
      return properties;
  }
}
