/*
 * Drives the home and square screens end to end under Robolectric against the stub that StubHelper
 * starts when the class loads. Each test logs in the first seed user and builds MainActivity. It
 * then taps a tile or row, takes the intent the tap started, and builds that screen from it. Lists
 * are awaited with StubHelper.waitFor because services answer asynchronously, and rows are read by
 * binding them into fresh holders. Texts a test publishes carry a shared counter, so each test can
 * pick out its own row by exact text.
 */
package com.zalviren.p.fkj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.bean.NewsType;
import com.zalviren.p.fkj.bean.Talk;
import com.zalviren.p.fkj.bean.TalkComment;
import com.zalviren.p.fkj.bean.TalkSubComment;
import com.zalviren.p.fkj.fragment.TalkListFragment;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.service.TalkCommentService;
import com.zalviren.p.fkj.ui.AdActivity;
import com.zalviren.p.fkj.ui.DemandActivity;
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.ui.NewDemandActivity;
import com.zalviren.p.fkj.ui.NewsDetailActivity;
import com.zalviren.p.fkj.ui.NewsListActivity;
import com.zalviren.p.fkj.ui.QuestionActivity;
import com.zalviren.p.fkj.ui.QuestionListActivity;
import com.zalviren.p.fkj.ui.TalkActivity;
import com.zalviren.p.fkj.ui.TalkDetailActivity;
import com.zalviren.p.fkj.view.TalkCommentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.zalviren.p.fkj.StubHelper.assertStarted;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_COMMENT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_FOOT;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_ITEM;
import static com.zalviren.p.fkj.adapter.OnItemClickListener.TYPE_MORE;
import static com.zalviren.p.fkj.StubHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SquareJobsTest {
    static {
        // Runs in a static block so the stub is up before any test or helper logs in; start() also
        // returns the stub object that the banner test switches.
        StubHelper.start();
    }

    /**
     * Tile ids in the order of NewsType.values(), so index i pairs a tile with
     * NewsType.values()[i] and SEED_TITLES[i]; reordering one array breaks the tile test.
     */
    private static final int[] NEWS_TILES = {R.id.square_notice, R.id.square_news, R.id.square_law,
            R.id.square_history, R.id.square_warning, R.id.square_knowledge, R.id.square_todo,
            R.id.square_job, R.id.square_other};
    /**
     * The seed's titles of each type, in the order of the tiles above and of NewsType.
     */
    private static final String[] SEED_TITLES = {"社区通知", "社区要闻", "法律法规", "社区历史", "安全预警",
            "生活知识", "办事指南", "招聘信息", "其他"};

    /**
     * Incremented before each published text so no two sends in the run share content; static, so
     * it carries over between tests.
     */
    private static int unique;

    @Test
    public void homeShowsLatestNewsOfEveryTypeAndRefreshes() {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.fragment_home_recycler_view);
        // 18 rows are nine types times the two articles each type has in the tile test; the wait
        // is needed because the list fills only after the service answers.
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemCount() == 18));
        Set<String> typeNames = new HashSet<>();
        for (int i = 0; i < 18; i++) {
            View row = row(list, i);
            typeNames.add(text(row, R.id.item_home_news_type));
            // Only the shape of the time text is checked: four-digit year, then month, day, hour
            // and minute.
            assertTrue(text(row, R.id.item_home_news_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
            // Only the first law article is checked in detail: its type label, its icon resource
            // and its source text.
            if (text(row, R.id.item_home_news_profile).equals("法律法规第1期的简要介绍。")) {
                assertEquals(main.getString(R.string.news_type_law), text(row, R.id.item_home_news_type));
                ImageView icon = row.findViewById(R.id.item_home_news_icon);
                // getCreatedFromResId tells which drawable resource the icon was loaded from.
                assertEquals(R.drawable.icon_news_type_law, shadowOf(icon.getDrawable()).getCreatedFromResId());
                assertEquals("社区居委会", text(row, R.id.item_home_news_src));
            }
        }
        // Nine distinct labels prove every type is present, not just 18 rows drawn from fewer
        // types.
        assertEquals(9, typeNames.size());

        // After a pull-to-refresh the count must still be 18, so the refresh replaces the rows
        // instead of adding to them.
        StubHelper.refresh(main.findViewById(R.id.fragment_home_swipe_refresh_layout));
        assertEquals(18, list.getAdapter().getItemCount());
    }

    @Test
    public void bannerTurnsOpensItsPageAndFallsBackToThePlaceholder() {
        MainActivity main = startMain();
        ViewGroup dots = main.findViewById(R.id.banner_point_frame);
        ViewPager pager = main.findViewById(R.id.banner_view_pager);
        // Two dots for two banners, with the first selected before any turn.
        assertTrue(StubHelper.waitFor(() -> dots.getChildCount() == 2));
        assertTrue(dots.getChildAt(0).isSelected());
        // Idling the main looper for 3 seconds runs the delayed banner turn: page 0 goes to 1, and
        // after another 3 seconds back to 0, so two pages wrap around.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, pager.getCurrentItem());

        // Each page carries its AdBean as the view tag, and the content url must match one of the
        // stub's ad pages.
        View page = pager.getChildAt(0);
        String url = ((AdBean) page.getTag()).contentUrl;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/pages/ad\\d\\.html"));
        page.performClick();
        Intent intent = assertStarted(AdActivity.class, main);
        // AdActivity is built from the intent the tap started, and its web view must load that
        // same url.
        AdActivity ad = start(AdActivity.class, intent);
        assertEquals(url, shadowOf((WebView) ad.findViewById(R.id.ad_web_view)).getLastLoadedUrl());

        // The banners go off only inside try, so the finally turns them back on even if the wait
        // fails, for the tests that follow.
        StubHelper.start().showBanners(false);
        try {
            StubHelper.refresh(main.findViewById(R.id.fragment_home_swipe_refresh_layout));
            // With no banners the header falls back to a single dot.
            assertTrue(StubHelper.waitFor(() -> dots.getChildCount() == 1));
        } finally {
            StubHelper.start().showBanners(true);
        }
        // Forces the pager to lay out its new page before child 0 is read.
        layout(pager);
        AdBean placeholder = (AdBean) pager.getChildAt(0).getTag();
        // The placeholder's image url is a res: url ending in the home_ad drawable id, and tapping
        // it starts no activity.
        assertTrue(placeholder.getFullImageUrl().startsWith("res:"));
        assertTrue(placeholder.getFullImageUrl().endsWith(String.valueOf(R.drawable.home_ad)));
        pager.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newsRowOpensTheArticleUnderItsTypeName() {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.fragment_home_recycler_view);
        // A holder at position 0 exists only once the data has arrived and a layout pass has run.
        assertTrue(StubHelper.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = assertStarted(NewsDetailActivity.class, main);

        NewsDetailActivity detail = start(NewsDetailActivity.class, intent);
        // The loading view turning GONE marks the article fetch as done; the html read back is
        // what loadDataWithBaseURL received.
        assertTrue(StubHelper.waitFor(() -> detail.findViewById(R.id.news_detail_loading).getVisibility() == View.GONE));
        String html = shadowOf((WebView) detail.findViewById(R.id.news_detail_web_view)).getLastLoadDataWithBaseURL().data;
        assertEquals("<h2>社区通知第1期</h2><p>这是社区通知的正文。</p>", html);
        // The title bar shows the article's type name, not its headline.
        assertEquals(main.getString(R.string.news_type_notice), titleOf(detail));
    }

    @Test
    public void eachNewsTileListsOnlyItsTypeAndRefreshes() {
        MainActivity main = startMain();
        NewsListActivity law = null;
        for (int i = 0; i < NEWS_TILES.length; i++) {
            Intent intent = clickTile(main, NEWS_TILES[i]);
            assertEquals(NewsListActivity.class.getName(), intent.getComponent().getClassName());
            // The tile's type travels in the intent under KEY_E_NEWS_TYPE and must read back as
            // the NewsType at the same index.
            assertEquals(NewsType.values()[i], NewsType.getFromIntent(NewsListActivity.KEY_E_NEWS_TYPE, intent));
            NewsListActivity news = start(NewsListActivity.class, intent);
            RecyclerView list = news.findViewById(R.id.news_list_recycler_view);
            // Row 0 becoming TYPE_ITEM marks the first page as arrived.
            assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemViewType(0) == TYPE_ITEM));
            assertEquals(main.getString(NewsType.values()[i].nameResId), titleOf(news));
            // the seed has two articles of each type: one short page, no footer
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals(SEED_TITLES[i] + "第1期", text(row(list, 0), R.id.item_news_list_title));
            assertEquals(SEED_TITLES[i] + "第2期", text(row(list, 1), R.id.item_news_list_title));
            // The law screen is kept so the refresh and open checks below run on one known type.
            if (NEWS_TILES[i] == R.id.square_law) {
                law = news;
            }
        }
        RecyclerView list = law.findViewById(R.id.news_list_recycler_view);
        StubHelper.refresh(law.findViewById(R.id.news_list_swipe_refresh_layout));
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).performClick();
        Intent article = assertStarted(NewsDetailActivity.class, law);
        // Row 1 is the second law article, and its intent must carry news id 6 and the LAW type
        // code.
        assertEquals(6, article.getLongExtra(NewsDetailActivity.KEY_LONG_NEWS_ID, -1));
        assertEquals(NewsType.LAW.type, article.getIntExtra(NewsDetailActivity.KEY_E_NEWS_TYPE, -1));
    }

    @Test
    public void questionsListAndOpenTheirPage() {
        MainActivity main = startMain();
        Intent intent = clickTile(main, R.id.square_question);
        assertEquals(QuestionListActivity.class.getName(), intent.getComponent().getClassName());
        QuestionListActivity questions = start(QuestionListActivity.class, intent);
        RecyclerView list = questions.findViewById(R.id.question_list_recycler_view);
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemViewType(0) == TYPE_ITEM));
        // Three questions fit one page, so no footer row is added.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("如何办理居住证？", text(row(list, 0), R.id.item_question_list_title));
        StubHelper.refresh(questions.findViewById(R.id.question_list_swipe_refresh_layout));
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 must open QuestionActivity titled with that question and loading the q2 page,
        // which ties the position to the page.
        row(list, 1).performClick();
        Intent page = assertStarted(QuestionActivity.class, questions);
        QuestionActivity question = start(QuestionActivity.class, page);
        assertEquals("小区停车位怎么申请？", titleOf(question));
        String url = shadowOf((WebView) question.findViewById(R.id.question_web_view)).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/pages/q2\\.html"));
    }

    @Test
    public void demandsListNewestFirstWithCommentsPagedAndRefreshed() {
        DemandActivity demands = openDemands();
        RecyclerView list = demands.findViewById(R.id.demand_recycler_view);
        // page 1: twenty demands and the load-more footer
        assertEquals(21, list.getAdapter().getItemCount());
        // Index 20 is the load-more footer, after the twenty demand rows at 0 to 19.
        assertEquals(TYPE_FOOT, list.getAdapter().getItemViewType(20));
        boolean sawComment = false;
        for (int i = 0; i < 20; i++) {
            View row = row(list, i);
            // Only the first seed demand is checked for comments; endsWith allows a prefix before
            // the comment text on its line.
            if (text(row, R.id.item_demand_text).startsWith("需求第1条")) {
                ViewGroup comments = row.findViewById(R.id.item_demand_comments);
                sawComment = ((TextView) comments.getChildAt(0)).getText().toString().endsWith("物业有联系方式，可以问问。");
            }
            // Each row's time text must not sort above the row before it, so the list runs newest
            // first.
            if (i > 0) {
                assertTrue(text(row(list, i - 1), R.id.item_demand_right_time)
                        .compareTo(text(row, R.id.item_demand_right_time)) >= 0);
            }
        }
        assertTrue(sawComment);

        // Scrolling to the footer and laying out binds it, which must load the next page; the wait
        // ends once there are more rows and the last one is an item, so no footer follows the
        // final page.
        list.scrollToPosition(20);
        layout(list);
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemCount() > 21
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == TYPE_ITEM));
        assertEquals("需求第22条：求推荐靠谱的家电维修师傅。",
                text(row(list, list.getAdapter().getItemCount() - 1), R.id.item_demand_text));

        // A refresh drops back to the first page: twenty rows plus the footer again.
        StubHelper.refresh(demands.findViewById(R.id.demand_swipe_refresh_layout));
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void publishDemandCountsCharactersChecksLengthAndShowsIt() {
        DemandActivity demands = openDemands();
        demands.findViewById(R.id.title_right_text).performClick();
        // The publish screen is started for a result, which the list needs later to know a demand
        // was sent.
        ShadowActivity.IntentForResult next = shadowOf(demands).getNextStartedActivityForResult();
        assertEquals(NewDemandActivity.class.getName(), next.intent.getComponent().getClassName());
        NewDemandActivity publish = start(NewDemandActivity.class, next.intent);
        TextView size = publish.findViewById(R.id.new_demand_size);
        // The counter shows the characters left out of 200, so three typed characters leave 197.
        assertEquals("200字", size.getText().toString());
        EditText content = publish.findViewById(R.id.new_demand_content);
        content.setText("修水管");
        assertEquals("197字", size.getText().toString());
        // Content under five characters only shows the too-short toast and does not finish the
        // screen.
        publish.findViewById(R.id.title_right_text).performClick();
        assertEquals("内容过少，至少5个字", ShadowToast.getTextOfLatestToast());

        String text = "诉求" + (++unique) + "：楼道灯坏了，请尽快修理。";
        content.setText(text);
        publish.findViewById(R.id.title_right_text).performClick();
        // On success the screen finishes with RESULT_OK, and receiveResult passes that back so
        // DemandActivity reloads with the new demand on top under the logged-in user.
        assertTrue(StubHelper.waitFor(publish::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        shadowOf(demands).receiveResult(next.intent, Activity.RESULT_OK, null);
        RecyclerView list = demands.findViewById(R.id.demand_recycler_view);
        assertTrue(StubHelper.waitFor(() -> text(row(list, 0), R.id.item_demand_text).equals(text)));
        assertEquals("张三", text(row(list, 0), R.id.item_demand_user_name));
    }

    @Test
    public void deleteOwnDemandAfterConfirming() {
        DemandActivity demands = openDemands();
        RecyclerView list = demands.findViewById(R.id.demand_recycler_view);
        String text = "诉求" + (++unique) + "：这条稍后删除。";
        demands.findViewById(R.id.title_right_text).performClick();
        Intent intent = shadowOf(demands).getNextStartedActivityForResult().intent;
        NewDemandActivity publish = start(NewDemandActivity.class, intent);
        ((EditText) publish.findViewById(R.id.new_demand_content)).setText(text);
        publish.findViewById(R.id.title_right_text).performClick();
        assertTrue(StubHelper.waitFor(publish::isFinishing));
        shadowOf(demands).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(StubHelper.waitFor(() -> text(row(list, 0), R.id.item_demand_text).equals(text)));

        row(list, 0).findViewById(R.id.item_demand_delete).performClick();
        // This confirm is the support-library AlertDialog; the reply delete later uses the
        // platform one, so the casts differ.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StubHelper.waitFor(() -> !text(row(list, 0), R.id.item_demand_text).equals(text)));
        // Checking all twenty first-page rows shows the text is gone, not just pushed down the
        // list.
        for (int i = 0; i < 20; i++) {
            assertFalse(text(row(list, i), R.id.item_demand_text).equals(text));
        }
    }

    @Test
    public void talkTabsListTodaysAndPastTopics() {
        TalkActivity talk = openTalk();
        // Both tab lists exist at once, and topicList tells them apart by the fragment's type
        // argument.
        RecyclerView today = topicList(talk, TalkListFragment.TYPE_TODAY);
        RecyclerView old = topicList(talk, TalkListFragment.TYPE_OLD);
        // Only the past list is awaited here, because openTalk already waited for today's list.
        assertTrue(StubHelper.waitFor(() -> old.getAdapter().getItemViewType(0) == TYPE_ITEM));
        assertEquals(2, today.getAdapter().getItemCount());
        assertEquals(2, old.getAdapter().getItemCount());
        // Sets are compared because the order of the topics is not fixed.
        assertEquals(new HashSet<>(java.util.Arrays.asList("小区要不要加装电梯？", "周末亲子活动征集")), titles(today));
        assertEquals(new HashSet<>(java.util.Arrays.asList("快递柜收费合理吗？", "夜间广场舞噪音")), titles(old));

        // The right tab moves the pager to the past-topics page.
        talk.findViewById(R.id.tab_bar_right).performClick();
        assertEquals(TalkActivity.IDX_OLD, ((ViewPager) talk.findViewById(R.id.talk_view_pager)).getCurrentItem());
        StubHelper.refresh((SwipeRefreshLayout) old.getParent());
        assertEquals(2, old.getAdapter().getItemCount());
        // After the refresh the first past topic shows a count of one comment.
        assertEquals("跟帖(1)", text(row(old, 0), R.id.item_talk_comment));
    }

    @Test
    public void topicOpensWithItsDiscussionsPaged() {
        TalkDetailActivity detail = openTopic1();
        RecyclerView list = detail.findViewById(R.id.fragment_talk_today_recycler_view);
        // The detail title is the name of today's tab, not the topic's title.
        assertEquals(TalkActivity.titles[TalkActivity.IDX_TODAY], titleOf(detail));
        View topic = row(list, 0);
        assertEquals("小区要不要加装电梯？", text(topic, R.id.item_talk_title));
        assertEquals("老楼加装电梯，费用怎么分摊，大家怎么看？", text(topic, R.id.item_talk_content));
        // topic, line, twenty discussions and the footer
        assertEquals(23, list.getAdapter().getItemCount());
        // 1 topic row, 1 line row and 20 discussions fill indexes 0 to 21, so the more row sits at
        // 22.
        assertEquals(TYPE_MORE, list.getAdapter().getItemViewType(22));

        list.scrollToPosition(22);
        layout(list);
        // The load ends when the last row is a discussion again, so the more row has gone after
        // the final page.
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == TYPE_COMMENT));
        // At least 24 rows: the topic, the line and 22 discussions, plus any that earlier tests
        // added near the top.
        assertTrue(list.getAdapter().getItemCount() >= 24);
        assertEquals("第22楼：我觉得可以按楼层分摊费用。",
                text(row(list, list.getAdapter().getItemCount() - 1), R.id.talk_comment_text));
    }

    @Test
    public void joinTodaysDiscussion() {
        TalkDetailActivity detail = openTopic1();
        RecyclerView list = detail.findViewById(R.id.fragment_talk_today_recycler_view);
        View board = detail.findViewById(R.id.talk_input_board);
        // Tapping the input bar opens the board; sending it empty only shows the empty-data toast.
        detail.findViewById(R.id.fragment_talk_today_input).performClick();
        assertEquals(View.VISIBLE, board.getVisibility());
        detail.findViewById(R.id.input_board_send).performClick();
        assertEquals("不能发空数据", ShadowToast.getTextOfLatestToast());

        String text = "讨论" + (++unique) + "：电梯可以分期付款。";
        ((EditText) detail.findViewById(R.id.input_board_content)).setText(text);
        detail.findViewById(R.id.input_board_send).performClick();
        // The new discussion must appear at index 2, just below the topic and line rows, and the
        // board must close.
        assertTrue(StubHelper.waitFor(() -> board.getVisibility() == View.GONE
                && text(row(list, 2), R.id.talk_comment_text).equals(text)));
        assertEquals("张三", text(row(list, 2), R.id.talk_comment_user_name));
    }

    @Test
    public void replyToDiscussionAndToReplyThenDeleteOwnReply() {
        TalkDetailActivity detail = openTopic1();
        RecyclerView list = detail.findViewById(R.id.fragment_talk_today_recycler_view);
        String floor = "第1楼：我觉得可以按楼层分摊费用。";
        EditText input = detail.findViewById(R.id.input_board_content);

        // Tapping a discussion's comment button opens the board addressed to that discussion's
        // author, which the hint shows.
        discussion(list, floor).findViewById(R.id.talk_comment_comment).performClick();
        // A second tap on the open board keeps the keyboard up.
        discussion(list, floor).findViewById(R.id.talk_comment_comment).performClick();
        assertTrue(shadowOf(detail.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertEquals("回复李四", input.getHint().toString());
        String reply = "回复" + (++unique);
        input.setText(reply);
        detail.findViewById(R.id.input_board_send).performClick();
        // A reply to the discussion shows under it as sender, colon, text.
        assertTrue(StubHelper.waitFor(() -> replies(discussion(list, floor)).contains("张三: " + reply)));

        // Tapping someone else's reply addresses the next reply to that person, and the line then
        // shows sender@target.
        replyView(discussion(list, floor), "李四: 同意，一楼可以少出。").performClick();
        assertEquals("@李四", input.getHint().toString());
        String atReply = "再回复" + unique;
        input.setText(atReply);
        detail.findViewById(R.id.input_board_send).performClick();
        assertTrue(StubHelper.waitFor(() -> replies(discussion(list, floor)).contains("张三@李四: " + atReply)));

        // Tapping one's own reply asks to delete it instead; this confirm is the platform
        // AlertDialog.
        replyView(discussion(list, floor), "张三: " + reply).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The on-screen row is read, not a freshly bound one, because the visible view must drop
        // the deleted reply while the other reply stays.
        assertTrue(StubHelper.waitFor(() -> !replies(shownDiscussion(list, floor)).contains("张三: " + reply)));
        assertTrue(replies(shownDiscussion(list, floor)).contains("张三@李四: " + atReply));

        // Opened again, the topic takes the views the shorter list let go: a tap reaches the open screen.
        detail.onBackPressed();
        TalkDetailActivity again = openTopic1();
        RecyclerView shown = again.findViewById(R.id.fragment_talk_today_recycler_view);
        // The row is taken from the new screen's children, so the tap reaches the views that
        // screen laid out.
        replyView(shownDiscussion(shown, floor), "李四: 同意，一楼可以少出。").performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.talk_input_board).getVisibility());
        assertEquals("@李四", ((EditText) again.findViewById(R.id.input_board_content)).getHint().toString());
    }

    /**
     * The reply the service adds to its list after sending is the one a tap deletes before the list
     * reloads: it must carry the discussion and its own new id.
     */
    @Test
    public void justSentReplyIsDeletedByItsOwnIds() {
        login();
        TalkCommentService comments = service(TalkCommentService.class);
        List<BaseResp> answers = new ArrayList<>();
        // Every answer is collected, so the list size marks how many tasks have finished, in
        // order.
        comments.addListener((req, resp) -> answers.add(resp));
        // Runs before the first page is fetched, so getList(1) below is built from this load.
        comments.clearComment(1);
        comments.runTask(BaseParam.to(TaskEvent.TALK_COMMENT, "talkId", 1L, "pageNum", 1));
        assertTrue(StubHelper.waitFor(() -> answers.size() == 1));
        TalkComment floor = comments.getList(1).get(0);
        String reply = "马上删" + (++unique);
        // Sends a reply to the first discussion, addressed by its discussId.
        comments.runTask(BaseParam.to(TaskEvent.SEND_TALK_COMMENT, "tag", 1L, "talkId", 1L, "content", reply,
                "commentId", floor.discussId, "type", 2));
        assertTrue(StubHelper.waitFor(() -> answers.size() == 2));
        // The sent reply must be the last sub-comment of the same TalkComment object and carry
        // that discussion's discussId.
        TalkSubComment sent = floor.discussCommentList.get(floor.discussCommentList.size() - 1);
        assertEquals(reply, sent.content);
        assertEquals(floor.discussId, sent.discussId);
        // The delete names both ids taken from the appended reply, and any errorMsg becomes the
        // failure message.
        comments.runTask(BaseParam.to(TaskEvent.DEL_TALK_SUB_COMMENT, "tag", 1L,
                "talkCommentId", sent.discussId, "talkSubCommentId", sent.commentId));
        assertTrue(StubHelper.waitFor(() -> answers.size() == 3));
        assertTrue(answers.get(2).errorMsg, answers.get(2).success);
    }

    // ---- helpers

    private static MainActivity startMain() {
        // Logs in before building MainActivity so the home screen starts as the seed user.
        login();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Logs the first seed user in as LoginActivity does.
     */
    private static void login() {
        LoginService login = service(LoginService.class);
        // An array so the lambda can set it; it holds the success flag of the latest answer.
        boolean[] done = {false};
        login.addListener((req, resp) -> done[0] = resp.success);
        login.runTask(BaseParam.to(TaskEvent.LOGIN_LOGIN, LoginService.KEY_LOGIN_PHONE, "13800000001",
                LoginService.KEY_LOGIN_PWD_MD5, LoginService.toMd5("123456")));
        // If the login never succeeds, waitFor returns false and the assertion fails.
        assertTrue(StubHelper.waitFor(() -> done[0]));
    }

    /**
     * The screen a square tile starts, as MainActivity's second tab shows it.
     */
    private static Intent clickTile(MainActivity main, int tile) {
        // The square tab must be shown first so its tiles can take the click.
        main.findViewById(R.id.tab_square).performClick();
        main.findViewById(tile).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // only later starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static DemandActivity openDemands() {
        Intent intent = clickTile(startMain(), R.id.square_demand);
        assertEquals(DemandActivity.class.getName(), intent.getComponent().getClassName());
        DemandActivity demands = start(DemandActivity.class, intent);
        RecyclerView list = demands.findViewById(R.id.demand_recycler_view);
        // Returns only once the first page of demands has arrived.
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemViewType(0) == TYPE_ITEM));
        return demands;
    }

    private static TalkActivity openTalk() {
        Intent intent = clickTile(startMain(), R.id.square_talk);
        assertEquals(TalkActivity.class.getName(), intent.getComponent().getClassName());
        TalkActivity talk = start(TalkActivity.class, intent);
        RecyclerView today = topicList(talk, TalkListFragment.TYPE_TODAY);
        // Waits for today's list only; callers wait for the other list themselves.
        assertTrue(StubHelper.waitFor(() -> today.getAdapter().getItemViewType(0) == TYPE_ITEM));
        return talk;
    }

    private static TalkDetailActivity openTopic1() {
        TalkActivity talk = openTalk();
        RecyclerView today = topicList(talk, TalkListFragment.TYPE_TODAY);
        // The two topics of today may come in either order, so topic 1 is picked from row 0 or row
        // 1 by its title.
        View topic = text(row(today, 0), R.id.item_talk_title).equals("小区要不要加装电梯？") ? row(today, 0) : row(today, 1);
        topic.performClick();
        Intent intent = assertStarted(TalkDetailActivity.class, talk);
        assertEquals(1, ((Talk) intent.getSerializableExtra(TalkDetailActivity.KEY_TALK)).id);
        TalkDetailActivity detail = start(TalkDetailActivity.class, intent);
        RecyclerView list = detail.findViewById(R.id.fragment_talk_today_recycler_view);
        // More than three rows means discussions have loaded after the topic and line rows.
        assertTrue(StubHelper.waitFor(() -> list.getAdapter().getItemCount() > 3));
        return detail;
    }

    private static RecyclerView topicList(TalkActivity talk, int type) {
        for (Fragment f : talk.getSupportFragmentManager().getFragments()) {
            if (f instanceof TalkListFragment && f.getArguments().getInt("type") == type) {
                // Both tab fragments use the same list id, so the type argument, not the id, picks
                // the list.
                return f.getView().findViewById(R.id.fragment_talk_old_recycler_view);
            }
        }
        // Reached only if no fragment has the requested type.
        throw new AssertionError("no list of type " + type);
    }

    private static Set<String> titles(RecyclerView topics) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < topics.getAdapter().getItemCount(); i++) {
            titles.add(text(row(topics, i), R.id.item_talk_title));
        }
        return titles;
    }

    private static View discussion(RecyclerView list, String content) {
        // Starts at 2 to skip the topic and line rows, and returns a freshly bound row, not the
        // view on screen.
        for (int i = 2; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == TYPE_COMMENT) {
                View row = row(list, i);
                if (text(row, R.id.talk_comment_text).equals(content)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no discussion " + content);
    }

    /**
     * The discussion's row as the screen shows it.
     */
    private static View shownDiscussion(RecyclerView list, String content) {
        // Searches the list's attached children, so only laid-out rows are found, and taps on the
        // returned view reach the screen's own listeners.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TalkCommentView && text(row, R.id.talk_comment_text).equals(content)) {
                return row;
            }
        }
        throw new AssertionError("no discussion shown " + content);
    }

    private static List<String> replies(View discussion) {
        List<String> replies = new ArrayList<>();
        ViewGroup frame = discussion.findViewById(R.id.talk_comment_comments);
        // A hidden comment frame counts as no replies, even if it still holds child views from an
        // earlier binding.
        if (discussion.findViewById(R.id.talk_comment_comment_frame).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < frame.getChildCount(); i++) {
                replies.add(((TextView) frame.getChildAt(i)).getText().toString());
            }
        }
        return replies;
    }

    private static View replyView(View discussion, String text) {
        ViewGroup frame = discussion.findViewById(R.id.talk_comment_comments);
        // Matches a reply line by its exact text, including the sender prefix.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (((TextView) frame.getChildAt(i)).getText().toString().equals(text)) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no reply " + text);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through its lifecycle up to visible before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Binds the adapter's row at the position into a new holder, as the list would on scrolling.
     */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating the holder with the row's own view type lets footer, more and comment rows bind
        // their own layouts; the holder is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String titleOf(Activity activity) {
        return text(activity, R.id.title_text);
    }

    private static void layout(View view) {
        // Re-measures at the current size and lays out in place, so the list or pager binds what a
        // pending scroll or data change asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * The app's one instance of the service, as screens bind it.
     */
    private static <T> T service(Class<T> type) {
        try {
            // getDeclaredMethod with setAccessible reaches getService whatever its access, so the
            // test uses the same instance the screens do.
            Method get = BaseApplication.class.getDeclaredMethod("getService", Class.class);
            get.setAccessible(true);
            return type.cast(get.invoke(RuntimeEnvironment.getApplication(), type));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
