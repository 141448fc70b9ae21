/* Stand-in for Umeng share's UMWeb (not served by any registry): a web page to share; no share leaves
 * the app, so its title, description and thumbnail are not kept. */
package com.umeng.socialize.media;

public class UMWeb {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
