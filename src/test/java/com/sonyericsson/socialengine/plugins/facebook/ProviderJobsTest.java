/*
 * Runs each provider job once through the ContentResolver against DATA served with page size 2. It
 * checks rows, extras, update counts, started activities and broadcasts. DATA holds Graph answers
 * keyed by path, plus fql/ entries named after FQL tables; photo() and video() build its items.
 * start() must run before any query so that the server and the account exist.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonymobile.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** One short test a job of the provider, as the host calls it. */
public class ProviderJobsTest extends HostTestCase {
    static final String VA = "UNIQUE_ID_VIDEO_ALBUM";

    /**
     * A photo from Anna (id 100) whose source ends in .jpg and whose only image is 130x90.
     */
    static String photo(String id) {
        return "{\"id\":\"" + id + "\",\"source\":\"http://p/" + id + ".jpg\",\"from\":{\"id\":\"100\","
                + "\"name\":\"Anna\"},\"images\":[{\"source\":\"http://p/" + id + "_s.jpg\","
                + "\"width\":130,\"height\":90}]}";
    }

    /**
     * A video from Anna. Its first format has the native filter at 1280x720, which listsTheVideos
     * expects to supply width and image_url. The source file name sets the MIME type, so v1.mp4
     * gives video/mp4.
     */
    static String video(String id, String source) {
        return "{\"id\":\"" + id + "\",\"source\":\"http://v/" + source + "\",\"from\":{\"id\":\"100\","
                + "\"name\":\"Anna\"},\"created_time\":\"2012-03-05T10:00:00+0000\",\"format\":["
                + "{\"filter\":\"native\",\"width\":1280,\"height\":720,\"picture\":\"http://v/n.jpg\"},"
                + "{\"filter\":\"130x130\",\"width\":130,\"height\":73,\"picture\":\"http://v/t.jpg\"}]}";
    }

    /**
     * Two videos, so the video album reports nbr_photos 2.
     */
    static final String VIDEOS = "[" + video("V1", "v1.mp4") + "," + video("V2", "v2.mov") + "]";

    /**
     * A2 has no count, and P1 is in both A1 and me/photos. The fql/comment rows include C9 on P2,
     * so comment lists must filter by object. The stream rows link nf_photos to photos 501 and
     * 502, and nf_video to videos 901 and 902 posted by users 200 and 300.
     */
    static final String DATA = "{"
            + "\"me/albums\":[{\"id\":\"A1\",\"name\":\"Lund\",\"count\":3},{\"id\":\"A2\"}],"
            + "\"A1\":{\"id\":\"A1\",\"name\":\"Lund\",\"count\":3},"
            + "\"me/videos\":" + VIDEOS + ",\"V1\":" + video("V1", "v1.mp4") + ","
            + "\"A1/photos\":[" + photo("P1") + "," + photo("P2") + "," + photo("P3") + "],"
            + "\"P1\":" + photo("P1") + ",\"me/photos\":[" + photo("P1") + "," + photo("P4") + "],"
            + "\"P1/likes\":[{\"id\":\"200\",\"name\":\"Bo\"},{\"id\":\"300\",\"name\":\"Cy\"}],"
            + "\"200\":{\"id\":\"200\",\"name\":\"Bo\"},"
            + "\"C1\":{\"id\":\"C1\",\"message\":\"Hi\",\"from\":{\"id\":\"300\",\"name\":\"Cy\"}},"
            + "\"fql/comment\":[{\"id\":\"C2\",\"object_id\":\"P1\",\"text\":\"Later\",\"fromid\":200,"
            + "\"time\":20},{\"id\":\"C1\",\"object_id\":\"P1\",\"text\":\"Hi\",\"fromid\":300,\"time\":10},"
            + "{\"id\":\"C9\",\"object_id\":\"P2\",\"text\":\"Other\",\"fromid\":300,\"time\":5}],"
            + "\"fql/user\":[{\"uid\":200,\"name\":\"Bo\"},{\"uid\":300,\"name\":\"Cy\"}],"
            + "\"fql/photo\":[{\"object_id\":\"P1\",\"like_info\":{\"user_likes\":true}},"
            + "{\"object_id\":\"501\",\"src\":\"http://p/f.jpg\",\"owner\":200,\"images\":[{\"source\":"
            + "\"http://p/f1.jpg\",\"width\":99,\"height\":66}]},{\"object_id\":\"502\",\"src\":"
            + "\"http://p/g.jpg\",\"owner\":300,\"images\":[{\"source\":\"http://p/g1.jpg\"}]}],"
            + "\"fql/like\":[{\"object_id\":\"V1\",\"user_id\":100}],"
            + "\"fql/stream_filter\":[{\"name\":\"Photos\",\"filter_key\":\"nf_photos\"},"
            + "{\"name\":\"Video\",\"filter_key\":\"nf_video\"}],"
            + "\"fql/stream\":[{\"filter_key\":\"nf_photos\",\"app_data\":{\"images\":\"[\\\"501\\\"]\"}},"
            + "{\"filter_key\":\"nf_photos\",\"app_data\":{\"images\":\"[\\\"502\\\"]\"}},"
            + "{\"filter_key\":\"nf_video\",\"actor_id\":200,\"attachment\":{\"fb_object_id\":\"901\","
            + "\"media\":[{\"src\":\"http://v/k.jpg\",\"video\":{\"source_url\":\"http://v/k.mp4\"}}]}},"
            + "{\"filter_key\":\"nf_video\",\"actor_id\":300,\"attachment\":{\"fb_object_id\":\"902\","
            + "\"media\":[{\"src\":\"http://v/c.jpg\",\"video\":{\"source_url\":\"http://v/c.mov\"}}]}}]}";

