/*
 * Gson target for the status and message fields every response carries. Other fields in a body are
 * ignored when it is parsed into this class.
 */
package com.yzq.rent.network;

/**
 * 接口返回的公共部分：status 为 200 表示成功，否则 message 为提示信息
 */
public class BaseResponse {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
