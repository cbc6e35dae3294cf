/*
 * Tests share, through static caches, the comment rows and picture views that post, demand and
 * discussion rows use. Rows are built on a plain Activity and filled twice: the second, shorter
 * fill must hand the spare views back detached and without click listeners. A later row may take
 * them from the cache, and it must be the row that handles their clicks. The post cache is read by
 * reflection and emptied first, so views left by other tests can't be handed out.
 */
package com.zalviren.p.fkj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.bean.Comment;
import com.zalviren.p.fkj.bean.DemandComment;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.bean.TalkSubComment;
import com.zalviren.p.fkj.view.DemandView;
import com.zalviren.p.fkj.view.PostView;
import com.zalviren.p.fkj.view.TalkCommentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The comment and picture views that the rows of posts, demands and discussions share through
 * their static caches: a cached view holds no listener, and a reused one serves the row showing it.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedViewsTest {
    /**
     * A bare Activity is enough to host the row views.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void postRowsReuseCachedViewsForThemselvesAndShowPicturePosts() throws Exception {
        Field cache = PostView.class.getDeclaredField("commentViewCache");
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
        List<String> reports = new ArrayList<>();
        // Two rows share one report list, so a click records which row's listener got it.
        PostView old = postView("old", reports);
        PostView shown = postView("shown", reports);

        old.setLoversAndComments(null, Arrays.asList(comment("a"), comment("b")));
        View second = ((ViewGroup) old.findViewById(R.id.item_moments_comments)).getChildAt(1);
        // Going from two comments to one sends the second comment's view back to the cache, off
        // its parent.
        old.setLoversAndComments(null, Collections.singletonList(comment("c")));
        assertNull(second.getParent());
        assertFalse(second.hasOnClickListeners());
        shown.setLoversAndComments(null, Collections.singletonList(comment("d")));
        // The next row to show a comment takes that same view from the cache.
        assertSame(second, ((ViewGroup) shown.findViewById(R.id.item_moments_comments)).getChildAt(0));
        second.performClick();
        // The reused view reports only to the row now showing it, not to the row it came from.
        assertEquals(Collections.singletonList("shown"), reports);

        ViewGroup frame = old.findViewById(R.id.item_moments_imgs);
        old.setPost(post("IMAGE"));
        View picture = frame.getChildAt(0);
        // An audio attachment hides the picture frame. The picture it held must drop its listener
        // and keep no Activity as its context.
        old.setPost(post("AUDIO"));
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(picture.hasOnClickListeners());
        assertFalse(picture.getContext() instanceof Activity);
        // A PICTURE attachment is shown like an IMAGE one: the frame is visible with one picture.
        shown.setPost(post("PICTURE"));
        ViewGroup shownFrame = shown.findViewById(R.id.item_moments_imgs);
        assertEquals(View.VISIBLE, shownFrame.getVisibility());
        assertEquals(1, shownFrame.getChildCount());
    }

    @Test
    public void cachedDemandAndDiscussionRowsHoldNoListener() {
        DemandView demand = new DemandView(screen);
        DemandComment first = new DemandComment();
        first.content = "a";
        // The same comment twice gives two rows, so shrinking to one frees the second.
        demand.setComments(Arrays.asList(first, first));
        View pooled = ((ViewGroup) demand.findViewById(R.id.item_demand_comments)).getChildAt(1);
        demand.setComments(Collections.singletonList(first));
        assertNull(pooled.getParent());
        assertFalse(pooled.hasOnClickListeners());

        TalkCommentView talk = new TalkCommentView(screen);
        TalkSubComment reply = new TalkSubComment();
        reply.content = "a";
        talk.setComments(Arrays.asList(reply, reply));
        pooled = ((ViewGroup) talk.findViewById(R.id.talk_comment_comments)).getChildAt(1);
        talk.setComments(Collections.singletonList(reply));
        assertNull(pooled.getParent());
        assertFalse(pooled.hasOnClickListeners());
    }

    private PostView postView(String name, List<String> reports) {
        PostView view = new PostView(screen);
        view.setListener((type, clicked, holder, tag) -> reports.add(name));
        return view;
    }

    private static Comment comment(String content) {
        Comment comment = new Comment();
        comment.publishUsername = "Ann";
        comment.content = content;
        return comment;
    }

    /** A post with one attachment of this type. */
    private static Post post(String type) {
        Attachment attachment = new Attachment();
        attachment.key = "seed/photo1.png";
        attachment.type = type;
        // Size fields are set so the picture has a width and height to lay out with.
        attachment.width = attachment.height = 100;
        Post post = new Post();
        post.content = type;
        post.attachments = Collections.singletonList(attachment);
        return post;
    }
}