    void start() throws Exception {
        // Page size 2 splits the three photos of A1 into a page of two and a page of one.
        serve(DATA, 2);
        signIn(TOKEN);
    }

    @Test
    public void listsAlbumsWithTheVideoAlbumAndAnEmptyCursorWhenUnchanged() throws Exception {
        start();
        Cursor albums = query("albums");
        String etag = albums.getExtras().getString("etag_out");
        // The album made for the videos comes last and is titled with the app's own string
        // resource.
        albums.moveToLast();
        assertEquals(mApp.getString(R.string.album_fbi_folder_videos_txt), albums.getString(1));
        assertEquals(Arrays.asList("A1", "A2", VA), column(albums, "_id"));
        // Sending the etag back unchanged yields a cursor with no rows rather than null.
        assertEquals(0, query("albums?etag_in=" + Uri.encode(etag)).getCount());
    }

    @Test
    public void readsOneAlbumAndTheVideoAlbumSummary() throws Exception {
        start();
        assertEquals(Arrays.asList("Lund"), column("albums/A1", "title"));
        Cursor videoAlbum = query("albums/" + VA);
        videoAlbum.moveToFirst();
        assertEquals(VA, videoAlbum.getString(0));
        // nbr_photos of the video album counts the two entries of me/videos.
        assertEquals("2", videoAlbum.getString(videoAlbum.getColumnIndex("nbr_photos")));
    }

    @Test
    public void pagesThePhotosOfAnAlbum() throws Exception {
        start();
        Cursor first = query("albums/A1/photos");
        String more = first.getExtras().getString("more_token");
        String etag = first.getExtras().getString("etag_out");
        // The first page holds P1 and P2 and carries a more_token. The second page holds P3 and
        // has no token, because the list ends there.
        assertEquals(Arrays.asList("P1", "P2"), column(first, "_id"));
        Cursor second = query("albums/A1/photos?more_token=" + Uri.encode(more));
        assertNull(second.getExtras().getString("more_token"));
        assertEquals(Arrays.asList("P3"), column(second, "_id"));
        // The first page's etag marks the listing unchanged. Asking the video album for photos
        // gives zero rows.
        assertEquals(0, query("albums/A1/photos?etag_in=" + Uri.encode(etag)).getCount());
        assertEquals(0, query("albums/" + VA + "/photos").getCount());
    }

