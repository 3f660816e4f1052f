/*
 * Supplies UserModel directly as the BasicReceiveModel type argument, with no wrapper class.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserModel;

public class UserDataModel extends BasicReceiveModel<UserModel>
{

}
