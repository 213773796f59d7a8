/*
 * Stand-in for afinal's FinalHttp (net.tsz.afinal, served by no registry): a form POST handed on
 * to OkHttp; the callback runs on the main thread with the reply body as a String.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** POSTs params as a form; 2xx gives onSuccess(body), anything else onFailure. */
    public <T> void post(String url, AjaxParams params, final AjaxCallBack<T> callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null)
            for (Map.Entry<String, String> e : params.entries()) form.add(e.getKey(), e.getValue());
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            fail(callBack, e, 0, e.getMessage());
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callBack, e, 0, e.getMessage());
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) {
                try {
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(callBack, new IOException("HTTP " + response.code()), response.code(), body);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess((T) body);
                        }
                    });
                } catch (IOException e) {
                    fail(callBack, e, 0, e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void fail(final AjaxCallBack<?> callBack, final Throwable t, final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, code, msg);
            }
        });
    }
}