    @Test
    public void listsTheVideosOfTheVideoAlbumOnly() throws Exception {
        start();
        Cursor videos = query("albums/" + VA + "/videos");
        videos.moveToFirst();
        // The native format supplies image_url and width, so width is 1280 rather than the 130 of
        // the smaller format.
        assertEquals("http://v/n.jpg", videos.getString(videos.getColumnIndex("image_url")));
        assertEquals("1280", videos.getString(videos.getColumnIndex("width")));
        assertEquals(Arrays.asList("http://v/v1.mp4", "http://v/v2.mov"),
                column(videos, "content_url"));
        // An ordinary album has no videos, so the same path on A1 gives zero rows.
        assertEquals(0, query("albums/A1/videos").getCount());
    }

    @Test
    public void readsOnePhotoAndOneVideo() throws Exception {
        start();
        assertEquals(Arrays.asList("image/jpeg"), column("albums/A1/photos/P1", "mime_type"));
        // A video can also be reached under me_videos, and its MIME type follows the .mp4 of its
        // source.
        assertEquals(Arrays.asList("video/mp4"), column("me_videos/V1", "mime_type"));
    }

    @Test
    public void listsMyPhotosAndVideosWithTheirOwner() throws Exception {
        start();
        assertEquals(Arrays.asList("P1", "P4"), column("me_photos", "_id"));
        assertEquals(Arrays.asList("Anna", "Anna"), column("me_videos", "owner_name"));
    }

    @Test
    public void listsFriendsRecentPhotosWithTheirOwners() throws Exception {
        start();
        // The nf_photos stream entries name photos 501 and 502. fql/photo gives their owners, 200
        // and 300, and fql/user turns those into Bo and Cy.
        Cursor photos = query("contacts_recent_photos");
        photos.moveToFirst();
        assertEquals("501", photos.getString(0));
        assertEquals(Arrays.asList("Bo", "Cy"), column(photos, "owner_name"));
        // This proxy fails only the FQL query on the photo table, returning an empty unsuccessful
        // GraphResponse, and passes other requests to the inherited HTTP client. The provider then
        // returns null rather than a partial list.
        ProxyUtil.injectTestProxy(new FacebookProxy() {
            @Override
            public GraphResponse getGraphRequest(String path, Map<String, String> params,
                    String etag, String token) throws IOException {
                return params.get("q").contains("FROM photo") ? new GraphResponse()
                        : super.getGraphRequest(path, params, etag, token);
            }
        });
        assertNull(query("contacts_recent_photos"));
    }

    @Test
    public void listsFriendsRecentVideosWithTheirPosters() throws Exception {
        start();
        Cursor videos = query("contacts_recent_videos");
        videos.moveToFirst();
        // Rows are keyed by each attachment's fb_object_id, and owner_name comes from the actor_id
        // of the stream entry.
        assertEquals("901", videos.getString(0));
        assertEquals(Arrays.asList("Bo", "Cy"), column(videos, "owner_name"));
    }

    @Test
    public void listsCommentsOldestFirstAndReadsOne() throws Exception {
        start();
        Cursor comments = query("me_photos/P1/comments");
        comments.moveToFirst();
        // FQL time 10 is in seconds, so the column holds 10000 milliseconds.
        assertEquals("10000", comments.getString(comments.getColumnIndex("date_created")));
        // C1 (time 10, by Cy) comes before C2 (time 20, by Bo), and C9 on P2 is left out.
        assertEquals(Arrays.asList("Cy", "Bo"), column(comments, "owner_name"));
        assertEquals(Arrays.asList("Hi"), column("albums/A1/photos/P1/comments/C1", "message"));
    }

