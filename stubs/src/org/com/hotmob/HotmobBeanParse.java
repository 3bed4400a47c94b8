// Stand-in for org.com.hotmob.HotmobBeanParse of the ad network's client library (not served by any registry):
// reads the ad server's answer <ad id=".." img=".." url=".." html=".."/> (a missing attribute stays null).
// It closes the stream and never throws: a null stream, bad XML or no <ad> element gives null.
package org.com.hotmob;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class HotmobBeanParse {
    public static HotmobBean parse(InputStream in) {
        if (in == null)
            return null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equals("ad")) {
                    HotmobBean bean = new HotmobBean();
                    bean.id = parser.getAttributeValue(null, "id");
                    bean.img = parser.getAttributeValue(null, "img");
                    bean.url = parser.getAttributeValue(null, "url");
                    bean.html = parser.getAttributeValue(null, "html");
                    return bean;
                }
            }
        } catch (Exception e) {
            android.util.Log.w("HotmobBeanParse", "bad ad answer: " + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // nothing left to do with the stream
            }
        }
        return null;
    }
}
