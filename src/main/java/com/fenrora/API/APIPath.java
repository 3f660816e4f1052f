/*
 * Maps each server operation the app calls to a relative path of the form Segment/action, grouped
 * by first segment such as Index, User, Item, OtakuGroup, Game, Anime and Content. Each constant
 * stores its path in text, and toString returns that string unchanged, so the constant can stand
 * wherever a path string is needed. APIRequestPoolManager.execute takes one of these constants and
 * appends its toString result to the server URL plus "API/". It also uses that same string, joined
 * with the callback's toString(), to build the key that groups matching in-flight requests.
 */
package com.fenrora.API;

/**API路径
 *
 */
public enum APIPath {
    //Index
    INDEX_VERSION           ("Index/version"),
    INDEX_RUNTIME           ("Index/runtimeData"),
    INDEX_SPLIT_SCREEN      ("Index/splitScreen"),
    INDEX_TIP_OFFS          ("Index/tipOffs"),
    INDEX_GET_COIN_COVER_TO_ZB_RATE("Index/getCoinCoverZbRate"),
    /**
     * Unlike the other constants, this text ends with "?flag=", so a flag value has to be appended
     * after it before it forms a usable path.
     */
    IMAGE_CONTENT           ("Content/image?flag="),//图片前缀
    //User
    GET_VERIFY_CODE         ("User/getVerifyCode"),
    USER_SIGN_IN            ("User/signInSubmit"),
    USER_CHECK_SIGN_IN      ("User/checkSignIn"),
    USER_LOGOUT             ("User/logout"),
    USER_DATA               ("User/getUserData"),
    USER_IS_FOLLOWED        ("User/getUserIsFollowed"),
    USER_CHECK_REGISTER_AVAILABLE   ("User/checkRegisterAvailable"),//检查用户名是否可用
    USER_SEND_REGISTER_SMS  ("User/sendRegisterSMS"),//发送验证码
    USER_REGISTER_DONE      ("User/registerDone"),//注册完成
    USER_CHECK_IN           ("User/checkIn"),//签到
    USER_ACCOUNT_DETAIL     ("User/accountDetail"),//获取账户详情
    USER_SAVE_USERNAME      ("User/saveUsername"),//修改用户名
    USER_UPLOAD_AVATAR      ("User/uploadAvatar"),//上传头像
    USER_SAVE_SEX           ("User/saveSex"),//设置性别
    USER_SAVE_SELF_INTRODUCE("User/saveSelfIntroduce"),//设置自我介绍
    USER_SAVE_SETTING       ("User/saveSetting"),//保存设置
    USER_GET_BOUGHT_ITEM    ("User/getBoughtItem"),//获取用户购买商品
    USER_GET_EXCHANGE_ITEM_LIST("User/getItemExchangeList"),//获取用户国服代购申请
    USER_CREATE_MESSAGE_SESSION("User/createMessageSession"),//创建消息会话
    USER_HIDE_MESSAGE_SESSION("User/hideMessageSession"),//隐藏消息会话
    USER_GET_MESSAGE_SESSION("User/getMessageSession"),//获取消息会话列表
    USER_GET_MESSAGE_CONTENT("User/getMessageContent"),//获取消息内容
    USER_SEND_MESSAGE_CONTENT("User/sendMessage"),//发送消息内容
    USER_GET_USER           ("User/getUser"),//获取其他人信息
    USER_GET_FOLLOW         ("User/getFollowList"),//获取用户关注列表
    USER_GET_FANS           ("User/getFansList"),//获取用户粉丝列表

    USER_FOLLOW             ("User/follow"),//关注用户

