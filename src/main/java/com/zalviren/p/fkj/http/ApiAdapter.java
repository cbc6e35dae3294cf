/*
 * Wraps the Retrofit Api so callers pass plain values and get back a Call that sends nothing until
 * the caller executes or enqueues it. Most methods forward straight through. The others fill in
 * fixed arguments such as the topic type, image upload type, me flag or first-page size, reorder
 * or repeat parameters to match Api's signatures, turn numeric user ids into form text, or join
 * attachment names into one comma-separated field.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class ApiAdapter {
    /**
     * Every method delegates to this instance, which is supplied once through the constructor.
     */
    private Api api;

    public ApiAdapter(Api api) {
        this.api = api;
    }


    /**
     * 轮播广告
     */
    public Call<ApiResponse<List<AdBean>>> getBanners() {
        return api.adList();
    }

    /**
     * 获取注册短信
     */

    public Call<ApiResponse<Object>> getRegSms(String phone) {
        // Retrofit turns each map entry into a query parameter, so this sends phone as the only
        // query value.
        Map<String, Object> opts = new HashMap<>();
        opts.put("phone", phone);
        return api.regSms(opts);
    }

    /**
     * 获取重置密码短信
     */
    public Call<ApiResponse<Object>> getFindSms(String phone) {
        Map<String, Object> opts = new HashMap<>();
        opts.put("phone", phone);
        return api.findSms(opts);
    }

    /**
     * 注册
     */
    public Call<ApiResponse<RegResp>> reg(String phone, String smsCode, String pwd, long groupId) {
        // Reorders smsCode and pwd to Api's parameter order, and sends pwd as both password and
        // confirmPassword, so the two fields always match.
        return api.reg(phone, pwd, smsCode, pwd, groupId);
    }

    /**
     * 重置密码
     */
    public Call<ApiResponse<Object>> find(String phone, String smsCode, String pwd) {
        // Reorders the arguments as well: Api takes the password before the SMS code.
        return api.find(phone, pwd, smsCode);
    }

    /**
     * 修改密码
     */
    public Call<ApiResponse<Object>> modPwd(String oldPwd, String newPwd) {
        return api.modPwd(oldPwd, newPwd);
    }

    /**
     * 登录
     */

    public Call<ApiResponse<UserToken>> login(String phone, String password) {
        return api.login(phone, password);
    }

    /**
     * 	要闻列表
     */
    public Call<ApiResponse<Page<Abstract>>> news(int type,int pageNum, int pageSize) {
        // Uses the overload that carries the news type query.
        return api.news(type,pageNum, pageSize);
    }

    /**
     * 	要闻详情
     */
    public Call<ApiResponse<Article>> newsDetail(long id) {
        return api.newsDetail(id);
    }


    /**
     * 帖子列表
     */

    public Call<ApiResponse<Page<Post>>> post(int pageNum, int pageSize) {
        return api.post(pageNum, pageSize);
    }

    /**
     * 发表帖子
     */

    public Call<ApiResponse<Long>> post(String content, String... attachments) {
        // Joins the names with commas; for example, "a" and "b" become "a,b,".
        StringBuilder sb = new StringBuilder();
        for (String a : attachments) {
            sb.append(a).append(",");
        }
        String att = null;
        // Trims the trailing comma, giving "a,b". With no attachments the length is 0, and a
        // single empty name gives just ","; neither passes this test, so att stays null, and
        // Retrofit leaves a null @Field out of the form.
        if (sb.length() > 1) {
            sb.delete(sb.length() - 1, sb.length());
            att = sb.toString();
        }
        return api.post(content, att);
    }

    /**
     * 首页消息
     */
    public Call<ApiResponse<Page<Abstract>>> home() {
        // Requests page 1 with 20 items and no type filter.
        return api.news(1, 20);
    }

    /**
     * 获取上传Token
     */
    public Call<ApiResponse<Attachment>> uploadToken(String fileName) {
        // Every token requested through here uses the image upload type.
        return api.uploadToken(fileName, Api.UPLOAD_IMG_TYPE);
    }

    /**
     * 发表帖子
     */
    public Call<ApiResponse<Long>> publishPost(String content, String attachment) {
        // Null becomes an empty string, so the attachment field is always sent, unlike the
        // variadic post, which passes null and so leaves the field out.
        if (attachment == null) {
            attachment = "";
        }
        return api.post(content, attachment);
    }

    /**
     * 点赞
     */
    public Call<ApiResponse<Object>> likePost(long postId) {
        return api.like(postId);
    }

    /**
     * Lists the users who liked the given post.
     */
    public Call<ApiResponse<List<UserInfo>>> lovers(long postId) {
        return api.lovers(postId);
    }

    /**
     * 上传用户信息
     */
    public Call<ApiResponse<Object>> userInfo(String avatar, String name, int gender) {
        return api.userInfo(avatar, name, gender);
    }


    /**
     * 评论
     */
    public Call<ApiResponse<Object>> comment(long postId, long atUserId, String content) {
        // A positive atUserId is sent as decimal text, so 42 becomes "42"; zero or a negative id
        // sends an empty atUserId. Both Api methods post to the same endpoint with the same
        // fields.
        return atUserId > 0 ? api.commentAtUserId(postId, atUserId + "", content) : api.comment(postId, "", content);
    }

    /**
     * 评论列表
     */
    public Call<ApiResponse<List<Comment>>> comments(long postId) {
        return api.comments(postId);
    }

    /**
     * 需求列表
     */
    public Call<ApiResponse<Page<Demand>>> demand(int pageNum, int pageSize) {
        return api.demand(pageNum, pageSize);
    }

    /**
     * 	发布需求
     */
    public Call<ApiResponse<Object>> demand(String content) {
        return api.demand(content);
    }

    /**
     * 今日话题列表
     */


    public Call<ApiResponse<Page<Talk>>> discussTopic4Today(int pageNum, int pageSize) {
        // Fixes the topic type to today; the next method differs only in sending the old type.
        return api.discussTopic(pageNum, pageSize, Api.TOPIC_TYPE_TODAY);
    }
    /**
     * 往期话题列表
     */


    public Call<ApiResponse<Page<Talk>>> discussTopic4Old(int pageNum, int pageSize) {
        return api.discussTopic(pageNum, pageSize, Api.TOPIC_TYPE_OLD);
    }
    /** 话题讨论列表 */
    public Call<ApiResponse<Page<TalkComment>>> discussTopic(long topicId,int pageNum, int pageSize) {
        return api.discussTopic(topicId, pageNum, pageSize);
    }
    /** 发表话题讨论 */
    public Call<ApiResponse<Long>> discussTopic(long topicId,String content) {
        return api.discussTopic(topicId,content);
    }
    /** 回复 */
    public Call<ApiResponse<Long>> discussComment(long discussId,String content,long atId) {
       // Same rule as comment: a positive id becomes decimal text, and otherwise an empty atUserId
       // is sent.
       return atId > 0 ? api.discussComment(discussId, content, atId + "") : api.discussComment(discussId, content, "");
    }
    /** 删除讨论回复 */
    public Call<ApiResponse<Object>> delDiscussComment(long discussId,long commentId) {
        return api.delDiscussComment(discussId,commentId);
    }
    /** 我的 */
    public Call<ApiResponse<Page<Post>>> post4Me(int pageNum, int pageSize) {
        // Passes 1 for the me query, which the bare post list call leaves out.
        return api.post(pageNum, pageSize, 1);
    }
    /** 删帖 */
    public Call<ApiResponse<Object>> deletePost(long postId){
        return api.deletePost(postId);
    }
    /** 圈子列表 */
    public Call<ApiResponse<GroupList>> group(int pageNum, int pageSize) {
        return api.group(pageNum,pageSize);
    }
    /**  圈子详情 */
    public Call<ApiResponse<GroupInfo>> groupInfo(long id) {
        return api.groupInfo(id);
    }
    /** 按地区获取圈子列表 */
    public Call<ApiResponse<GroupList>> groupByDistrictId(long districtId,int pageNum, int pageSize) {
        return api.group(districtId,pageNum,pageSize);
    }
    /**  地区列表 */
    public Call<ApiResponse<List<District>>> district() {
        return api.district();
    }

    /** 删除需求 */
    public Call<ApiResponse<Object>> delDemand(long id) {
        // Always sends this fixed content text with the delete request.
        return api.deleteDemand(id,"111");
    }
    /** 删除评论 */
    public Call<ApiResponse<Object>> deleteComment(long postId,long commentId) {
        return api.deleteComment(postId,commentId);
    }

    /**
     * 问答
     */
    public Call<ApiResponse<Page<Question>>> question(int pageNum, int pageSize) {
        return api.question(pageNum,pageSize);
    }
}
