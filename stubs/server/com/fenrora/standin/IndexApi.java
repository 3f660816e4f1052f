// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonObject;

import java.util.Map;

/** The Index/... endpoints: Index/version gives the latest release, its update link on this server. */
final class IndexApi {
    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store) {
        endpoints.put("Index/version", call -> {
            JsonObject version = store.version().deepCopy();
            version.addProperty("updateUrl", store.baseUrl() + version.get("updateUrl").getAsString());
            call.ok(version);
        });
    }
}
