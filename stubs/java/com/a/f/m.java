// Stand-in for the networking library's response listener (shortened name com.a.f.m), for the
// tests/start under Robolectric. Both methods are called on the Android main thread.
package com.a.f;

import okhttp3.Response;

public interface m {
    void a(com.a.d.a_2 error);

    void a(Response response);
}
