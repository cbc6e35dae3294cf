/*
 * Hosts a two-page talk screen: a swipeable pager of list fragments kept in step with a two-button
 * tab bar, plus a shared input board for posting comments. Tab taps move the pager, and each page
 * change, from a tap or a swipe, comes back through onPageSelected to mark the matching tab. The
 * board's send button builds a SEND_TALK_COMMENT request through TalkCommentService and shows a
 * loading overlay. The answer arrives in handleServiceEvent, which hides the overlay and then
 * either closes the board or shows the error.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.fragment.TalkListFragment;
import com.zalviren.p.fkj.service.TalkCommentService;
import com.zalviren.p.fkj.view.InputBoardView;
import com.zalviren.p.fkj.view.LoadingView;
import com.zalviren.p.fkj.view.NoScrollViewPager;
import com.zalviren.p.fkj.view.TabBarView;
import com.zalviren.p.fkj.view.TitleView;

public class TalkActivity extends BaseActivity {

    // 添加新的 tab, 记得改共用 IDX 定义
    public static final String[] titles = new String[]{"今日讨论", "往期讨论"};
    /**
     * Sized from titles, so with two titles it holds two fragments. The instance initializer fills
     * it before onCreate runs, and the pager adapter hands out these same objects by index.
     */
    private Fragment[] tabFragments = new Fragment[titles.length];
    public static final int IDX_TODAY = 0;
    public static final int IDX_OLD = 1;

    private TitleView titleView;
    private TabBarView tabBarView;

    private NoScrollViewPager viewPager;

    private LoadingView loadingView;
    private TalkCommentService commentService;
    private InputBoardView inputBoardView;

    {
        // Runs at construction and maps each index to one list fragment type: 0 gets TYPE_TODAY
        // and 1 gets TYPE_OLD. An index with no case keeps a null slot.
        for (int i = 0; i < tabFragments.length; i++) {
            switch (i) {
                case IDX_TODAY:
                    tabFragments[i] = TalkListFragment.getInstance(TalkListFragment.TYPE_TODAY);
                    break;
                case IDX_OLD:
                    tabFragments[i] = TalkListFragment.getInstance(TalkListFragment.TYPE_OLD);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);
        commentService = bindService(TalkCommentService.class);

        loadingView = findViewById(R.id.talk_loading);

        titleView = findViewById(R.id.talk_title_view);

        tabBarView = findViewById(R.id.talk_tab_bar);
        // The listener reads viewPager, which is only assigned further down; this works because
        // taps arrive after onCreate returns. Tab 0 opens page IDX_TODAY and any other index opens
        // IDX_OLD.
        tabBarView.setListener(new TabBarView.TabListener() {
            @Override
            public void onTab(int tabIdx) {
                // setCurrentItem 可以执行 OnPageChangeListener
                // tabIdx -> pagerIdx
                if (tabIdx == 0) {
                    viewPager.setCurrentItem(IDX_TODAY, true/* 有动画 */);
                } else {
                    viewPager.setCurrentItem(IDX_OLD, true/* 有动画 */);
                }
            }
        });

        viewPager = findViewById(R.id.talk_view_pager);
        viewPager.setNoScroll(false);    // 可以左右滑动
        SectionsPagerAdapter sectionsPagerAdapter
                = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(sectionsPagerAdapter);
        // With a limit equal to the page count (2), both list fragments stay alive while the other
        // one is shown.
        viewPager.setOffscreenPageLimit(tabFragments.length);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and tab taps both end here, so the tab bar follows the page that is
                // actually shown.
                setSelectedPager(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        inputBoardView = findViewById(R.id.talk_input_board);
        inputBoardView.setOnClickSendListener(new InputBoardView.OnClickSendListener() {
            @Override
            public void onClickSend(InputBoardView inputView) {
                // The content is trimmed first, so text of only spaces counts as empty and nothing
                // is sent.
                String content = inputView.getComment().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(TalkActivity.this, "不能发空数据", Toast.LENGTH_SHORT).show();
                    return;
                }

                long tagId = inputView.getTagId();
                int type = inputView.getType();
                long talkId = inputView.getTalkId();
                long commentId = inputView.getCommentId();
                long atUserId = inputView.getAtUserId();
                String atUserName = inputView.getAtUserName();

                // The board's tag is sent as "tag" so the response handler can tell its own
                // request from others.
                BaseParam param = BaseParam.to(TaskEvent.SEND_TALK_COMMENT,
                        "tag", tagId, "talkId", talkId, "content", content);

                // Each board type adds its own keys. For a type outside these three cases, no
                // "type" key is added.
                switch (type) {
                    case InputBoardView.TYPE_TALK: param.putMap("type", 1); break;       // 对动态发评论
                    case InputBoardView.TYPE_COMMENT: param.putMap("commentId", commentId, "type", 2);break; // 对评论回复
                    case InputBoardView.TYPE_SUB_COMMENT: param.putMap("commentId", commentId, "atUserId", atUserId,
                            "atUserName", atUserName, "type", 3);break; // 回复
                }

                BaseReq req = commentService.runTask(param);
                // The overlay is shown only when runTask returns a request. On null nothing
                // appears and the board stays open.
                if (req != null) {
                    showLoading("请稍等……");
                }
            }
        });
    }

    /**
     * 获取 TaskEvent 事件
     */
    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // The base class sees every event first; this screen acts only on SEND_TALK_COMMENT and
        // ignores the rest.
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case SEND_TALK_COMMENT:
                handleSendTalkComment(req, taskResp);
                break;
            default:
        }
    }

    private void handleSendTalkComment(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        long tag = req.getLong("tag", -1);
        // A missing tag reads as -1 and is dropped. So is a tag that no longer equals the board's
        // current one, for example after the board was reopened for another target; in that case
        // the overlay is left as it is.
        if (tag < 0 || tag != inputBoardView.getTagId()) return;   // 不是同一个请求
        hideLoading();
        if (taskResp.success) {
            // On success the board is hidden. On failure it is not hidden, and an error dialog is
            // shown.
            inputBoardView.hide(true);
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    public void showLoading(String msg) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setMsg(msg);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void setSelectedPager(int pagerIdx) {
        // Page 0 selects the left tab; any other page selects the right one.
        if (pagerIdx == IDX_TODAY) {
            tabBarView.setLeftSelected();
        } else {
            tabBarView.setRightSelected();
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for the position instead of creating one, so each page
            // keeps the single instance made at construction.
            return tabFragments[position];
        }

        @Override
        public int getCount() {
            return tabFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * ! 供外面调用
     */
    public void showInputBoard4Talk(long tagId, long talkId) {
        // Opens the board for a comment on the talk. The tagId given here is what
        // handleSendTalkComment later compares against.
        inputBoardView.show4Talk(tagId, talkId);
    }

    /**
     * ! 供外面调用
     */
    public void showInputBoard4Comment(long tagId, long talkId, long commentId, String atUserName) {
        inputBoardView.show4Comment(tagId, talkId, commentId, atUserName);
    }

    /**
     * ! 供外面调用
     */
    public void showInputBoard4SubComment(long tagId,
                                          long talkId,
                                          long subCommentId,
                                          long atUserId,
                                          String atUserName) {

        inputBoardView.show4SubComment(tagId, talkId, subCommentId, atUserId, atUserName);
    }
}
