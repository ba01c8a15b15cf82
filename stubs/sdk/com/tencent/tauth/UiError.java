// Stand-in for the QQ Connect SDK's UiError: a failed QQ request (a = code, b = message,
// c = detail).
package com.tencent.tauth;

public class UiError {
    public final int a;
    public final String b;
    public final String c;

    public UiError(int code, String message, String detail) {
        this.a = code;
        this.b = message;
        this.c = detail;
    }

    @Override
    public String toString() {
        return "UiError(" + a + ", " + b + ", " + c + ")";
    }
}
