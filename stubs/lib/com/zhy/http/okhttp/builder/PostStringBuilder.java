/* Stand-in for okhttputils' PostStringBuilder (not served by any registry): a POST of a text body. */
package com.zhy.http.okhttp.builder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {

    private MediaType mediaType;
    private String content;

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    protected Request.Builder request() {
        // A missing mediaType stays null; okhttputils uses plain UTF-8 text.
        return new Request.Builder().url(url).post(RequestBody.create(mediaType, content));
    }
}
