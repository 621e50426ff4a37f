/*
 * Stand-in for the Facebook SDK 3 HttpMethod: Facebook's graph service is not rebuilt here; the
 * methods the in-memory graph (FakeGraph) serves.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
