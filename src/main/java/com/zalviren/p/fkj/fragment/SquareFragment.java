/*
 * Shows a grid of twelve shortcut tiles and opens a screen for each tap. Every tile uses one click
 * handler, the fragment itself, which switches on the tapped view's id. Three tiles open their own
 * activities. The other nine open the same news list activity, each passing a different news type
 * code.
 */
package com.zalviren.p.fkj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseFragment;
import com.zalviren.p.fkj.bean.NewsType;
import com.zalviren.p.fkj.ui.DemandActivity;
import com.zalviren.p.fkj.ui.NewsListActivity;
import com.zalviren.p.fkj.ui.QuestionListActivity;
import com.zalviren.p.fkj.ui.TalkActivity;

// 广场fragment
public class SquareFragment extends BaseFragment implements View.OnClickListener {

    public SquareFragment() {}

    /**
     * Attaches an empty argument bundle; nothing in this fragment reads its arguments.
     */
    public static SquareFragment getInstance() {
        SquareFragment fragment = new SquareFragment();
        // for param
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Each tile gets this fragment as its click listener; a tile that is in the layout but not
        // registered here never reaches onClick.
        View view = inflater.inflate(R.layout.fragment_square, null);
        view.findViewById(R.id.square_talk).setOnClickListener(this);// 讲坛
        view.findViewById(R.id.square_question).setOnClickListener(this);// 问答
        view.findViewById(R.id.square_demand).setOnClickListener(this);// 诉求
        view.findViewById(R.id.square_notice).setOnClickListener(this);// 公告
        view.findViewById(R.id.square_news).setOnClickListener(this);// 新闻
        view.findViewById(R.id.square_law).setOnClickListener(this);// 法律法规
        view.findViewById(R.id.square_history).setOnClickListener(this);// 党史党情
        view.findViewById(R.id.square_warning).setOnClickListener(this);// 责任抄告
        view.findViewById(R.id.square_knowledge).setOnClickListener(this);// 专业知识
        view.findViewById(R.id.square_todo).setOnClickListener(this);// 你问我答
        view.findViewById(R.id.square_job).setOnClickListener(this);// 工作动态
        view.findViewById(R.id.square_other).setOnClickListener(this);// 其它
        return view;
    }

    @Override
    public void onClick(View v) {
        // A view id not matched by any case below does nothing.
        switch (v.getId()) {
            case R.id.square_talk:// 讲坛
                // The talk, question and demand tiles open their own activities and pass no
                // extras.
                startActivity(new Intent(getActivity(), TalkActivity.class));
                break;
            case R.id.square_question:// 问答
                startActivity(new Intent(getActivity(), QuestionListActivity.class));
                break;
            case R.id.square_demand:// 诉求
                startActivity(new Intent(getActivity(), DemandActivity.class));
                break;
            case R.id.square_notice:// 公告
                // The nine news tiles differ only in the NewsType they pass; for example, the law
                // tile sends the type code of NewsType.LAW.
                toNewsList(NewsType.NOTICE);
                break;
            case R.id.square_news:// 新闻
                toNewsList(NewsType.NEWS);
                break;
            case R.id.square_law:// 法律法规
                toNewsList(NewsType.LAW);
                break;
            case R.id.square_history:// 党史党情
                toNewsList(NewsType.HISTORY);
                break;
            case R.id.square_warning:// 责任抄告
                toNewsList(NewsType.WARNING);
                break;
            case R.id.square_knowledge:// 专业知识
                toNewsList(NewsType.KNOWLEDGE);
                break;
            case R.id.square_todo:// 你问我答
                toNewsList(NewsType.TODO);
                break;
            case R.id.square_job:// 工作动态
                toNewsList(NewsType.JOB);
                break;
            case R.id.square_other:// 其它
                toNewsList(NewsType.OTHER);
                break;
        }
    }

    /**
     * The list screen receives type.type under the "newsType" extra key; the type must be
     * non-null, because its field is read directly and a null would throw a NullPointerException.
     */
    private void toNewsList(@NonNull NewsType type) {
        Intent intent = new Intent(getActivity(), NewsListActivity.class);
        intent.putExtra("newsType", type.type);
        startActivity(intent);
    }
}
