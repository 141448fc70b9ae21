/* Stand-in for okhttputils' PostFormBuilder (not served by any registry): a POST of the added files as
 * multipart. */
package com.zhy.http.okhttp.builder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    private final List<String[]> fileNames = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        fileNames.add(new String[]{name, filename});
        files.add(file);
        return this;
    }

    @Override
    protected Request.Builder request() {
        // addParams values are not sent; okhttputils adds them as form fields, or posts a
        // urlencoded form when no file is added.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < files.size(); i++) {
            String type = URLConnection.guessContentTypeFromName(fileNames.get(i)[1]);
            MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
            multipart.addFormDataPart(fileNames.get(i)[0], fileNames.get(i)[1], RequestBody.create(mediaType, files.get(i)));
        }
        return new Request.Builder().url(url).post(multipart.build());
    }
}
