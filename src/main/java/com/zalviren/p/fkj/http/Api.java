/*
 * Retrofit service interface that maps each server call to an HTTP request, together with the int
 * and string codes the app compares results against. GET calls carry @Query, @QueryMap or @Path
 * values. POST calls marked @FormUrlEncoded send @Field values as a form body, and the other POST
 * calls send only path values. Each call returns a Call of ApiResponse typed with its payload: a
 * Page of beans, a List, a Long, or Object where no payload is typed. Result codes reuse 10001 to
 * 10005 in every group, so a code means something only alongside the call that returned it.
 */
package com.zalviren.p.fkj.http;

import com.zalviren.p.fkj.bean.Abstract;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.bean.Article;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.bean.Demand;
import com.zalviren.p.fkj.bean.District;
import com.zalviren.p.fkj.bean.GroupInfo;
import com.zalviren.p.fkj.bean.GroupList;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.bean.Question;
import com.zalviren.p.fkj.bean.RegResp;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.bean.UserToken;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 接口相关对象
 */

public interface Api {
    /**
     * 普通正确返回码
     */
    int NORMAL_CODE_SUCCESS = 10001;
    /**
     * 发送短信返回码，手机号已存在
     */
    int SMS_CODE_HAS_PHONE = 10002;

    /**
     * 注册成功返回参数
     */
    int REG_CODE_SUCCESS = 10001;
    /**
     * 注册失败返回手机号已存在
     */
    int REG_CODE_HAS_PHONE = 10002;
    /**
     * 注册失败
     */
    int REG_CODE_FAIL = 10003;
    /**
     * 注册失败，短信验证码错误
     */
    int REG_CODE_SMS_FAIL = 10004;
    /**
     * 两次密码输入不一致
     */
    int REG_CODE_PWD_FAIL = 10005;
    /**
     * 发送短信成功
     */
    int SMS_CODE_SUCCESS = 10001;
    /**
     * Same text as the key ApiAdapter puts in the query map for the SMS calls, where it is written
     * as a literal instead of this constant.
     */
    String KEY_SMS_PHONE = "phone";
    /**
     * Lies outside the 10001 to 10009 range used by the news types below.
     */
    int NEWS_TYPE_NONE = -1;
    /**
     * 话题类型
     */
    int TOPIC_TYPE_TODAY = 10001;
    /**
     * ApiAdapter sends these as the type query of the topic list call. They are distinct from
     * TalkListFragment's own 1 and 2.
     */
    int TOPIC_TYPE_OLD = 10002;
    /**
     * 登录成功
     */

    int LOGIN_CODE_SUCCESS = 10001;
    /**
     *  登录失败
     */
    int LOGIN_CODE_FAIL = 10002;

    /**
     * 用户已被锁定
     */
    int LOGIN_CODE_LOCK = 10003;

    /**
     * 用户不存在
     */
    int LOGIN_CODE_NO_USER = 10004;

    /**
     * 成功点赞
     */
    int POST_LIKE_LIKE_OK = 10001;
    /**
     * 重复点赞取消赞操作
     */
    int POST_LIKE_CANCEL_LIKE = 10002;
    /**
     * 点赞失败
     */
    int POST_LIKE_FAILURE = 10003;
    /**
     * ApiAdapter.uploadToken always sends this as the type query, so every token requested there
     * is for an image.
     */
    String UPLOAD_IMG_TYPE = "IMAGE";
    /**
     * These are the news type values; ApiAdapter.news passes its type argument straight through as
     * the type query. They share numbers with the result codes above but have a separate meaning.
     */
    int NEWS_TYPE_NOTICE = 10001;
    int NEWS_TYPE_NEWS = 10002;
    int NEWS_TYPE_LAW = 10003;
    int NEWS_TYPE_HISTORY = 10004;
    int NEWS_TYPE_WARNING = 10005;
    int NEWS_TYPE_KNOWLEDGE = 10006;
    int NEWS_TYPE_TODO = 10007;
    int NEWS_TYPE_JOB = 10008;
    int NEWS_TYPE_OTHER = 10009;

    /**
     * 发送注册短信
     */
    @GET("/register/sms")
    Call<ApiResponse<Object>> regSms(@QueryMap Map<String, Object> option);

    /**
     * 重置密码短信
     */
    @GET("/user/resetpwd/sms")
    Call<ApiResponse<Object>> findSms(@QueryMap Map<String, Object> option);

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("/register")
    Call<ApiResponse<RegResp>> reg(@Field("phone") String phone, @Field("password") String pwd, @Field("smsCode") String smsCode, @Field("confirmPassword") String confirmPassword, @Field("groupId") long groupId);

    /**
     * 重置密码
     */
    @FormUrlEncoded
    @POST("/user/resetpwd/")
    Call<ApiResponse<Object>> find(@Field("phone") String phone, @Field("password") String pwd, @Field("smsCode") String smsCode);

    /**
     * 修改密码
     */
    @FormUrlEncoded
    @POST("/user/password")
    Call<ApiResponse<Object>> modPwd(@Field("password") String oldPwd, @Field("newPassword") String newPwd);

    /**
     * 用户登录
     */
    @FormUrlEncoded
    @POST("/login")
    Call<ApiResponse<UserToken>> login(@Field("loginName") String phone, @Field("password") String pwd);

