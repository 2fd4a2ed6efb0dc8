/*
 * Builds an addon description from an XML resource. The addon element supplies the api version and
 * label. Each icon-set element with an id becomes an AddonItem stamped with the package and
 * service names, and property elements inside an open icon-set fill that item's properties.
 * Resources come either from the caller's own package or, for another package's service, from the
 * PackageManager using a resource id read from the service's meta-data.
 */
package com.talnezo.addon.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.talnezo.addon.AddonUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddonData
{
  public static final String TAG = AddonData.class.getSimpleName();

  /**
   * Keyed by item id in first-insertion order; a later item with the same id replaces the earlier
   * one but keeps its place.
   */
  private final Map<String, AddonItem> items = new LinkedHashMap<>();
  private String label;
  private int apiVersion;
  private String packageName;

  public static AddonData loadFromContext(Context context, int resourceId, String serviceName)
  {
    Resources resources = context.getResources();
    return parse(resources, resources.getXml(resourceId), context.getPackageName(), serviceName);
  }

  public static AddonData loadFromService(ServiceInfo serviceInfo, PackageManager packageManager)
    throws PackageManager.NameNotFoundException
  {
    String packageName = serviceInfo.packageName;
    String serviceName = serviceInfo.name;
    // Bundle.getInt gives 0 when the key is absent, and 0 is never a valid resource id, so getXml
    // below throws before parse runs and the exception reaches the caller instead of being logged.
    int resourceId = serviceInfo.metaData.getInt("addon-data");
    Resources resources = packageManager.getResourcesForApplication(packageName);
    return parse(resources, resources.getXml(resourceId), packageName, serviceName);
  }

  /**
   * Logs and returns null on any failure while parsing, and closes the parser either way. Tags
   * other than addon, icon-set and property are ignored.
   */
  public static AddonData parse(Resources resources, XmlResourceParser xmlResourceParser, String packageName, String serviceName)
  {
    // The icon-set currently open; property elements attach to it and are ignored while it is
    // null.
    AddonItem item = null;
    try
    {
      AddonData data = new AddonData();
      data.setPackageName(packageName);
      // The loop starts from the parser's current event, so a freshly opened parser is read from
      // the start of the document.
      for (int eventType = xmlResourceParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlResourceParser.next())
      {
        switch (eventType)
        {
        case XmlPullParser.START_TAG:
          String tagName = xmlResourceParser.getName();
          if ("addon".equals(tagName))
          {
            data.setApiVersion(AddonUtils.getIntAttribute(xmlResourceParser, "apiVersion", resources, 0));
            data.setLabel(AddonUtils.getStringAttribute(xmlResourceParser, "label", resources));
          } else if ("icon-set".equals(tagName))
          {
            String id = xmlResourceParser.getAttributeValue(null, "id");
            // An icon-set without an id creates no item, so item stays null and the properties
            // inside it are dropped.
            if (id != null)
            {
              item = new AddonItem(id);
              item.setPackageName(packageName);
              item.setServiceName(serviceName);
              item.setOptionsActivity(AddonUtils.getStringAttribute(xmlResourceParser, "optionsActivity", resources));
              item.setLabel(AddonUtils.getStringAttribute(xmlResourceParser, "label", resources));
              item.setIconId(xmlResourceParser.getAttributeResourceValue(null, "icon", 0));
              data.addItem(item);
            }
          } else if (item != null)
          {
            if ("property".equals(tagName))
            {
              String propertyName = xmlResourceParser.getAttributeValue(null, "name");
              String propertyValue = AddonUtils.getStringAttribute(xmlResourceParser, "value", resources);
              // A repeated property name within one icon-set overwrites the earlier value.
              item.putProperty(propertyName, propertyValue);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          String endTagName = xmlResourceParser.getName();
          // Clearing the item here stops property elements that follow an icon-set from landing on
          // it.
          if ("icon-set".equals(endTagName))
            item = null;
          break;
        }
      }

      return data;
    } catch (Exception ex) {
    	Log.w(TAG, ex);
      return null;
    } finally {
      xmlResourceParser.close();
    }
  }

  public List<AddonItem> getItems()
  {
    // A new list on every call, so changing it leaves the map untouched; the items in it are the
    // same objects.
    return new ArrayList<>(this.items.values());
  }

  public void setApiVersion(int apiVersion)
  {
    this.apiVersion = apiVersion;
  }

  public void addItem(AddonItem addonItem)
  {
    this.items.put(addonItem.getId(), addonItem);
  }

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return "AddonData[packageName=" + this.packageName + ",items=" + this.items.values() + "]";
  }
}
