// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import java.util.Map;

/** The Index/... endpoints. */
final class IndexApi {
    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store) {
        endpoints.put("Index/version", call -> call.ok(store.version()));
    }
}
