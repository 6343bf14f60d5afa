/*
 * Checks the rules that the app's screens rely on: how GlobalData turns JSON into posts, authors,
 * categories and comment rows, how it finds categories and picks colours, how it reads the image
 * host's answer, how LocalBuzzPreferences keeps the recent-history list, and how
 * VoteListAdapter.highlight marks matches. GlobalData is a shared singleton and the preferences
 * sit in a static field, so setUp clears both before every test. Each assertion fixes an exact
 * value, so a change in defaults, skipping or ordering shows up here first.
 */
package com.callavik;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.callavik.adapter.VoteListAdapter;
import com.callavik.models.Author;
import com.callavik.models.BaseModel;
import com.callavik.models.Category;
import com.callavik.models.Post;
import com.callavik.utils.GlobalData;
import com.callavik.utils.LocalBuzzPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.callavik.TestSupport.app;
import static org.junit.Assert.*;

/** The rules the jobs rest on: GlobalData's parsers and lookups, the recent history, highlight. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Taken again after the clear in every setUp, so no test sees lists filled by another test.
     */
    private GlobalData gd;

    @Before
    public void setUp() {
        // Drops the static preferences holder, so history written by an earlier test is not read
        // back through it.
        LocalBuzzPreferences.mPreference = null;
        GlobalData.getInstance().clearGlobalData();
        gd = GlobalData.getInstance();
    }

    @Test
    public void parsersFillDefaultsAndSkipOrKeepBadElements() throws Exception {
        // The author is a plain string here, not an object, so the parser leaves author null. The
        // counts are missing from the JSON and come back as 0, not null.
        Post post = gd.getPost(new JSONObject("{\"id\":3,\"msg\":\"hi\",\"author\":\"nobody\"}"));
        assertEquals(3, (int) post.id);
        assertEquals(0, (int) post.up_votes);
        assertEquals(0, (int) post.down_votes);
        assertEquals(0, (int) post.comment_count);
        assertNull(post.author);
        assertEquals(0, (int) gd.getAuthor(new JSONObject("{\"title\":\"Ann\"}")).post_count);

        // The middle element is not an object. The post parsers drop it, while the comment and
        // author parsers keep a row for it.
        JSONArray mixed = new JSONArray("[{\"id\":1},\"bad\",{\"id\":2}]");
        Author author = new Author();
        List<Post> posts = gd.getPosts(mixed, author);
        assertEquals(2, posts.size());
        // The author passed in is attached to every parsed post. Index 1 is the post built from
        // {"id":2}, because "bad" was skipped.
        assertSame(author, posts.get(1).author);
        Category category = new Category();
        List<BaseModel> rows = gd.getPostsBaseWithCategoryInit(mixed, category);
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).modelType);
        assertSame(category, rows.get(1).post.category);
        List<BaseModel> comments = gd.getCommentsBase(mixed);
        // Three rows, one per element: the row for "bad" stays in place with a null comment, so
        // positions match the array.
        assertEquals(3, comments.size());
        assertNull(comments.get(1).comment);
        assertEquals(2, gd.getAuthorBase(mixed).get(2).modelType);
    }

    @Test
    public void categoriesAreFoundByIdAndTitleAndColoursByKey() throws Exception {
        gd.getCategories(new JSONArray("[{\"id\":1,\"title\":\"Buzz\"},{\"id\":2,\"title\":\"Food\"}]"));
        assertEquals("Food", gd.getCategoryFromId(2).title);
        assertNull(gd.getCategoryFromId(9));
        // The title lookup ignores case, so "fOOD" finds "Food". An unknown title gives null, as
        // an unknown id does.
        assertEquals(2, gd.getCategoryFromTitle("fOOD").id);
        assertNull(gd.getCategoryFromTitle("Sport"));
        gd.getCategories(new JSONArray());
        assertTrue(gd.mCategoryList.isEmpty());

        // Each key maps to a fixed colour, and the empty key has its own. The same key always
        // gives the same colour, so an author's badge keeps its colour across screens.
        assertEquals(Color.parseColor("#f58559"), gd.pickColor(""));
        assertEquals(Color.parseColor("#673AB7"), gd.pickColor("a"));
        assertEquals(gd.pickColor("Ann"), gd.pickColor("Ann"));
    }

    @Test
    public void theImageHostsAnswerGivesTheAddressOnlyWithStatus200() throws Exception {
        assertEquals("http://i/1.jpg", gd.getImageUrl("{\"status_code\":200,\"data\":{\"thumb_url\":\"http://i/1.jpg\"}}"));
        // status_code is accepted both as the number 200 and as the string "200".
        assertEquals("http://i/1.jpg", gd.getImageUrl("{\"status_code\":\"200\",\"data\":{\"thumb_url\":\"http://i/1.jpg\"}}"));
        assertNull(gd.getImageUrl("{\"status_code\":400,\"data\":{}}"));
        // A body that is not JSON is not turned into null: getImageUrl throws JSONException, and
        // callers must handle it.
        try {
            gd.getImageUrl("<html>");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void recentHistoryKeepsTwentyIdsNewestFirstWithoutRepeats() {
        LocalBuzzPreferences preferences = LocalBuzzPreferences.getInstance(app());
        assertNull(preferences.getRecentHistoryList());
        // 21 ids are added to a list capped at 20. The oldest, "1", falls off, leaving 21 at index
        // 0 down to 2 at index 19.
        for (int id = 1; id <= 21; id++)
            preferences.addToRecentHistoryList(String.valueOf(id));
        String[] ids = preferences.getRecentHistoryList().split(",");
        assertEquals(20, ids.length);
        assertEquals("21", ids[0]);
        assertEquals("2", ids[19]);

        // "5" already sat at index 16. Re-adding it moves it to the front instead of adding a
        // copy, so the length stays 20. 6 slides to index 16 and 4 stays at 17.
        preferences.addToRecentHistoryList("5");
        ids = preferences.getRecentHistoryList().split(",");
        assertEquals(20, ids.length);
        assertEquals("5", ids[0]);
        assertEquals("4", ids[17]);
        preferences.clearRecentHistory();
        assertNull(preferences.getRecentHistoryList());
    }

    @Test
    public void highlightMarksEveryMatchIgnoringAccentsAndCase() {
        // The accent on "é" is ignored, so "cafe" matches, and the span covers the four characters
        // of "Café".
        Spanned cafe = (Spanned) VoteListAdapter.highlight("cafe", "Café Bar");
        BackgroundColorSpan[] spans = cafe.getSpans(0, cafe.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, cafe.getSpanStart(spans[0]));
        assertEquals(4, cafe.getSpanEnd(spans[0]));

        // Three case-insensitive matches: "An" in "Anna", "an" in "and" and "an" in "Dan".
        Spanned twice = (Spanned) VoteListAdapter.highlight("an", "Anna and Dan");
        assertEquals(3, twice.getSpans(0, twice.length(), BackgroundColorSpan.class).length);
        // Matches do not overlap. After "aa" at 0, the single "a" left cannot match again.
        Spanned aa = (Spanned) VoteListAdapter.highlight("aa", "aaa");
        assertEquals(1, aa.getSpans(0, 3, BackgroundColorSpan.class).length);
        // When nothing matches, or the query is empty, plain text comes back with no spans at all.
        assertFalse(VoteListAdapter.highlight("zz", "Anna") instanceof Spanned);
        assertFalse(VoteListAdapter.highlight("", "Anna") instanceof Spanned);
    }
}
