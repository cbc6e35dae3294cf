/*
 * Checks the post store that ZzhDBInterface.newPostDbMgr returns, in one test whose steps build on
 * each other in a single store. It covers liked-post flags, lover rows keyed by post and user,
 * lovers saved from a server list, and comments that a later batch update replaces.
 */
package com.zalviren.p.fkj;

import com.zalviren.p.fkj.bean.UserInfo;
import com.zalviren.p.fkj.db.PostComment;
import com.zalviren.p.fkj.dbMgr.PostDbMgr;
import com.zalviren.p.fkj.dbMgr.ZzhDBInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostDbMgrTest {

    @Test
    public void storesLikesLoversAndComments() {
        // Every step below uses this one store, so later counts include the rows that earlier
        // steps left behind.
        PostDbMgr db = ZzhDBInterface.newPostDbMgr();
        assertTrue(db.putLovePost(7));
        assertNotNull(db.lovePost(7));
        db.removeLovePost(7);
        assertNull(db.lovePost(7));

        db.putPostLover(7, 3, "Ann");
        // A second put for the same post and user must replace the name, not add a row: post 7
        // ends with users 3 and 4, a size of 2, and the kept name is the later one.
        db.putPostLover(7, 3, "Annie");
        db.putPostLover(7, 4, "Bob");
        assertEquals(2, db.postLovers(7).size());
        db.removePostLover(7, 4);
        List<com.zalviren.p.fkj.db.PostLove> lovers = db.postLovers(7);
        assertEquals(1, lovers.size());
        assertEquals("Annie", lovers.get(0).getUserName());
        // Post 1 liked by user 23 and post 12 by user 3 are two likes.
        db.putPostLover(1, 23, "Cid");
        db.putPostLover(12, 3, "Dan");
        // The ids 1,23 and 12,3 read the same when written side by side, so one like on post 1
        // shows the store keeps the two ids apart.
        assertEquals(1, db.postLovers(1).size());
        // The same for a lover list loaded from the server: post 2 by user 34, post 23 by user 4.
        UserInfo lover = new UserInfo();
        lover.userId = 34;
        db.saveLovers(UserInfo.to(2, Arrays.asList(lover)));
        // The same UserInfo is changed and saved again, and post 2 must still count only its own
        // lover.
        lover.userId = 4;
        db.saveLovers(UserInfo.to(23, Arrays.asList(lover)));
        assertEquals(1, db.postLovers(2).size());

        db.saveComment(1, 7, 3, "Ann", 0, null, "first");
        // Post 7's comments must equal this list after the update: the earlier comment 1 is gone,
        // two remain, and the first is the reply with its target name kept.
        db.updateComments(7, Arrays.asList(new PostComment(2L, 7L, 4L, "Bob", 3L, "Ann", "reply"),
                new PostComment(3L, 7L, 3L, "Ann", 0L, null, "again")));
        List<PostComment> comments = db.postComments(7);
        assertEquals(2, comments.size());
        assertEquals("reply", comments.get(0).getContent());
        assertEquals("Ann", comments.get(0).getToUserName());
    }
}
