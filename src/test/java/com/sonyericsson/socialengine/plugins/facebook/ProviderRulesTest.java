/*
 * Checks the rules the provider's jobs rely on: where paging stops, how next-page parameters are
 * decoded, etag handling across two lists, thumbnail and format choice, time conversion, skipping
 * items without a MIME type, caching of the stream filter key, and quoting in FQL. Some tests
 * serve twice or inject a proxy to change what the Graph answers between calls.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.sonymobile.facebook.proxy.api.FacebookProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that the provider's jobs rest on. */
public class ProviderRulesTest extends HostTestCase {

    private static String photo(String id, String source, String... sizes) {
        StringBuilder images = new StringBuilder();
        for (String size : sizes) {
            String[] wh = size.split("x");
            images.append(images.length() == 0 ? "" : ",").append("{\"source\":\"http://p/" + size
                    + ".jpg\",\"width\":" + wh[0] + ",\"height\":" + wh[1] + "}");
        }
        return "{\"id\":\"" + id + "\",\"source\":\"http://p/" + source + "\",\"images\":[" + images
                + "]}";
    }

    /**
     * Fetches three pages in a row, each after the first passing the previous page's more_token,
     * and returns the three tokens. Every page must return a cursor.
     */
    private List<String> more(String path) {
        List<String> tokens = new ArrayList<String>();
        String token = "";
        for (int page = 0; page < 3; page++) {
            Cursor cursor = query(path + (page == 0 ? "" : "?more_token=" + Uri.encode(token)));
            token = cursor.getExtras().getString("more_token");
            tokens.add(token);
            cursor.close();
        }
        return tokens;
    }

    @Test
    public void pagingStopsAtTheThirdSingleRowPageInARow() throws Exception {
        // Page size 1 over four photos: the first two pages carry a token, but the third returns
        // none even though P4 is still unread.
        serve("{\"A1/photos\":[" + photo("P1", "1.jpg", "9x9") + "," + photo("P2", "2.jpg", "9x9")
                + "," + photo("P3", "3.jpg", "9x9") + "," + photo("P4", "4.jpg", "9x9") + "]}", 1);
        signIn(TOKEN);
        List<String> tokens = more("albums/A1/photos");
        assertNotNull(tokens.get(0));
        assertNotNull(tokens.get(1));
        assertNull(tokens.get(2));
    }

    @Test
    public void nextPageParametersComeBackAsTheGraphEncodedThem() throws Exception {
        final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
        // Every request is recorded and answered with an empty page whose next link carries a
        // percent-encoded after value. No server is started, because every request goes to this
        // proxy.
        ProxyUtil.injectTestProxy(new FacebookProxy() {
            @Override
            public GraphResponse getGraphRequest(String path, Map<String, String> params,
                    String etag, String token) {
                sent.add(new HashMap<String, String>(params));
                GraphResponse page = new GraphResponse();
                page.success = true;
                page.content = "{\"data\":[],\"paging\":{\"next\":"
                        + "\"http://graph/A1/photos?after=a%2Bb%26c%3D\"}}";
                return page;
            }
        });
        signIn(TOKEN);
        more("albums/A1/photos");
        // The second request must carry after decoded once, as a+b&c=, which the client's own
        // URLEncoder step turns back into a%2Bb%26c%3D.
        assertEquals("a+b&c=", sent.get(1).get("after"));
    }

    @Test
    public void albumsEtagRefetchesBothWhenOnlyTheVideosChanged() throws Exception {
        serve(ProviderJobsTest.DATA, 2);
        signIn(TOKEN);
        Cursor before = query("albums");
        String etag = before.getExtras().getString("etag_out");
        before.close();
        // A second server, with only V1 in me/videos, takes over facebook.graph.url. The albums
        // themselves are unchanged.
        serve(ProviderJobsTest.DATA.replace(ProviderJobsTest.VIDEOS,
                "[" + ProviderJobsTest.video("V1", "v1.mp4") + "]"), 2);
        Cursor after = query("albums?etag_in=" + Uri.encode(etag));
        // Only the videos differ, yet the etag changes and the full album list of three rows comes
        // back instead of an empty cursor.
        assertNotEquals(etag, after.getExtras().getString("etag_out"));
        assertEquals(Arrays.asList("1", "3", "0"), column(after, "nbr_photos"));
    }

