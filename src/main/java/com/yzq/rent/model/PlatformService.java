/*
 * Immutable entry describing one platform service, built in code from an icon resource id, a title
 * and content text. Serializable lets it travel in an Intent.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class PlatformService implements Serializable {

    private int iconRes;     //图标资源
    private String title, content;

    public PlatformService(int iconRes, String title, String content) {
        this.iconRes = iconRes;
        this.title = title;
        this.content = content;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
