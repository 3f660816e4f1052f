/*
 * Response envelope whose payload holds one code string, null until assigned.
 */
package com.fenrora.API;

/**获取游戏礼包码
 *
 */
public class GameCodeModel extends BasicReceiveModel<GameCodeModel.GameCode> {
    public class GameCode{
        public String code;
    }
}
