/*
 * Immutable description of one selectable icon, with an id, label, icon resource id and animated
 * flag, plus a loader that reads such icons from an XML resource. parseIconItems walks every
 * element, turns each icon-item element into an IconItem and appends it to the caller's list in
 * document order, ignoring other elements. It closes the parser when done and reports read
 * failures as XmlPullParserException.
 */
package com.talnezo.addon.data;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.talnezo.addon.AddonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconItem
{
  private final int icon;
  private final String id;
  private final String label;
  private final boolean animated;

  public IconItem(String id, String label, int icon, boolean animated) {
    this.id = id;
    this.label = label;
    this.icon = icon;
    this.animated = animated;
  }

  public static List<IconItem> loadIconItems(Resources resources, int resourceId) throws XmlPullParserException
  {
    List<IconItem> iconItems = new ArrayList<>();
    parseIconItems(resources, resources.getXml(resourceId), iconItems);
    return iconItems;
  }

  /**
   * id and label may be resource references or literal text, the icon must be a resource reference
   * and is 0 when absent, and animated is false unless given as true. Items already in the list
   * are kept, and items added before a failure stay in it.
   */
  public static void parseIconItems(Resources resources, XmlResourceParser xmlResourceParser, List<IconItem> items) throws XmlPullParserException
  {
    try
    {
      for (int eventType = xmlResourceParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlResourceParser.next())
      {
        switch (eventType)
        {
        case XmlPullParser.START_TAG:
          String tagName = xmlResourceParser.getName();
          if ("icon-item".equals(tagName))
          {
            String id = AddonUtils.getStringAttribute(xmlResourceParser, "id", resources);
            String label = AddonUtils.getStringAttribute(xmlResourceParser, "label", resources);
            int icon = xmlResourceParser.getAttributeResourceValue(null, "icon", 0);
            boolean animated = AddonUtils.getBooleanAttribute(xmlResourceParser, "animated", resources);
            items.add(new IconItem(id, label, icon, animated));
          }
          break;
        }
      }
    } catch (IOException e) {
      // Only the text of the IOException is carried over, not the exception itself.
      throw new XmlPullParserException(e.toString()); }
    finally
    {
      xmlResourceParser.close();
    }
  }

  public String getId() {
    return this.id;
  }

  public String getLabel() {
    return this.label;
  }

  public int getIcon()
  {
    return this.icon;
  }

  public boolean isAnimated() {
    return this.animated;
  }
}
