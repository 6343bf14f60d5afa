/*
 * Drives the post screens end to end under Robolectric, against the server that Constants.URL
 * points at. It covers PostDetailActivity's comment list with its paging, likes and retry after a
 * failed page, commenting, the report and share menu, the taps that open the picture, author and
 * category, VoteListActivity for likers and dislikers, and UserSearchActivity with its highlight
 * and stale answers. setUp gives every test a fresh app, a new place, a reader stored as the app's
 * user and a post by a writer at that place. Tests then read UI rows and compare them with what
 * the server returns for call. Asynchronous results are awaited with waitFor rather than assumed
 * to arrive in order.
 */
package com.callavik;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.callavik.activities.CategoryActivity;
import com.callavik.activities.ImageDetailActivity;
import com.callavik.activities.PostDetailActivity;
import com.callavik.activities.ProfileActivity;
import com.callavik.activities.UserSearchActivity;
import com.callavik.activities.VoteListActivity;
import com.callavik.listener.ResponseListener;
import com.callavik.manager.CommunicationManager;
import com.callavik.utils.Constants;
import com.callavik.utils.LocalBuzzPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.callavik.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Post jobs: detail, likes, comments, report, share, voters, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PostJobsTest {

    /**
     * The coordinates from newPlace. place[0] also goes into every email, so each run works with
     * its own users.
     */
    private double[] place;
    /**
     * The reader's email, stored as the app's signed-in user. It is the voter in the direct
     * downVote call.
     */
    private String me;
    /**
     * The writer's post as the server returned it. Its "id" feeds every intent and every read-back
     * query.
     */
    private JSONObject post;

    @Before
    public void setUp() throws Exception {
        freshApp();
        place = newPlace();
        me = "reader" + place[0] + "@mail.example";
        storeUser(me, "Reader");
        createUser("writer" + place[0] + "@mail.example", "Writer");
        post = createPost("writer" + place[0] + "@mail.example", place, "Street party tonight", 3);
    }

    /**
     * Adds a comment through the server API as the writer, bypassing the UI, so the detail screen
     * finds it on load.
     */
    private void comment(String message) throws Exception {
        call("POST", "create_comment/", new JSONObject().put("demail", "writer" + place[0] + "@mail.example")
                .put("post_id", post.getString("id")).put("message", message));
    }

    /**
     * Opens the detail screen for post's id through a full lifecycle setup, the way another
     * screen's intent would.
     */
    private PostDetailActivity openPost() throws Exception {
        return Robolectric.buildActivity(PostDetailActivity.class, new Intent(app(), PostDetailActivity.class)
                .putExtra(Constants.EXTRA_POSTID, post.getString("id"))).setup().get();
    }

    @Test
    public void detailShowsThePostTheCommentCountAndAllCommentsPaged() throws Exception {
        for (int i = 1; i <= 11; i++)
            comment("comment " + i);
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        // 12 rows: the post at 0, the comment header at 1 and 10 comments, newest first. The first
        // page therefore holds 10 of the 11 comments.
        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        assertEquals("Street party tonight", textAt(rows, 0, R.id.tv_post));
        assertEquals("11 Comments", textAt(rows, 1, R.id.textView));
        assertEquals("comment 11", textAt(rows, 2, R.id.tv_comment));
        // Opening the post records its id in the recent history. With a fresh app it is the only
        // entry, so no comma appears.
        assertEquals(post.getString("id"), LocalBuzzPreferences.getInstance(app()).getRecentHistoryList());

        scrollToEnd(rows);
        // Reaching the end requests the next page, which adds the one remaining, oldest comment as
        // row 13.
        waitFor(() -> rows.getAdapter().getItemCount() == 13);
        assertEquals("comment 1", textAt(rows, 12, R.id.tv_comment));
    }

    @Test
    public void retryRepeatsTheFailedPageNotTheLikeSentAfterIt() throws Exception {
        for (int i = 1; i <= 11; i++)
            comment("comment " + i);
        Link link = new Link();
        // Sends the app through link, so setting link.cut makes requests fail until it is cleared
        // again.
        Constants.URL = link.url;
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        waitFor(() -> rows.getAdapter().getItemCount() == 12);

        link.cut = true;
        scrollToEnd(rows);
        // Waits until the next-page request has been refused, so the page is known to have failed
        // before the like is sent.
        Link.await(link.refused, 1);
        link.cut = false;
        rows.scrollToPosition(0);
        // The result is unused. The call comes before findViewHolderForAdapterPosition(0), which
        // returns null for a row that is not bound.
        textAt(rows, 0, R.id.tv_post);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_likes).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog retry = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry?", retry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Cut again, so the first retry fails as well and raises a second dialog. The wait then
        // checks that it is a new dialog, not the first one.
        link.cut = true;
        retry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog() != retry);
        // A failed retry must not leave the progress dialog up behind the new Retry dialog.
        assertFalse(CommunicationManager.getInstance(detail).progressDialog.isShowing());
        link.cut = false;
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The second retry loads the missing page. The server reporting exactly one liker shows
        // that the retries repeated the page request and did not send the like again.
        waitFor(() -> rows.getAdapter().getItemCount() == 13);
        assertEquals("comment 1", textAt(rows, 12, R.id.tv_comment));
        assertEquals(1, call("GET", "get_authors_for_vote/?vote_type=1&post_id=" + post.getString("id"), null)
                .getJSONObject("message").getJSONArray("authors").length());
    }

    @Test
    public void likingSelectsTheIconCountsOneMoreAndTheLikesOpenTheLikers() throws Exception {
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        textAt(rows, 0, R.id.tv_post);
        View icon = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_likes);
        assertFalse(icon.isSelected());

        icon.performClick();
        // Selection and count change at once on the click, before the server answers. The waits
        // below check that the server's answer leaves both in place, neither doubled nor reset.
        assertTrue(icon.isSelected());
        assertEquals("1", textAt(rows, 0, R.id.tv_likes));
        waitFor(() -> call("GET", "get_authors_for_vote/?vote_type=1&post_id=" + post.getString("id"), null)
                .getJSONObject("message").getJSONArray("authors").length() == 1);
        waitFor(() -> "1".equals(textAt(rows, 0, R.id.tv_likes)) && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_likes).isSelected());

        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_likes).performClick();
        // Peeked, not taken, so that startNext can still launch the same intent afterwards.
        Intent likers = shadowOf(detail).peekNextStartedActivity();
        assertEquals(1, likers.getIntExtra(Constants.EXTRA_VOTES_TYPE, 0));
        VoteListActivity voters = startNext(detail);
        assertEquals("People who liked this", ((TextView) voters.findViewById(R.id.tv_popup_header)).getText().toString());
        final RecyclerView people = list(voters.getWindow().getDecorView(), R.id.rv_vote_list);
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        // The signed-in reader is listed with " (You)" after the name.
        assertEquals("Reader (You)", textAt(people, 0, R.id.tv_username));
        voters.onBack(null);
        assertTrue(voters.isFinishing());
    }

    @Test
    public void aCommentGoesThirdInTheListAndAnEmptyOneIsRefused() throws Exception {
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // With no comments, the header reads "Comments" without a number.
        assertEquals("Comments", textAt(rows, 1, R.id.textView));
        View box = rows.findViewHolderForAdapterPosition(1).itemView;

        // An empty box is refused with a toast, and nothing is sent.
        box.findViewById(R.id.iv_send_reply).performClick();
        assertEquals("Please enter a comment to post", ShadowToast.getTextOfLatestToast());
        ((EditText) box.findViewById(R.id.et_post)).setText("Count me in");
        box.findViewById(R.id.iv_send_reply).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("Comment posted successfully", ShadowToast.getTextOfLatestToast());
        // The new comment appears at row 2, right under the header, and the header count becomes
        // "1 Comments".
        assertEquals("Count me in", textAt(rows, 2, R.id.tv_comment));
        assertEquals("1 Comments", textAt(rows, 1, R.id.textView));
        assertEquals(1, call("GET", "get_comments/?post_id=" + post.getString("id"), null)
                .getJSONObject("message").getJSONArray("comments").length());

        // A draft is typed into the comment box before the like, to check that the refresh after
        // the like's answer keeps the text.
        final EditText next = (EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.et_post);
        next.setText("Bringing snacks");
        textAt(rows, 0, R.id.tv_post);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_likes).performClick();
        waitFor(() -> call("GET", "get_authors_for_vote/?vote_type=1&post_id=" + post.getString("id"), null)
                .getJSONObject("message").getJSONArray("authors").length() == 1);
        // Sleeps and then drains the main looper, so that any late rebind lands before the draft
        // is checked.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Bringing snacks", textAt(rows, 1, R.id.et_post));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuReportsThePostAndSharesAScreenshotWithItsLink() throws Exception {
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        shadowOf(detail).clickMenuItem(R.id.report);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Reporting answers with a dialog, not a toast. Only the start of its message is fixed
        // here.
        assertTrue(message.getText().toString().startsWith("Thank you. The post has been reported"));

        shadowOf(detail).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text ends with the post's deep link, built from Constants.DEEPLINK_POST and
        // the id, and the stream is a non-empty image file.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.DEEPLINK_POST + post.getString("id")));
        assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void thePictureTheAuthorAndTheCategoryOpenTheirScreens() throws Exception {
        String picture = uploadPicture("src/main/res/drawable-xhdpi/page1.png");
        // The post is replaced by one with an uploaded picture and the category "4", sent as a
        // string.
        post = call("POST", "create_post/", new JSONObject().put("demail", "writer" + place[0] + "@mail.example")
                .put("lat", "" + place[0]).put("lng", "" + place[1]).put("message", "Look").put("img_url", picture)
                .put("cats", new org.json.JSONArray().put("4"))).getJSONObject("message").getJSONObject("post");
        PostDetailActivity detail = openPost();
        final RecyclerView rows = list(detail.getWindow().getDecorView(), R.id.lv_comments);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        textAt(rows, 0, R.id.tv_post);
        View card = rows.findViewHolderForAdapterPosition(0).itemView;

        card.findViewById(R.id.postImage).performClick();
        Intent image = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(picture, image.getStringExtra(Constants.EXTRA_IMGPATH));
        card.findViewById(R.id.tv_username).performClick();
        Intent author = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(post.getJSONObject("author").getString("id"), author.getStringExtra(Constants.EXTRA_USERID));
        card.findViewById(R.id.tv_category).performClick();
        Intent category = shadowOf(detail).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The category id comes through as the int 4 even though it was sent as the string "4". -1
        // would mean the extra was missing.
        assertEquals(4, category.getIntExtra(Constants.EXTRA_CATID, -1));
    }

    @Test
    public void aDownVoteThroughTheApiShowsAmongTheDislikers() throws Exception {
        // A bare Activity is enough to host CommunicationManager, so the down vote is sent without
        // any post screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final JSONObject[] answer = new JSONObject[1];
        CommunicationManager.getInstance(host).downVote(new ResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }

            @Override
            public void onFailure(int req_code, VolleyError volleyError) {
            }

            // Only this two-argument callback records the answer. The one-element array lets the
            // inner class hand the answer back to the waiting test.
            @Override
            public void onResponse(int requestCode, JSONObject jsonObject) {
                answer[0] = jsonObject;
            }
        }, CommunicationManager.RequestType.NO_DIALOG_ON_FAIL, me, post.getString("id"));
        waitFor(() -> answer[0] != null);
        // The server's answer already counts the new down vote on the post.
        assertEquals(1, answer[0].getJSONObject("message").getJSONObject("post").getInt("down_votes"));

        VoteListActivity voters = Robolectric.buildActivity(VoteListActivity.class, new Intent(app(), VoteListActivity.class)
                .putExtra(Constants.EXTRA_VOTES_TYPE, Constants.TYPE_DISLIKES).putExtra(Constants.EXTRA_POSTID, post.getString("id"))).setup().get();
        assertEquals("People who disliked this", ((TextView) voters.findViewById(R.id.tv_popup_header)).getText().toString());
        final RecyclerView people = list(voters.getWindow().getDecorView(), R.id.rv_vote_list);
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        assertEquals("Reader (You)", textAt(people, 0, R.id.tv_username));
        // The system back press also closes the list, as onBack(null) did in the likes test.
        voters.onBackPressed();
        assertTrue(voters.isFinishing());
    }

    @Test
    public void searchAsksFromThreeLettersMarksOneselfAndOpensAProfile() throws Exception {
        // A per-run token built from the place, for example place[0] = 52.52 gives 52.52*10+1000 =
        // 1525.2, cut to 1525, so "Qx1525". Older users from earlier runs do not match it.
        String token = "Qx" + (int) (place[0] * 10 + 1000);
        JSONObject other = createUser("other." + token + "@mail.example", "Other " + token);
        storeUser("self." + token + "@mail.example", "Self " + token);
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        EditText text = (EditText) search.findViewById(R.id.et_search);
        final RecyclerView people = list(search.getWindow().getDecorView(), R.id.rv_search);

        text.setText("Qx");
        // "Qx" is only two letters, so no search is sent. Sleeping and draining the looper shows
        // that no late answer fills the list.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, people.getAdapter().getItemCount());
        // The query is lower case while the names are mixed case, so the search ignores case. Both
        // users come back: the other user first, the signed-in user last with " (You)".
        text.setText(token.toLowerCase());
        waitFor(() -> people.getAdapter().getItemCount() == 2);
        assertEquals("Other " + token, textAt(people, 0, R.id.tv_username));
        assertEquals("Self " + token + " (You)", textAt(people, 1, R.id.tv_username));
        android.text.Spanned name = (android.text.Spanned) ((TextView) people.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_username)).getText();
        Object[] marks = name.getSpans(0, name.length(), android.text.style.BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        // The highlight covers just the token after "Other ", up to the end of the name.
        assertEquals("Other ".length(), name.getSpanStart(marks[0]));
        assertEquals(name.length(), name.getSpanEnd(marks[0]));

        text.setText("other " + token);
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        people.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(other.getString("id"), profile.getStringExtra(Constants.EXTRA_USERID));
        // Clearing the text empties the list at once, without waiting for any answer.
        text.setText("");
        assertEquals(0, people.getAdapter().getItemCount());
        search.click(null);
        assertTrue(search.isFinishing());
    }

    @Test
    public void aLateAnswerForAnEarlierSearchDoesNotReplaceTheLaterOne() throws Exception {
        String token = "Qz" + (int) (place[0] * 10 + 1000);
        createUser("first." + token + "@mail.example", "Ann " + token);
        createUser("second." + token + "@mail.example", "Ann " + token + "x");
        Link link = new Link();
        Constants.URL = link.url;
        // Answers to the exact query for the token are slowed. The trailing "&" keeps the later
        // query, token plus "x", from matching this rule.
        link.slow = "query=" + token.toLowerCase() + "&";
        UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        EditText text = (EditText) search.findViewById(R.id.et_search);
        final RecyclerView people = list(search.getWindow().getDecorView(), R.id.rv_search);

        text.setText(token.toLowerCase());
        // Typed right after the first query, so the slowed answer to the first arrives after the
        // answer to the second.
        text.setText(token.toLowerCase() + "x");
        Link.await(link.answered, 2);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first query would match both users. One row, with the "x" name, means the late
        // answer was dropped.
        assertEquals(1, people.getAdapter().getItemCount());
        assertEquals("Ann " + token + "x", textAt(people, 0, R.id.tv_username).toString());
    }
}
