/*
 * Stand-in for the remote config SDK's fetch request (shipped under this shortened name): which
 * namespace a fetch asks the server side for.
 */
package com.google.android.gms.internal.e;

public class be {
    public final String namespace;

    public be(String namespace) {
        this.namespace = namespace;
    }
}
