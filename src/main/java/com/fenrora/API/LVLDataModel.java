/*
 * Supplies RequestNormalModel as the type argument of BasicReceiveModel and adds no members.
 */
package com.fenrora.API;

public class LVLDataModel extends BasicReceiveModel<RequestNormalModel>
{
}
