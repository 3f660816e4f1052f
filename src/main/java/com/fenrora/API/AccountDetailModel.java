/*
 * Response envelope whose AccountDetail payload bundles a user's activity counts with that user's
 * detail and setting models.
 */
package com.fenrora.API;

import com.fenrora.DataModel.UserDetailModel;
import com.fenrora.DataModel.UserSettingModel;

/**
 * 获取用户账户详情，包含用户相关设置
 */

public class AccountDetailModel extends BasicReceiveModel<AccountDetailModel.AccountDetail> {
    public class AccountDetail{
        public int userTradeCount;//交易次数
        public int exchangeReceiveCount;//待收货国服代购数量
        public int otakuGroupPostCount;//发帖数
        public int itemCommentCount;//评论次数
        public int userBoughtCount;//已购商品
        public int giftCodeCount;//礼包数量
        /**
         * The counts default to 0 and these two models to null until assigned, so check the models
         * before use.
         */
        public UserDetailModel userDetail;//用户信息
        public UserSettingModel userSetting;//用户设置
    }
}
