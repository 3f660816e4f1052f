// Part of the stand-in for the app's backend (see StandInServer), written for tests and local runs.
package com.fenrora.standin;

import java.util.Map;

/** The User/... endpoints. */
final class UserApi {
    static void register(Map<String, StandInServer.Endpoint> endpoints, final Store store) {
        endpoints.put("User/getUserData", call ->
                call.ok(call.user != null ? AccountApi.self(call.user) : User.empty()));
        endpoints.put("User/getVerifyCode", call ->
                call.raw("image/png", Images.code(store.newVerifyCode(call.text("tag")))));
    }
}
