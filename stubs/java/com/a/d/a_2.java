// Stand-in for the networking library's error (shortened name com.a.d.a_2), for the tests/start
// under Robolectric. a = error body or message, b = error detail, d() = HTTP status (0 if none).
package com.a.d;

public class a_2 {
    private String body;
    private String detail;
    private int code;

    public a_2() {
    }

    public a_2(int code, String body, String detail) {
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    public void a(String body) {
        this.body = body;
    }

    public void b(String detail) {
        this.detail = detail;
    }

    public String a() {
        return body;
    }

    public String b() {
        return detail;
    }

    public int d() {
        return code;
    }
}
