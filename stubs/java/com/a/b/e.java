// Stand-in for the networking library's request priority (shortened name com.a.b.e), so
// ActivationManager compiles and runs under Robolectric. The value is accepted and not used.
package com.a.b;

public enum e {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
