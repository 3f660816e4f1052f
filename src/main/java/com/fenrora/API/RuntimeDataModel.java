/*
 * Uses the same-named DataModel class, written in full, as the BasicReceiveModel type argument.
 */
package com.fenrora.API;

public class RuntimeDataModel extends BasicReceiveModel<com.fenrora.DataModel.RuntimeDataModel> {
}
