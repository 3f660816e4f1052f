// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Expression/getExpGroup (the expression groups the editors offer) and the expression pictures the
 * app asks for at /API/Content/exp?id=<expression id>, from the "expressions" key of seed.json:
 * {groups: [{id, rank, name, exp: [{id, rank, name, image}]}]}, image naming a seeded image id.
 */
public final class ExpressionApi {
    private final Store store;
    private final JsonArray groups;

    private ExpressionApi(Store store) {
        this.store = store;
        JsonElement seed = store.seed("expressions");
        groups = seed == null ? new JsonArray() : seed.getAsJsonObject().getAsJsonArray("groups");
    }

    static ExpressionApi register(Map<String, StandInServer.Endpoint> endpoints, Store store) {
        ExpressionApi api = new ExpressionApi(store);
        endpoints.put("Expression/getExpGroup", api::groups);
        return api;
    }

    /** Groups by rank, each with its expressions by rank and their count. */
    private void groups(ApiCall call) {
        JsonArray collection = new JsonArray();
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject().deepCopy();
            JsonArray exp = new JsonArray();
            for (JsonElement one : group.getAsJsonArray("exp")) {
                JsonObject expression = one.getAsJsonObject().deepCopy();
                expression.add("gid", group.get("id"));
                exp.add(expression);
            }
            group.add("exp", exp);
            group.addProperty("num", exp.size());
            collection.add(group);
        }
        JsonObject data = new JsonObject();
        data.add("collection", collection);
        ItemApi.ok(call, data);
    }

    /** The picture of the expression the query's id names, or null. */
    Store.Image image(String query) {
        String id = null;
        if (query != null) {
            for (String pair : query.split("&")) if (pair.startsWith("id=")) id = pair.substring(3);
        }
        for (JsonElement group : groups) {
            for (JsonElement one : group.getAsJsonObject().getAsJsonArray("exp")) {
                JsonObject expression = one.getAsJsonObject();
                if (expression.get("id").getAsString().equals(id)) return store.image(expression.get("image").getAsString());
            }
        }
        return null;
    }
}
