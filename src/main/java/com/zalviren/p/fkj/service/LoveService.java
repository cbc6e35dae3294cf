/*
 * Keeps track of which posts the current user has liked and who liked each post, stores both in a
 * local database through PostDbMgr, and syncs them with the server. The LOVE_POST request calls
 * likePost, and the code that comes back (liked or cancelled) decides whether the post and the
 * user's own entry are added to the local tables or removed from them. getLovers answers from the
 * local table and, at most once every ten minutes per post, starts a fetch whose result replaces
 * the stored list and resets the user's own like flag. The per-post refresh times are dropped when
 * the database session changes or when reset is called.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.db.LovePost;
import com.zalviren.p.fkj.db.PostLove;
import com.zalviren.p.fkj.dbMgr.IDbMgr;
import com.zalviren.p.fkj.dbMgr.PostDbMgr;
import com.zalviren.p.fkj.dbMgr.ZzhDBInterface;
import com.zalviren.p.fkj.http.Api;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class LoveService extends BaseService implements IDbMgr.OnSessionChangedListener {

    public static final String KEY_POST_ID = "postId";
    public static final String KEY_LOVE = "love";
    private final ApiAdapter api;
    private final PostDbMgr postDbMgr;
    /**
     * Maps a postId to the time in milliseconds at which its last lovers fetch was started.
     */
    private LongSparseArray<Long> updateTimes = new LongSparseArray<>();


    public LoveService(@NonNull BaseApplication app) {
        super(app);
        api = app.getApiAdapter();
        postDbMgr = ZzhDBInterface.newPostDbMgr();
        // Listens for session changes so that refresh times recorded for a previous database don't
        // hold back fetches for the new one.
        postDbMgr.addOnSessionChangedListener(this);
    }

    /**
     * Only the refresh times are forgotten; a lovers request already in flight still runs and
     * writes its result.
     */
    public void reset() {
        updateTimes.clear();
        //no request clear.
    }

    @Override
    public void onSessionChanged() {
        updateTimes.clear();
    }


    @Override
    public BaseReq runTask(@NonNull TaskEvent event, BaseParam param) {
        switch (event) {
            case LOVE_POST:
                return love(event, param);
        }
        return null;
    }


    /**
     * Answered only from the local table: true exactly when a LovePost row exists for the post.
     */
    public boolean getLove(long postId) {
        final LovePost lovePost = postDbMgr.lovePost(postId);
        return lovePost != null;
    }


    private void updateLovers(long postId) {
        final Long updateTime = updateTimes.get(postId);
        final long now = System.currentTimeMillis();
        // refresh at most once every ten minutes per post
        if (updateTime == null || now - updateTime >= 600000L) {
            // The time is recorded when the fetch starts, not when it succeeds, so any call inside
            // the window returns early whatever the earlier outcome was; for example, a fetch at
            // t=0 blocks a call at t=300000, and a call at t=600000 fetches again.
            updateTimes.put(postId, now);
        } else {
            return;
        }

        final TaskEvent type = TaskEvent.UPDATE_LOVERS;
        final BaseParam param = BaseParam.to(type, KEY_POST_ID, postId);
        getLoversFromPostId(type, param, postId);
    }

    private BaseReq getLoversFromPostId(TaskEvent type, BaseParam param, final long postId) {
        final Call<ApiResponse<List<UserInfo>>> call = api.lovers(postId);
        final BaseReq<List<UserInfo>> req = new BaseReq<List<UserInfo>>(this, type, param) {

            @Override
            protected void onFinish(@NonNull BaseResp<List<UserInfo>> resp) {
                final List<UserInfo> data = resp.data;
                // Only a successful, non-null list replaces the local data; on failure the stored
                // list stays as it was.
                if (resp.success && data != null) {
                    saveLovers(postId, data);
                }
                super.onFinish(resp);
            }
        };
        req.doTask(call);

        return req;
    }

    private void saveLovers(long postId, @NonNull List<UserInfo> data) {
        // The server's list replaces the stored one, so a liker who took the like back goes too.
        for (PostLove old : postDbMgr.postLovers(postId)) {
            postDbMgr.removePostLover(postId, old.getUserId());
        }
        postDbMgr.saveLovers(UserInfo.to(postId, data));

        // The user's own like flag is set from whether their id is in the server list, which keeps
        // getLove consistent with the lovers shown.
        final long myId = getService(UserService.class).getSelfId(-1);
        boolean love = false;
        for (UserInfo ui : data) {
            if (ui != null && ui.userId == myId) {
                love = true;
                break;
            }
        }

        if (love) {
            saveLike(postId);
        } else {
            removeLike(postId);
        }
    }

    /**
     * @param postId
     * @return 点赞列表
     */
    public List<UserInfo> getLovers(long postId) {
        // This returns at once with the stored list; data from a fetch it starts only appears on a
        // later call.
        updateLovers(postId);         //尝试触发更新

        //返回点赞列表
        List<PostLove> list = postDbMgr.postLovers(postId);
        // An empty table gives null rather than an empty list.
        if (list == null || list.size() == 0) {
            return null;
        }
        List<UserInfo> userInfos = new ArrayList<>();
        for (PostLove pl : list) {
            userInfos.add(UserInfo.to(pl));
        }

        return userInfos;
    }

    private BaseReq love(TaskEvent event, BaseParam param) {
        final long postId = param.getLong(KEY_POST_ID);
        final Boolean love = param.getBoolean(KEY_LOVE);

        // A negative postId or a missing love flag starts nothing. The flag's value is not sent,
        // so only the two result codes below decide the local outcome.
        if (postId < 0 || love == null) return null;


        final Call<ApiResponse<Object>> call = api.likePost(postId);
        final BaseReq<Object> req = new BaseReq<Object>(this, event, param) {
            @Override
            public boolean isSuccessCode(int code) {
                // Both the liked and the cancelled codes count as success; any other code is
                // judged by the base rule.
                switch (code) {
                    case Api.POST_LIKE_LIKE_OK:
                    case Api.POST_LIKE_CANCEL_LIKE:
                        return true;
                }
                return super.isSuccessCode(code);
            }

            @Override
            protected void onFinish(@NonNull BaseResp<Object> resp) {
                // Any other code leaves both local tables unchanged.
                switch (resp.errorCode) {
                    case Api.POST_LIKE_LIKE_OK:
                        saveLike(postId);
                        saveToPostLovers(postId);
                        break;
                    case Api.POST_LIKE_CANCEL_LIKE:
                        removeLike(postId);
                        removeLoverFromPostLovers(postId);
                        break;
                }
                super.onFinish(resp);
            }
        };
        req.doTask(call);
        return req;
    }

    private void saveLike(long postId) {
        postDbMgr.putLovePost(postId);
    }

    private void saveToPostLovers(long postId) {
        final UserService userService = getService(UserService.class);
        final long myId = userService.getSelfId(-1);
        final String myName = userService.getSelfName(null);
        // The user's own entry is added only when both their id and name are known; otherwise only
        // the like flag is saved.
        if (myId >= 0 && myName != null) {
            postDbMgr.putPostLover(postId, myId, myName);
        }
    }

    private void removeLike(long postId) {
        postDbMgr.removeLovePost(postId);
    }

    private void removeLoverFromPostLovers(long postId) {
        final long myId = getService(UserService.class).getSelfId(-1);
        postDbMgr.removePostLover(postId, myId);
    }

    public void updateMyAvatar(long myId, String myAvatar) {
    }

    public void updateMyName(long myId, String myName) {
        // Updates the user's name in the stored lovers entries, so lists show the new name without
        // a refetch.
        postDbMgr.updateMyName4Loves(myId, myName);
    }

}
