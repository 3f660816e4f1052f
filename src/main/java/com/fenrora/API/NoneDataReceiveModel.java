/*
 * Uses Object as the BasicReceiveModel type argument, so no payload type is fixed.
 */
package com.fenrora.API;

public class NoneDataReceiveModel extends BasicReceiveModel<Object>
{

}
