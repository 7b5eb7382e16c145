// Stand-in for the networking library's entry point (shortened name com.a.a_2), for the
// tests/start under Robolectric. It builds a GET (or a form POST when body parameters are
// given), runs it with OkHttp, and calls the listener back on the Android main thread.
package com.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class a_2 {
    private static OkHttpClient client;

    private a_2() {
    }

    public static synchronized void a(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static Builder a(String url) {
        return new Builder(url);
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static class Builder {
        private final String url;
        private String userAgent;
        private FormBody.Builder form;

        Builder(String url) {
            this.url = url;
        }

        public Builder a(com.a.b.e priority) {
            return this;
        }

        public Builder a(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder a(String key, String value) {
            if (form == null) {
                form = new FormBody.Builder();
            }
            form.add(key, value == null ? "" : value);
            return this;
        }

        public Request a() {
            return new Request(this);
        }
    }

    public static class Request {
        private final Builder builder;

        Request(Builder builder) {
            this.builder = builder;
        }

        public void a(final com.a.f.m listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            okhttp3.Request request;
            try {
                okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(builder.url);
                if (builder.userAgent != null) {
                    rb.header("User-Agent", builder.userAgent);
                }
                if (builder.form != null) {
                    rb.post(builder.form.build());
                }
                request = rb.build();
            } catch (IllegalArgumentException e) {
                // A malformed URL (for example an empty host) fails like a network error.
                deliverError(main, listener, new com.a.d.a_2(0, e.getMessage(), e.getMessage()));
                return;
            }
            client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String msg = String.valueOf(e.getMessage());
                    deliverError(main, listener, new com.a.d.a_2(0, msg, msg));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    try {
                        ResponseBody body = response.body();
                        byte[] bytes = body == null ? new byte[0] : body.bytes();
                        if (!response.isSuccessful()) {
                            String text = new String(bytes, "UTF-8");
                            deliverError(main, listener, new com.a.d.a_2(response.code(), text,
                                    "HTTP " + response.code() + " " + response.message()));
                            return;
                        }
                        final okhttp3.Response buffered = response.newBuilder()
                                .body(ResponseBody.create(body == null ? null : body.contentType(), bytes))
                                .build();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.a(buffered);
                            }
                        });
                    } catch (IOException e) {
                        String msg = String.valueOf(e.getMessage());
                        deliverError(main, listener, new com.a.d.a_2(0, msg, msg));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }

    private static void deliverError(Handler main, final com.a.f.m listener, final com.a.d.a_2 error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.a(error);
            }
        });
    }
}