    @Test
    public void thumbnailIsNearest180AndVideosFallBackToTheLastFormat() throws Exception {
        // For each photo, the expected thumbnail is the image whose height is nearest 180: 213 for
        // P1, 180 for P2 and 87 for P3.
        serve("{\"A1/photos\":[" + photo("P1", "1.jpg", "720x480", "480x320", "320x213", "130x87")
                + "," + photo("P2", "2.jpg", "640x480", "135x180", "130x98")
                + "," + photo("P3", "3.jpg", "100x75", "130x87", "50x30") + "],"
                + "\"me/videos\":[{\"id\":\"V1\",\"source\":\"http://v/1.mp4\",\"format\":["
                + "{\"filter\":\"130x130\",\"width\":130,\"picture\":\"http://v/s.jpg\"},"
                + "{\"filter\":\"480x480\",\"width\":480,\"picture\":\"http://v/m.jpg\"}]}]}", 5);
        signIn(TOKEN);
        assertEquals(Arrays.asList("http://p/320x213.jpg", "http://p/135x180.jpg",
                "http://p/130x87.jpg"), column("albums/A1/photos", "thumb_url"));
        Cursor videos = query("me_videos");
        videos.moveToFirst();
        assertEquals("480", videos.getString(videos.getColumnIndex("width")));
        assertEquals(Arrays.asList("http://v/m.jpg"), column(videos, "image_url"));
    }

    @Test
    public void timeStampsBecomeMillisecondsAndUnparseableOnesZero() throws Exception {
        serve("{\"A1\":{\"id\":\"A1\",\"created_time\":\"2012-03-05T10:00:00+0000\","
                + "\"updated_time\":\"yesterday\"}}", 2);
        signIn(TOKEN);
        Cursor album = query("albums/A1");
        album.moveToFirst();
        // 2012-03-05T10:00:00+0000 is 1330941600 seconds after the epoch, hence 1330941600000 ms.
        // The value yesterday cannot be parsed and gives 0.
        assertEquals("1330941600000", album.getString(album.getColumnIndex("date_created")));
        assertEquals("0", album.getString(album.getColumnIndex("date_updated")));
    }

    @Test
    public void itemWithoutAGuessableMimeTypeIsSkippedInAListAndFailsAlone() throws Exception {
        String unknown = photo("PX", "x.unknown", "9x9");
        // PX's source ends in .unknown, so no MIME type can be guessed from it.
        serve("{\"A1/photos\":[" + photo("P1", "1.jpg", "9x9") + "," + unknown + "],\"PX\":"
                + unknown + "}", 5);
        signIn(TOKEN);
        // The list keeps P1 and drops PX, while reading PX on its own returns null.
        assertEquals(Arrays.asList("P1"), column("albums/A1/photos", "_id"));
        assertNull(query("albums/A1/photos/PX"));
    }

    @Test
    public void streamFilterKeyIsLookedUpOnceThenCached() throws Exception {
        serve(ProviderJobsTest.DATA, 2);
        signIn(TOKEN);
        assertEquals(Arrays.asList("501", "502"), column("contacts_recent_photos", "_id"));
        // The replacement hits only the stream_filter row, because the stream rows have more
        // fields after nf_photos. If the key were looked up again, no stream row would match
        // changed and the list would differ.
        serve(ProviderJobsTest.DATA.replace("\"filter_key\":\"nf_photos\"}",
                "\"filter_key\":\"changed\"}"), 2);
        assertEquals(Arrays.asList("501", "502"), column("contacts_recent_photos", "_id"));
    }

    @Test
    public void quoteInAnIdIsEscapedInTheFqlLiteral() throws Exception {
        serve("{\"fql/comment\":[{\"id\":\"Q1\",\"object_id\":\"it's\",\"time\":1}],"
                + "\"fql/user\":[]}", 2);
        signIn(TOKEN);
        // The object id it's holds a single quote. The comment list finds Q1 only if that quote is
        // escaped inside the FQL string literal.
        assertEquals(Arrays.asList("Q1"), column("me_photos/it's/comments", "_id"));
    }
}
