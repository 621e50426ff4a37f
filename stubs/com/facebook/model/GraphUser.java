/*
 * Stand-in for the Facebook SDK 3 GraphUser: Facebook's graph service is not rebuilt here; a user
 * of the in-memory graph (FakeGraph).
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
