package com.yzq.rent.model;

import java.io.Serializable;

public class PlatformService implements Serializable {

    private int id;     //图标资源
    private String time, content;

    public PlatformService(int id, String time, String content) {
        this.id = id;
        this.time = time;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