    /**
     * Only the string in parentheses reaches the request, so renaming a constant leaves the URL
     * untouched, while editing the string changes both the URL and the pool key built from it.
     */
    USER_COVER_COIN_TO_ZB   ("User/coverCoinToZb"),//将邑币转为注币
    USER_GET_COIN_LOG       ("User/getCoinQueueList"),//获取邑币记录
    USER_GET_ZB_LOG         ("User/getZbLogList"),//获取注币记录
    USER_GET_TRADE_LOG      ("User/getTradeList"),//获取交易记录
    USER_GET_GIFT_CODE      ("User/getGiftCodeList"),//获取用户礼包列表
    USER_CHANGE_PASSWORD    ("User/changePassword"),//修改密码
    USER_CHECK_QQ_AUTH("User/checkQQAuth"),//检查QQ鉴权
    USER_BIND_ACCOUNT_WITH_QQ_AUTH("User/bindAccountWithQQOpenId"),//绑定新账号QQ授权
    USER_BIND_QQ_AUTH("User/bindQQOpenId"),//绑定QQ授权
    USER_GET_ITEM_REGISTER_BARGAIN_LIST("User/getItemRegisterBargainList"),//获取商品活惠列表
    //Item
    ITEM_INDEX              ("Item/getIndex"),//首页信息
    ITEM_RAND               ("Item/getRandItems"),//随机获取商品
    /**
     * The constant name and the action differ here, LIST against getGroupList; the action text is
     * what the server receives, so it has to match the server's action exactly.
     */
    ITEM_LIST               ("Item/getGroupList"),
    ITEM_LIST_BANNER        ("Item/getGroupListBanner"),//获取商品排行榜轮播图
    ITEM_DETAIL             ("Item/getItem"),
    ITEM_COMMENT_LIST       ("Item/getItemCommentList"),//获取评论列表
    ITEM_COMMENT_BLOCK      ("Item/getItemCommentBlock"),//获取评论排行榜
    ITEM_SUBMIT_TRADE_RECORD("Item/submitTradeRecord"),//提交交易记录
    ITEM_COMMENT            ("Item/getItemComment"),//获取评论详情
    ITEM_COMMENT_CHILD_REPLY_LIST("Item/getChildReply"),//获取评论子评论列表
    ITEM_COMMENT_UPLOAD_IMAGE("Item/commentUploadImage"),//上传评论图片
    ITEM_COMMENT_SUBMIT     ("Item/submitNewComment"),//提交新评论
    ITEM_GET_BY_LAST_COMMENT_TIME   ("Item/getItemsByLastCommentTime"),//获取最后评论商品列表
    ITEM_SEARCH             ("Item/search"),//搜寻款物
    ITEM_SUBMIT_EXCHANGE_REQUEST   ("Item/submitExchangeRequest"),//提交商品国服代购申请
    ITEM_GET_EXCHANGE_DATA("Item/getItemExchangeData"),//获取代购汇率
    ITEM_COMMENT_REWARD     ("Item/userReward"),//评论打赏
    ITEM_COMMENT_REWARD_LIST("Item/getItemCommentRewardLog"),//获取打赏记录
    ITEM_SET_COLLECT        ("Item/setItemToCollect"),//设置收藏
    ITEM_GET_COLLECT        ("Item/getItemCollect"),//获取用户收藏
    ITEM_GET_HOT_COMMENT    ("Item/getItemHotComment"),//获取评论热评
    ITEM_LIKE_COMMENT       ("Item/likeComment"),//赞同评论
    //Expression
    EXPRESSION_GET_GROUP    ("Expression/getExpGroup"),
    //OtakuGroup
    OTAKU_GROUP_GET_DETAIL  ("OtakuGroup/getGroupDetail"),
    OTAKU_GROUP_GET_GROUP   ("OtakuGroup/getUserVisibleGroup"),
    OTAKU_GROUP_GET_MOST_REPLY_IN_TIME("OtakuGroup/getAllGroupMostReplyInTime"),
    OTAKU_GROUP_GET_POST_LIST("OtakuGroup/getPostList"),//获取类型下帖子列表
    OTAKU_GROUP_GET_POST    ("OtakuGroup/getPost"),//获取帖子
    OTAKU_GROUP_GET_TOP_POST("OtakuGroup/getTopList"),//获取置顶帖子
    OTAKU_GROUP_GET_REPLY_LIST("OtakuGroup/getPostReplyList"),//获取回复列表
    OTAKU_GROUP_GET_REPLY   ("OtakuGroup/getReply"),//获取回复
    OTAKU_GROUP_GET_CHILD_REPLY_LIST("OtakuGroup/getChildReplyList"),//获取二级回复列表
    OTAKU_GROUP_GET_REPLY_BLOCK_BY_ID("OtakuGroup/getReplyBlockById"),//根据ID获取回复楼块
    OTAKU_GROUP_UPLOAD_IMAGE("OtakuGroup/postUploadImage"),//上传帖子图片
    OTAKU_GROUP_SUBMIT_NEW_POST("OtakuGroup/submitNewPost"),//提交新贴
    OTAKU_GROUP_SUBMIT_REPLY("OtakuGroup/submitReply"),//提交回复
    OTAKU_GROUP_GET_POST_BY_UID("OtakuGroup/getPostByUid"),//获取用户发帖
    OTAKU_GROUP_GET_REPLY_BY_UID("OtakuGroup/getReplyByUid"),//获取用户回复
    OTAKU_GROUP_SEARCH_POST ("OtakuGroup/searchPost"),//搜索帖子
    OTAKU_GROUP_POST_REWARD ("OtakuGroup/userReward"),//帖子打赏
    OTAKU_GROUP_POST_REWARD_LIST("OtakuGroup/getPostRewardLog"),//获取打赏记录
    /**
     * The action setItemToCollect also appears in ITEM_SET_COLLECT, but the different first
     * segment makes the two resolve to different URLs.
     */
    OTAKU_GROUP_POST_COLLECT("OtakuGroup/setItemToCollect"),//设置收藏
    OTAKU_GROUP_GET_COLLECT("OtakuGroup/getPostCollect"),//获取用户收藏
    OTAKU_GROUP_GET_USER_FOLLOW_GROUP("OtakuGroup/getUserFollowGroup"),//获取用户关注圈子
    OTAKU_GROUP_FOLLOW_GROUP("OtakuGroup/groupFollow"),//关注圈子
    OTAKU_GROUP_LIKE_POST("OtakuGroup/likePost"),//赞到帖子
    OTAKU_GROUP_LIKE_REPLY("OtakuGroup/likeReply"),//赞到回复
    OTAKU_GROUP_LIST_BANNER("OtakuGroup/getGroupListBanner"),//获取圈子轮播图
    //ManagerPanel
    OTAKU_GROUP_MANAGER_TOP_POST("OtakuGroup/topPost"),//置顶帖子
    OTAKU_GROUP_MANAGER_REMOVE_POST("OtakuGroup/removePost"),//删除帖子
    OTAKU_GROUP_MANAGER_OPEN_POST("OtakuGroup/openPost"),//开放回复
    OTAKU_GROUP_MANAGER_CLOSE_POST("OtakuGroup/closePost"),//关闭回复
    OTAKU_GROUP_MANAGER_OPEN_REPLY("OtakuGroup/openReply"),//设置回复可见
    OTAKU_GROUP_MANAGER_INVISIBLE_REPLY("OtakuGroup/invisibleReply"),//设置回复不可见
    OTAKU_GROUP_MANAGER_REMOVE_REPLY("OtakuGroup/removeReply"),//删除回复
    //game
    GAME_GET_MOBILE_GAME_LIST("Game/getMobileGameList"),//获取手游列表
    GAME_GET_CODE           ("Game/getGiftCode"),//获取礼包码
    GAME_GET_DETAIL         ("Game/detail"),//获取游戏详情
    //Anime
    AMIME_GET_PLAY_ANIME_BY_DATE("Anime/getPlayAnimeByDate"),//根据日期获取正在放映列表
    ANIME_GET_INDEX         ("Anime/getAnimeIndex"),
    ANIME_GET_LIST          ("Anime/getAnimeList"),
    ANIME_GET_SEASON_GROUP_LIST("Anime/getSeasonGroupList"),
    ANIME_GET_TAG_GROUP_LIST("Anime/getTagGroupList"),
    ANIME_GET_DETAIL        ("Anime/getDetail"),
    ANIME_GET_EPISODE_LIST  ("Anime/getEpisodeList"),
    ANIME_REQUEST_PLAY       ("Anime/requestPlay"),
    ANIME_SEARCH            ("Anime/searchAnime"),//搜索番剧
    //Content
    CONTENT_USER_HOME_BACKGROUND("Content/userHomeBackground");//获取用户主页背景

    /**
     * Set once per constant by the constructor and read only by toString, so each constant's path
     * stays fixed for the life of the program.
     */
    private String text;

    APIPath(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