    /**
     * 点赞
     */
    @POST("/post/{postId}/like")
    Call<ApiResponse<Object>> like(@Path("postId") long postId);

    /**
     * 点赞用户列表
     */
    @GET("/post/{postId}/like")
    Call<ApiResponse<List<UserInfo>>> lovers(@Path("postId") long postId);

    /**
     * 要闻列表
     */
    @GET("/news")
    Call<ApiResponse<Page<Abstract>>> news(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * This overload adds a type query; the two-argument news overload above omits type, and
     * ApiAdapter.home uses that one.
     */
    @GET("/news")
    Call<ApiResponse<Page<Abstract>>> news(@Query("type") int type, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * 要闻详情
     */
    @GET("/news/{newId}")
    Call<ApiResponse<Article>> newsDetail(@Path("newId") long id);

    /**
     * 帖子列表
     */
    @GET("/post")
    Call<ApiResponse<Page<Post>>> post(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * 个人帖子列表
     */
    @GET("/post")
    Call<ApiResponse<Page<Post>>> post(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize, @Query("me") int me); //me = 1
    /**
     * 发表帖子
     */
    @FormUrlEncoded
    @POST("/post")
    Call<ApiResponse<Long>> post(@Field("content") String content, @Field("attachment") String attachmentJson);

    /**
     * 获取上传token
     */
    @GET("/upload/token")
    Call<ApiResponse<Attachment>> uploadToken(@Query("fileName") String fileName, @Query("type") String type);

    /**
     * 完善个人信息
     */
    @FormUrlEncoded
    @POST("/user/info")
    Call<ApiResponse<Object>> userInfo(@Field("avatar") String avatar, @Field("nickname") String nickname, @Field("gender") int gender);

    /**
     * 发表评论
     */
    @FormUrlEncoded
    @POST("/post/{postId}/comment")
    Call<ApiResponse<Object>> comment(@Path("postId") long postId, @Field("atUserId") String atUserId, @Field("content") String content);

    /**
     * 发表评论
     */
    @FormUrlEncoded
    @POST("/post/{postId}/comment")
    Call<ApiResponse<Object>> commentAtUserId(@Path("postId") long postId, @Field("atUserId") String atUserId, @Field("content") String content);

    /**
     * 评论列表
     */
    @GET("/post/{postId}/comment")
    Call<ApiResponse<List<Comment>>> comments(@Path("postId") long postId);

    /**
     * 发布需求
     */
    @FormUrlEncoded
    @POST("/demand")
    Call<ApiResponse<Object>> demand(@Field("content") String content);
    /**
     * 需求列表
     */
    @GET("/demand")
    Call<ApiResponse<Page<Demand>>> demand(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);
    /**
     * 话题列表
     */
    @GET("/discuss_topic")
    Call<ApiResponse<Page<Talk>>> discussTopic(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize, @Query("type") int type);

    /**
     * 话题讨论列表
     */
    @GET("/discuss_topic/{topicId}/discuss")
    Call<ApiResponse<Page<TalkComment>>> discussTopic(@Path("topicId") long topicId, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);
    /**
     * 发表话题讨论
     */
    @FormUrlEncoded
    @POST("/discuss_topic/{topicId}/discuss")
    Call<ApiResponse<Long>> discussTopic(@Path("topicId") long topicId, @Field("content") String content);

    /**
     * 回复
     */
    @FormUrlEncoded
    @POST("/discuss/{discussId}/comment")
    Call<ApiResponse<Long>> discussComment(@Path("discussId") long discussId, @Field("content") String content, @Field("atUserId") String atUserId);
    /**
     * 删除讨论回复
     */
    @POST("/discuss/{id}/comment/{commentId}/delete")
    Call<ApiResponse<Object>> delDiscussComment(@Path("id") long discussId, @Path("commentId") long commentId);
    /** 删除帖子 */
    @POST("/post/{postId}/delete")
    Call<ApiResponse<Object>> deletePost(@Path("postId") long postId);
    /** 删除评论 */
    @POST("/post/{postId}/comment/{commentId}/delete")
    Call<ApiResponse<Object>> deleteComment(@Path("postId") long postId,@Path("commentId")long commentId);

    @FormUrlEncoded
    @POST("/demand/{id}/delete")
    Call<ApiResponse<Object>> deleteDemand(@Path("id") long id, @Field("content") String content);

    /**
     * 圈子列表
     */
    @GET("/group")
    Call<ApiResponse<GroupList>> group(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * 圈子详情
     */
    @GET("/group/{groupId}")
    Call<ApiResponse<GroupInfo>> groupInfo(@Path("groupId") long id);

    /**
     * 按地区获取圈子列表
     */
    @GET("/group")
    Call<ApiResponse<GroupList>> group(@Query("districtId") long districtId, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * 地区列表
     */
    @GET("/distric")
    Call<ApiResponse<List<District>>> district();

    /**
     * 轮播广告
     */
    @GET("/banner")
    Call<ApiResponse<List<AdBean>>> adList();

    /**
     * 问答
     */
    @GET("/question")
     Call<ApiResponse<Page<Question>>> question(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);
}
