/*
 * Loads the question list page by page into one in-memory Page cache, for the QUESTION_LIST task
 * that runTask dispatches. Only one request is pending at a time, tracked in loadingReq. A page-1
 * request cancels a pending one, and any other page is refused with null. A successful response
 * replaces the cache for page 1 or appends to it otherwise, then copies the page counters that
 * hasMore and getNextPageNum read. Unlike the post lists, questions are kept in the order
 * received.
 */
package com.zalviren.p.fkj.service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.BaseService;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.Page;
import com.zalviren.p.fkj.bean.Question;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.ApiResponse;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class QuestionService extends BaseService {
    /**
     * Key for the requested page number, read with getInt and passed to the API unchanged.
     */
    public static final String KEY_QUESTIONS_PAGE_NUM = "pageNum";

    /**
     * Requested page size; a reported size below it also marks the last page in hasMore.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request in flight, or null. It is set before doTask and cleared at the start of its
     * onFinish.
     */
    private BaseReq loadingReq;

    /**
     * Accumulated questions plus the counters of the last page received; pageNum 0 means nothing
     * has loaded yet.
     */
    private Page<Question> cacheQuestions = new Page();
    private final ApiAdapter api;

    public QuestionService(@NonNull BaseApplication baseApplication) {
        super(baseApplication);
        api = baseApplication.getApiAdapter();


    }

    @Override
    public BaseReq runTask(@NonNull TaskEvent taskType, @NonNull BaseParam otherParam) {
        BaseReq req = null;
        switch (taskType) {

            case QUESTION_LIST:
                req = list(taskType, otherParam);
                break;

        }

        return req;
    }

    /**
     * True before any page has loaded. Otherwise there is no more when the last page reported a
     * size below PAGE_SIZE, or when all totalElements are cached. Example: pageNum 1 with reported
     * pageSize 8 gives false, and pageNum 3, pageSize 20, with 60 of 60 cached also gives false.
     */
    public boolean hasMore() {
        boolean result = true;
        if (cacheQuestions.pageNum > 0) {

            if (cacheQuestions.pageNum > 0 && cacheQuestions.pageSize < PAGE_SIZE) {
                result = false;
            } else if (cacheQuestions.data != null && cacheQuestions.data.size() >= cacheQuestions.totalElements) {
                ASSERTS.isTrue(cacheQuestions.data.size() == cacheQuestions.totalElements);
                ASSERTS.isTrue(cacheQuestions.totalElements <= cacheQuestions.pageNum * PAGE_SIZE);
                result = (cacheQuestions.pageNum == cacheQuestions.totalPages || (cacheQuestions.pageNum == 1 && cacheQuestions.totalPages == 0));
                ASSERTS.isTrue(result);
                result = false;
            }
        }

        return result;
    }

    public boolean hasReqLoading() {
        return loadingReq != null;
    }

    /**
     * Next page to request: 1 while pageNum is 0.
     */
    public int getNextPageNum() {
        return cacheQuestions.pageNum + 1;
    }

    private BaseReq list(TaskEvent taskType, BaseParam otherParam) {
        int pageNum = otherParam.getInt(KEY_QUESTIONS_PAGE_NUM);
        int pageSize = PAGE_SIZE;
        return list(taskType, otherParam, pageNum, pageSize);
    }

    /**
     * Returns the cached list itself, creating it on first use; later pages are appended to the
     * same object.
     */
    public List<Question> getList() {
        ASSERTS.isOnMain();
        if (cacheQuestions.data == null) {
            cacheQuestions.data = new ArrayList();
        }
        return cacheQuestions.data;
    }

    private BaseReq list(@NonNull TaskEvent taskType, @NonNull BaseParam otherParam, int pageNum, int pageSize) {
        ASSERTS.isOnMain();
        // A later page is refused while a request is pending. A page-1 request cancels the pending
        // one, so a refresh always goes ahead.
        if (loadingReq != null) {
            if (pageNum != 1) {
                Log.w("zzh", "QuestionService 已经有请求在队列中");
                return null;
            } else {
                loadingReq.cancel("强制终止，需要加载第一页", null);
                loadingReq = null;


            }

        }

        Call<ApiResponse<Page<Question>>> call = api.question(pageNum, pageSize);
        BaseReq<Page<Question>> req = new BaseReq<Page<Question>>(this, taskType, otherParam) {


            @Override
            protected void onFinish(BaseResp<Page<Question>> pageBaseResp) {

                // A mismatch with the pending field is only logged; the field is cleared so the
                // next load can start.
                BaseReq remove = loadingReq;
                if (remove != this) {
                    Log.w("zzh", "QuestionService reqs.remove error!");
                }
                loadingReq = null;
                ASSERTS.isOnMain();
                Page<Question> data = pageBaseResp.data;
                if (pageBaseResp.success && data != null) {
                    if (cacheQuestions.data == null) {
                        cacheQuestions.data = new ArrayList<>();
                    }
                    // 添加分页数据到缓存
                    List<Question> questionData = data.data;
                    // A page-1 response replaces the whole cache; any later page is appended in
                    // server order.
                    if (data.pageNum == 1) {
                        cacheQuestions.data.clear();
                    }

                    //累加数据。
                    cacheQuestions.data.addAll(questionData);
                    //更新分页数据
                    cacheQuestions.pageNum = data.pageNum;
                    cacheQuestions.totalPages = data.totalPages;
                    cacheQuestions.pageSize = data.pageSize;
                    cacheQuestions.totalElements = data.totalElements;
                    // The cache is updated before super.onFinish runs. A failed response, or one
                    // without a page, leaves it unchanged.
                    super.onFinish(pageBaseResp);
                } else {
                    super.onFinish(pageBaseResp);
                }

            }
        };
        // Recorded before doTask, so the next call to list sees this request as pending.
        loadingReq = req;
        req.doTask(call);
        return req;
    }
}
