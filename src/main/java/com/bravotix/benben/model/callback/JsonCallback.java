/*
 * Parses the response body with Gson into the type the concrete callback was declared with; a
 * response without a body yields null.
 */
package com.bravotix.benben.model.callback;

import com.google.gson.Gson;
import com.lzy.okgo.callback.AbsCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * 将返回的json按子类声明的泛型(如 JsonCallback<BaseEntry<UserEntry>>)用Gson解析
 */
public abstract class JsonCallback<T> extends AbsCallback<T> {

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) return null;
        Type type = Object.class;
        // Reads the first type argument of the runtime class's direct superclass. An anonymous
        // DialogCallback<BaseEntry<UserEntry>> gives BaseEntry<UserEntry>; without one, Gson
        // parses into plain maps and lists.
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return new Gson().fromJson(body.charStream(), type);
    }
}
