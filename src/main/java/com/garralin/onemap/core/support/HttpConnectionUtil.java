/*
 * Static helpers over Hutool's HTTP client: a GET that saves the response body to a file, and a
 * form POST that returns the body as text. Both close the response through try-with-resources.
 */
package com.garralin.onemap.core.support;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class HttpConnectionUtil {

    public static void downLoadFromUrl(String url, String fileName, String savePath) throws IOException {
        // The same download with no extra headers.
        downLoadFromUrl(url, fileName, savePath, Collections.emptyMap());
    }

    /**
     * GETs url with the headers into savePath/fileName; an answer that is not a success throws.
     */
    public static void downLoadFromUrl(String url, String fileName, String savePath, Map<String, String> headers) throws IOException {
        try (HttpResponse response = HttpRequest.get(url).addHeaders(headers).execute()) {
            // A status that is not a success throws before anything is written, so no file is made
            // for a failed answer.
            if (!response.isOk()) {
                throw new IOException("下载失败【" + response.getStatus() + "】：" + url);
            }
            // The whole body is read into memory and then written to savePath/fileName.
            FileUtil.writeBytes(response.bodyBytes(), new File(savePath, fileName));
        }
    }

    /**
     * POSTs the form string and returns the answer's text.
     */
    public static String AccessUrl(String url, String postStr) {
        try (HttpResponse response = HttpRequest.post(url).body(postStr, "application/x-www-form-urlencoded").execute()) {
            // No status check here: whatever body the server returns, on any status, is the
            // result.
            return response.body();
        }
    }
}
