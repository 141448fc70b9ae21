/*
 * Immutable message row built in code through its constructor, with getters only. Serializable
 * lets it be passed in an Intent or Bundle.
 */
package com.yzq.rent.model;

import java.io.Serializable;

public class MessageItem implements Serializable {

    private int id;     //编号
    private int icon;   //图标资源
    private String title, content;

    public MessageItem(int id, int icon, String title, String content) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