    @Test
    public void listsLikesAndReadsOne() throws Exception {
        start();
        // The likes come from P1/likes even though P1 is reached here through
        // contacts_recent_photos.
        assertEquals(Arrays.asList("Bo", "Cy"), column("contacts_recent_photos/P1/likes", "owner_name"));
        assertEquals(Arrays.asList("200"), column("me_photos/P1/likes/200", "_id"));
    }

    @Test
    public void tellsMyLikeOfAPhotoAndOfAVideo() throws Exception {
        start();
        // P1 has user_likes true in fql/photo and V1 has a row in fql/like. P2 and V2 have no
        // rows, which reads as false.
        assertEquals(Arrays.asList("true"), column("albums/A1/photos/P1/my_like", "is_liked"));
        assertEquals(Arrays.asList("false"), column("albums/A1/photos/P2/my_like", "is_liked"));
        assertEquals(Arrays.asList("true"), column("me_videos/V1/my_like", "is_liked"));
        assertEquals(Arrays.asList("false"), column("me_videos/V2/my_like", "is_liked"));
    }

    @Test
    public void postsACommentOnlyWithAMessage() throws Exception {
        start();
        Uri comments = Uri.parse(BASE + "me_photos/P1/comments");
        ContentValues values = new ContentValues();
        values.put("message", "Nice");
        // A successful insert returns the comments URI extended by the new comment's id, here
        // P1_1. Without a message the insert returns null.
        assertEquals(Uri.parse(BASE + "me_photos/P1/comments/P1_1"),
                mApp.getContentResolver().insert(comments, values));
        assertNull(mApp.getContentResolver().insert(comments, new ContentValues()));
    }

    @Test
    public void likesAndUnlikesOnlyWithIsLiked() throws Exception {
        start();
        // Each update reports 1 row when is_liked is present, whether liking or unliking, and 0
        // with empty values.
        assertEquals(1, like("albums/A1/photos/P1/my_like", true));
        assertEquals(1, like("me_videos/V1/my_like", false));
        assertEquals(0, mApp.getContentResolver().update(Uri.parse(BASE + "me_videos/V1/my_like"),
                new ContentValues(), null, null));
    }

    int like(String path, Boolean liked) {
        ContentValues values = new ContentValues();
        values.put("is_liked", liked);
        return mApp.getContentResolver().update(Uri.parse(BASE + path), values, null, null);
    }

    @Test
    public void reportsTheStatusAndStartsSignInWithoutAToken() throws Exception {
        start();
        // enabled is 1 while the account has a token and 0 once the token is invalidated.
        assertEquals(Arrays.asList("1"), column("meta_data", "enabled"));
        mAccounts.invalidateAuthToken(Utils.ACCOUNT_TYPE, TOKEN);
        assertEquals(Arrays.asList("0"), column("meta_data", "enabled"));
        // An update without enabled changes nothing and starts no activity.
        assertEquals(0, mApp.getContentResolver().update(Uri.parse(BASE + "meta_data"),
                new ContentValues(), null, null));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        ContentValues enable = new ContentValues();
        enable.put("enabled", true);
        mApp.getContentResolver().update(Uri.parse(BASE + "meta_data"), enable, null, null);
        Intent signIn = shadowOf(mApp).getNextStartedActivity();
        // The sign-in activity is started from the application context, which Android requires to
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without a token, a listing returns null and starts the sign-in activity again.
        assertNull(query("albums"));
        assertNotNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void broadcastsInvalidTokenWhenTheGraphRejectsIt() throws Exception {
        serve(DATA, 2);
        // GraphStandIn accepts only TOKEN, so the Graph refuses every call made with this one.
        signIn("refused");
        assertNull(query("albums/A1/photos"));
        assertEquals(0, like("me_photos/P1/my_like", true));
        // The failed query and the failed like each broadcast INVALID_TOKEN once.
        assertEquals(Arrays.asList("com.sonyericsson.facebook.intent.action.INVALID_TOKEN",
                "com.sonyericsson.facebook.intent.action.INVALID_TOKEN"), broadcastActions());
    }
}
