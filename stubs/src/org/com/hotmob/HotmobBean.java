// Stand-in for org.com.hotmob.HotmobBean of the ad network's client library (not served by any registry):
// one ad as the ad server describes it. id null or "0" means no ad; html, when not blank, is the address of an
// html ad (loaded with loadUrl); otherwise img is the image and url the page a tap opens.
package org.com.hotmob;

import java.io.Serializable;

public class HotmobBean implements Serializable {
    public String id;
    public String img;
    public String url;
    public String html;

    @Override
    public String toString() {
        return "HotmobBean[id=" + id + ", img=" + img + ", url=" + url + ", html=" + html + "]";
    }
}
