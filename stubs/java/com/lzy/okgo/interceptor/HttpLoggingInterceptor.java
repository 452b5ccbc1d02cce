// Stands in for OkGo 3's HttpLoggingInterceptor (com.lzy.okgo.interceptor.HttpLoggingInterceptor):
// logs requests and responses through java.util.logging at the set level.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {
    public enum Level { NONE, BASIC, HEADERS, BODY }

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    private void log(String message) {
        logger.log(colorLevel, message);
    }

    private static boolean isText(MediaType type) {
        if (type == null) return false;
        String s = type.toString().toLowerCase();
        return type.type().equals("text") || s.contains("json") || s.contains("xml") || s.contains("html")
                || s.contains("x-www-form-urlencoded");
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) log("\t" + headers.name(i) + ": " + headers.value(i));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Level level = printLevel;
        if (level == Level.NONE) return chain.proceed(request);
        boolean headers = level == Level.HEADERS || level == Level.BODY;
        boolean body = level == Level.BODY;

        log("--> " + request.method() + ' ' + request.url());
        RequestBody reqBody = request.body();
        if (headers) logHeaders(request.headers());
        if (body && reqBody != null && isText(reqBody.contentType())) {
            Buffer buffer = new Buffer();
            reqBody.writeTo(buffer);
            log("\tbody:" + buffer.readUtf8());
        }
        log("--> END " + request.method());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " (" + ms + "ms)");
        if (headers) logHeaders(response.headers());
        ResponseBody resBody = response.body();
        if (body && resBody != null && isText(resBody.contentType())) {
            String text = resBody.string();
            log("\tbody:" + text);
            // Rebuilds the consumed body from the decoded text, so OkHttp re-encodes it as UTF-8
            // and adds charset=utf-8 to a content type that had none. OkGo's interceptor rebuilds
            // it from the original bytes instead.
            response = response.newBuilder().body(ResponseBody.create(resBody.contentType(), text)).build();
        }
        log("<-- END HTTP");
        return response;
    }
}
