/*
 * Stand-in for the Facebook SDK 3 GraphObject: Facebook's graph service is not rebuilt here; a
 * node or answer of the in-memory graph (FakeGraph) as JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
