/*
 * Main screen: a three-tab pager, a side drawer showing the user's profile and group, and a shared
 * comment input. Tabs change only by tapping, and setSelectedPager keeps the tab highlight, the
 * new-post button and the title in step with the current page. Services are bound in onCreate, and
 * their replies come back through handleServiceEvent, which sends each event type to a handler
 * that updates the drawer or the input. A "logout" extra sent in a new intent clears the login
 * status and returns to LoginActivity.
 */
package com.zalviren.p.fkj.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.base.BaseParam;
import com.zalviren.p.fkj.base.BaseReq;
import com.zalviren.p.fkj.base.BaseResp;
import com.zalviren.p.fkj.base.TaskEvent;
import com.zalviren.p.fkj.bean.GroupInfo;
import com.zalviren.p.fkj.fragment.HomeFragment;
import com.zalviren.p.fkj.fragment.MomentsFragment;
import com.zalviren.p.fkj.fragment.SquareFragment;
import com.zalviren.p.fkj.service.CommentService;
import com.zalviren.p.fkj.service.GroupService;
import com.zalviren.p.fkj.service.LocalDataService;
import com.zalviren.p.fkj.service.UserService;
import com.zalviren.p.fkj.view.InputView;
import com.zalviren.p.fkj.view.NoScrollViewPager;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the new-post screen; because the request is started from the moments
     * fragment, the result is delivered to that fragment rather than to this activity.
     */
    public static final int REQ_NEW_POST   = 100;
    private static final int TAB_IDX_HOME    = 0;
    private static final int TAB_IDX_SQUARE  = 1;
    private static final int TAB_IDX_MOMENTS = 2;

    private SimpleDraweeView userHeadView;
    private DrawerLayout     drawer;
    private NoScrollViewPager    viewPager;
    private View                 tabHome, tabSquare, tabMoments;
    private ImageView            newPostView;
    /**
     * The second argument, false, switches pages without the scroll animation.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_home:
                    viewPager.setCurrentItem(TAB_IDX_HOME, false);
                    break;
                case R.id.tab_square:
                    viewPager.setCurrentItem(TAB_IDX_SQUARE, false);
                    break;
                case R.id.tab_moments:
                    viewPager.setCurrentItem(TAB_IDX_MOMENTS, false);
                    break;
            }
        }
    };

    //菜单
    private ImageView        navHeadBgView;
    private SimpleDraweeView navUserHeadView;
    private TextView         navUserNameView;
    private TextView         menuNameView;
    private TextView         menuPhoneView;
    private TextView         menuPlaceView;
    private TextView         menuCenterView;
    //service
    private UserService      userService;
    private CommentService   commentService;
    private LocalDataService localDataService;
    private GroupService     groupService;

    private InputView inputView;

    /**
     * Fragment order must match the TAB_IDX constants and titles, since the adapter and
     * setSelectedPager index all of them by the same position.
     */
    private Fragment[] tabFragments = new Fragment[]{
            HomeFragment.getInstance(),
            SquareFragment.getInstance(),
            MomentsFragment.getInstance()
    };
    private String[] titles = new String[]{"首页", "广场", "邻里圈"};
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        userHeadView = findViewById(R.id.main_title_user_head);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        newPostView = findViewById(R.id.main_title_new_post);
        newPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewPostActivity.class);
                // Starting from the fragment, not the activity, sends the result to that
                // fragment's onActivityResult.
                tabFragments[TAB_IDX_MOMENTS].startActivityForResult(intent, REQ_NEW_POST);
            }
        });
        titleView = findViewById(R.id.main_title);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //添加点击空白菜单消失
        findViewById(R.id.nav_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        //菜单点击
        findViewById(R.id.main_menu_item_1_name).setOnClickListener(this);
        findViewById(R.id.main_menu_item_2_phone).setOnClickListener(this);
        findViewById(R.id.main_menu_item_3_place).setOnClickListener(this);
        findViewById(R.id.main_menu_item_4_center).setOnClickListener(this);
        findViewById(R.id.main_menu_item_4_my_post).setOnClickListener(this);
        findViewById(R.id.main_menu_item_5_setting).setOnClickListener(this);
        //菜单
        navHeadBgView = findViewById(R.id.nav_head_bg);
        navUserHeadView = findViewById(R.id.nav_user_head);
        navUserNameView = findViewById(R.id.nav_user_name);
        menuNameView = findViewById(R.id.main_menu_item_1_name_text);
        menuPhoneView = findViewById(R.id.main_menu_item_2_phone_text);
        menuPlaceView = findViewById(R.id.main_menu_item_3_place_text);
        menuCenterView = findViewById(R.id.main_menu_item_4_center_text);

        navUserHeadView.setOnClickListener(this);

        //不滑动切换
        viewPager = findViewById(R.id.viewPager);
        // Swipe paging is turned off, so pages change only through the tab listener. An offscreen
        // limit of 3 covers all three pages, so none of the fragments is torn down when another
        // tab is shown.
        viewPager.setNoScroll(true);
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(3);

        tabHome = findViewById(R.id.tab_home);
        tabSquare = findViewById(R.id.tab_square);
        tabMoments = findViewById(R.id.tab_moments);
        // Called after newPostView, titleView and the three tab views are assigned, because
        // setSelectedPager uses all of them; the listener is added only after this first call.
        setSelectedPager(TAB_IDX_HOME);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedPager(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabHome.setOnClickListener(tabClickListener);
        tabSquare.setOnClickListener(tabClickListener);
        tabMoments.setOnClickListener(tabClickListener);

        userService = bindService(UserService.class);
        commentService = bindService(CommentService.class);
        localDataService = bindService(LocalDataService.class);
        groupService = bindService(GroupService.class);

        //init user info
        initUserInfo();

        inputView = findViewById(R.id.main_input);
        // A positive atUserId turns the comment into a reply that carries the target user's id and
        // name; 0 or less sends a plain comment on postId.
        inputView.setOnClickSendListener(new InputView.OnClickSendListener() {
            @Override
            public void onClickSend(InputView inputView) {
                String comment = inputView.getComment().trim();
                if (TextUtils.isEmpty(comment)) {
                    Toast.makeText(MainActivity.this, "不能发空数据", Toast.LENGTH_SHORT).show();
                } else {
                    long postId = inputView.getPostId();
                    long atUserId = inputView.getAtUserId();
                    String atUserName = inputView.getAtUserName();

                    BaseReq req;
                    if (atUserId > 0) {
                        req = commentService.runTask(BaseParam.to(TaskEvent.SEND_COMMENT, "postId", postId, "atUserId", atUserId, "atUserName", atUserName, "commentTxt", comment));
                    } else {
                        req = commentService.runTask(BaseParam.to(TaskEvent.SEND_COMMENT, "postId", postId, "commentTxt", comment));
                    }

                    // The loading indicator is itself another commentService task, and it runs
                    // only if the send request was created; handleSendComment hides it again.
                    if (req != null) {
                        commentService.runTask(BaseParam.to(TaskEvent.SHOW_SEND_COMMENT_LOADING));
                    }
                }
            }
        });
    }

    /**
     * The values in quotes are fallbacks for missing profile data. The place and center lines show
     * placeholder text until the LOAD_GROUP_INFO reply fills them in.
     */
    private void initUserInfo() {
        userHeadView.setImageURI(userService.getSelfHead(""));
        navUserHeadView.setImageURI(userService.getSelfHead(""));
        navUserNameView.setText(userService.getSelfName("匿名"));
        menuNameView.setText(userService.getSelfName("匿名"));
        menuPhoneView.setText(userService.getSelfPhone("保密"));
        //load group info
        long groupId = userService.getSelfGroupId(-1);
        groupService.runTask(BaseParam.to(TaskEvent.LOAD_GROUP_INFO, "groupId", groupId));
        menuPlaceView.setText("未知");
        menuCenterView.setText("");
    }

    /**
     * Clears all three tab highlights before selecting one, so exactly one tab stays highlighted.
     * The new-post button shows only on the moments tab.
     */
    private void setSelectedPager(int position) {
        tabHome.setSelected(false);
        tabSquare.setSelected(false);
        tabMoments.setSelected(false);
        toTabView(position).setSelected(true);
        newPostView.setVisibility(position == TAB_IDX_MOMENTS ? View.VISIBLE : View.GONE);
        titleView.setText(titles[position]);
    }

    /**
     * Any position outside the three constants falls back to the home tab view.
     */
    private View toTabView(int position) {
        switch (position) {
            case TAB_IDX_HOME:
                return tabHome;
            case TAB_IDX_SQUARE:
                return tabSquare;
            case TAB_IDX_MOMENTS:
                return tabMoments;
            default:
                return tabHome;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_menu_item_1_name:
                //跳转到姓名设置
                startActivity(new Intent(this, ModifyNameActivity.class));
                break;
            case R.id.main_menu_item_3_place:
                startActivity(new Intent(this, ModifyPlaceActivity.class));
                break;
            case R.id.main_menu_item_2_phone:
                Toast.makeText(this, "手机", Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_menu_item_4_center:
                Toast.makeText(this, "中心", Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_menu_item_4_my_post:
                startActivity(new Intent(this, MyPostActivity.class));
                break;
            case R.id.main_menu_item_5_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.nav_user_head:
                Intent intent = new Intent(this, ModifyHeadActivity.class);
                startActivity(intent);
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back with the drawer closed sends the whole task to the background instead of finishing,
        // and reports the key as handled; with the drawer open, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !drawer.isDrawerOpen(GravityCompat.START)) {
            moveTaskToBack(false);
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    /**
     * The base class handles each event first; then the event type selects the handler that
     * refreshes this screen.
     */
    @Override
    public void handleServiceEvent(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        super.handleServiceEvent(req, taskResp);
        switch (req.eventType) {
            case USER_MOD_NAME:
                handleModName(req, taskResp);
                break;
            case USER_MOD_HEAD:
                handleModHead(req, taskResp);
                break;
            case SEND_COMMENT:
                handleSendComment(req, taskResp);
                break;
            case LOAD_GROUP_INFO:
                handleLoadGroupInfo(req, taskResp);
                break;
        }
    }

    private void handleLoadGroupInfo(BaseReq req, BaseResp<GroupInfo> taskResp) {
        long groupId = userService.getSelfGroupId(-1);
        long respGroupId = req.getLong("groupId", -1);
        // Replies are dropped if they are for a group other than the user's current one. Example:
        // the user is now in group 5, and a late reply for group 3 arrives; it is ignored. A
        // negative id also means there is no group.
        if (groupId != respGroupId || groupId < 0) {
            return;
        }
        if (taskResp.success && taskResp.data != null) {
            GroupInfo groupInfo = taskResp.data;
            // Empty name or number fields keep the text already shown instead of blanking it.
            if (!TextUtils.isEmpty(groupInfo.name)) {
                menuPlaceView.setText(groupInfo.name);
            }
            if (!TextUtils.isEmpty(groupInfo.contactNumber)) {
                menuCenterView.setText(groupInfo.contactNumber);
            }
        }
    }

    private void handleSendComment(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        // Hides the loading indicator before checking the result, so it goes away on both
        // outcomes; the input is closed only when the send succeeded.
        commentService.runTask(BaseParam.to(TaskEvent.HIDE_SEND_COMMENT_LOADING));
        if (taskResp.success) {
            inputView.hide(true);
        } else {
            showDialog(taskResp.errorMsg);
        }
    }

    private void handleModName(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (taskResp.success) {
            // Both name views are re-read from userService rather than from the response data.
            navUserNameView.setText(userService.getSelfName("匿名"));
            menuNameView.setText(userService.getSelfName("匿名"));
        }
    }

    private void handleModHead(@NonNull BaseReq req, @NonNull BaseResp taskResp) {
        if (taskResp.success) {
            userHeadView.setImageURI(userService.getSelfHead(""));
            navUserHeadView.setImageURI(userService.getSelfHead(""));
        }
    }

    /**
     * Entry point for fragments that open the shared comment box for a post, optionally as a reply
     * to a user.
     */
    public void showInput(long postId, long atUserId, String atUserName) {
        inputView.show(postId, atUserId, atUserName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inputView.hide(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Only adds the extra; it is acted on in onNewIntent, which runs only when an existing
     * instance is reused. onCreate does not read the extra.
     */
    public static void logout(@NonNull Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("logout", true);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("logout", false)) {
            logout();
        }
    }

    /**
     * Saves the logged-out status before opening LoginActivity, then finishes, so this screen is
     * not left in the back stack.
     */
    private void logout() {
        localDataService.saveLoginStatus(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * getItem returns the prebuilt fragment from tabFragments instead of creating a new one, so
     * the pager and startActivityForResult both use the same instances.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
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
}
