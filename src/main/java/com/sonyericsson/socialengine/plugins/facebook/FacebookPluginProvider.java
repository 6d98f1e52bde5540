/*
 * Serves Facebook albums, photos, videos, comments and likes as cursors: a static UriMatcher maps
 * each content URI to a Graph or FQL request made through FacebookProxy with a token from
 * ProxyUtil. query picks a default column set, decodes paging and ETag state from the URI, turns
 * each JSON item into one row through per-column handlers, and puts etag_out and more_token into
 * the cursor extras. insert posts a comment; update sets or clears the user's like or prompts
 * sign-in. A missing token starts sign-in, a rejected one broadcasts an invalidation intent, and
 * failed queries return null rather than partial data.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.sonyericsson.socialengine.plugins.facebook.ProxyUtil.InvalidTokenException;
import com.sonyericsson.socialengine.plugins.facebook.ProxyUtil.NoTokenException;
import com.sonymobile.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the static matcher, the filter-key cache and the test context, no state is kept
 * between calls. Paging and revalidation state therefore travel only in the request URI (etag_in,
 * more_token) and in the extras of the returned cursor (etag_out, more_token), and each entry
 * point fetches its own token and proxy.
 */
public final class FacebookPluginProvider extends ContentProvider {
    /**
     * Filled once by the static block and then only read. Every entry point switches on its codes,
     * and a URI that matches no pattern gives NO_MATCH, which falls to the default branches and
     * produces no result.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes for the URI tree. Photo and video paths under the same parent share their
     * comment and like codes, so the id helpers, the projections and the comment and like branches
     * treat both media kinds alike.
     */
    private static final int ALL_ALBUMS = 1;
    private static final int SINGLE_ALBUM = 2;
    private static final int ALL_PHOTOS_OF_AN_ALBUM = 3;
    private static final int SINGLE_PHOTO_OF_AN_ALBUM = 4;
    private static final int ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM = 5;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM = 6;
    private static final int SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM = 7;
    private static final int ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM = 8;
    private static final int SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM = 9;
    private static final int ALL_VIDEOS_OF_AN_ALBUM = 10;
    private static final int SINGLE_VIDEO_OF_AN_ALBUM = 11;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM = 12;
    private static final int ALL_PHOTOS_OF_ME = 13;
    private static final int SINGLE_PHOTO_OF_ME = 14;
    private static final int ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME = 15;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_ME = 16;
    private static final int SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME = 17;
    private static final int ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME = 18;
    private static final int SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME = 19;
    private static final int ALL_VIDEOS_OF_ME = 20;
    private static final int SINGLE_VIDEO_OF_ME = 21;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_ME = 22;
    private static final int ALL_PHOTOS_OF_CONTACTS_RECENT = 23;
    private static final int SINGLE_PHOTO_OF_CONTACTS_RECENT = 24;
    private static final int ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT = 25;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT = 26;
    private static final int ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT = 27;
    private static final int SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT = 28;
    private static final int ALL_VIDEOS_OF_CONTACTS_RECENT = 29;
    private static final int SINGLE_VIDEO_OF_CONTACTS_RECENT = 30;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT = 31;
    private static final int SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT = 32;
    private static final int META_DATA = 35;

    /**
     * Target size for thumbnails: getJSONObjectWithMatchingSize compares the longer side of each
     * image with this value and prefers the smallest image that exceeds it.
     */
    private static final int MIN_THUMB_WIDTH = 180;
    /**
     * Sent as the fields parameter of photo Graph requests; it covers every key that
     * handlePhotoFields and handleForeignMediaFields read, so adding a column that needs another
     * key means adding that key here too.
     */
    private static final String PHOTO_FIELDS
            = "id,from,name,picture,source,height,width,images,created_time,updated_time";

    private static final String ID = "id";
    private static final String UPLOADED = "uploaded";
    /**
     * Id of the synthetic album that groups the user's uploaded videos. isVideoAlbum compares
     * album path segments with it so that album requests for it are sent to me/videos instead of
     * to an album id.
     */
    private static final String VIDEO_ALBUM_MADEUP_ID = "UNIQUE_ID_VIDEO_ALBUM";
    private static final String FQL_RESULT_SET = "fql_result_set";
    /**
     * Names of the two sub-queries in every FQL multi-query. The response holds one entry per
     * sub-query, carrying its name and its rows under fql_result_set, and getNamedJSONSubArray
     * finds the rows by these names; the second sub-query refers to the first as #q1.
     */
    private static final String SUB_QUERY_1 = "q1";
    private static final String SUB_QUERY_2 = "q2";
    private static final String FROM = "from";
    private static final String FROM_ID = "fromid";
    private static final String TIME = "time";
    private static final String USER_ID = "uid";
    private static final String USER_LIKES = "user_likes";
    private static final String USER_ID_FULL = "user_id";
    private static final String PICTURE = "picture";
    private static final String NAME = "name";
    private static final String SOURCE = "source";
    private static final String IMAGES = "images";
    private static final String CREATED_TIME = "created_time";
    private static final String UPDATED_TIME = "updated_time";
    private static final String SRC = "src";
    private static final String CAPTION = "caption";
    private static final String CREATED = "created";
    private static final String MODIFIED = "modified";
    private static final String OWNER = "owner";
    private static final String VIDEO = "video";
    private static final String APP_DATA = "app_data";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String SOURCE_URL = "source_url";
    private static final String MESSAGE = "message";
    private static final String TEXT = "text";
    private static final String LIKE_INFO = "like_info";
    private static final String OBJECT_ID = "object_id";
    private static final String MEDIA = "media";
    private static final String ATTACHMENT = "attachment";
    private static final String METHOD = "method";
    private static final String NATIVE = "native";
    private static final String COUNT = "count";
    private static final String TYPE = "type";

    private static final String Q = "q";
    private static final String FQL = "fql";
    private static final String FIELDS = "fields";
    private static final String FORMAT_JSON = "json";
    private static final String FORMAT = "format";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String PAGING = "paging";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String DATA = "data";
    private static final String NEXT = "next";
    /**
     * Fallback values handed to getFilterKeyForFilter; they are used as the stream filter key
     * whenever the stream_filter lookup finds no filter with the wanted name or fails.
     */
    private static final String APP_DATA_AS_FILTER = "app_2305272732";
    private static final String ALBUM_FILTER = "Photos";
    private static final String FILTER = "filter";
    private static final String FILTER_KEY = "filter_key";
    private static final String ACTOR_ID = "actor_id";
    private static final String VIDEO_ATTACHMENT = "app_2392950137";
    private static final String VIDEO_FILTER = "Video";
    private static final String OAUTH_EXCEPTION = "OAuthException";

    /**
     * Extra query keys appended to the next-page link by handlePaging and stripped again by
     * parsePaging; they carry the two paging counts from one page request to the next.
     */
    private static final String LAST_COUNT = "_SoMC_unique_last_count_";
    private static final String ONE_COUNT = "_SoMC_unique_one_count_";

    /**
     * Keys in the cursor extras: etag_out holds the validator the caller sends back as etag_in,
     * and more_token the encoded next page, which the caller sends back as a query parameter of
     * the same name.
     */
    private static final String ETAG_OUT = "etag_out";
    private static final String MORE_TOKEN = "more_token";

    /**
     * Placeholder for a missing part of the combined ALL_ALBUMS etag. NO_ETAGS is the combined
     * string when neither the albums nor the videos request returned an etag; in that case no
     * etag_out is written at all.
     */
    private static final String NO_ETAG = "NO_ETAG";
    private static final String NO_ETAGS = NO_ETAG + "\r\n" + NO_ETAG;
    private static final String TAG_SEPARATOR = "\r\n";

    /**
     * Positions in Uri.getPathSegments(). For albums/A/photos/P/comments/C the segments are
     * albums, A, photos, P, comments, C, so the album id is at 1, the photo at 3 and the comment
     * at 5; under me_photos/P/comments/C the photo is at 1 and the comment at 3. The same offsets
     * hold for likes.
     */
    private static final int INDEX_OF_ALBUM_ID_SEGMENT = 1;
    private static final int INDEX_OF_ALBUM_PATH_PHOTO_ID_SEGMENT = 3;
    private static final int INDEX_OF_ME_PHOTOS_PATH_PHOTO_ID_SEGMENT = 1;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_PHOTO_ID_SEGMENT = 1;
    private static final int INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT = 5;
    private static final int INDEX_OF_ME_PHOTOS_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT = 5;
    private static final int INDEX_OF_ME_PHOTOS_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT = 3;
    /**
     * Returned by getNativeIndexFromFormat when the item has no format array; handleVideoFields
     * then finds no native format object and falls back to "0" for width and height.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * Formatted with MessageFormat and a user id to give the profile picture URL used in every
     * owner_thumb column; an empty id still produces a URL.
     */
    private static final String PROFILE_THUMB_URL_PATTERN
            = "https://graph.facebook.com/{0}/picture";
    /**
     * Relative Graph paths for posting a comment or a like on an object, each formatted with the
     * photo or video id taken from the URI.
     */
    private static final String POST_PHOTO_COMMENT_URL_PATTERN = "{0}/comments";
    private static final String POST_PHOTO_LIKE_URL_PATTERN = "{0}/likes";
    /**
     * FQL rows give times in seconds while cursor date columns hold milliseconds, so FQL times are
     * multiplied by this; 1330941600 becomes 1330941600000, and a missing time (optLong gives 0)
     * stays 0.
     */
    private static final long SECONDS_MILLIS_FACTOR = 1000L;
    // The time zone offset is parsed from the text and applied to the date.
    private static final String FACEBOOK_TIME_STAMPS_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";
    /**
     * Slots of the two-element paging array and the number of consecutive single-row pages after
     * which handlePaging stops offering a next page.
     */
    private static final int ONE_COUNT_IDX = 1;
    private static final int ONE_COUNT_THRESHOLD = 2;
    private static final int LAST_COUNT_IDX = 0;
    /**
     * With an OAuthException error type in a 400 response, this code makes checkToken throw
     * InvalidTokenException; other error codes are left to the normal unsuccessful-response path.
     */
    private static final int INVALID_TOKEN_ERROR_CODE = 190;
    /**
     * Caps both the LIMIT of the friends' stream queries and the number of image ids
     * parseInputForPhotoStreamData collects across all stream rows.
     */
    private static final int MAX_NEW_FROM_FRIENDS_ITEMS = 50;

    /**
     * Maps a stream filter name to its filter_key, shared by all provider instances and threads
     * through the synchronized wrapper. Only keys found by a successful lookup are stored, so
     * after a failed lookup the next query tries again.
     */
    private static final Map<String, String> sFilterKeyCache
            = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Context used for testing.
     */
    static Context sMockedContext = null; // NOPMD

    static {
        final String allAlbumsPattern = "albums";
        MATCHER.addURI(Utils.AUTHORITY, allAlbumsPattern, ALL_ALBUMS);
        final String singleAlbumPattern = allAlbumsPattern + "/*";
        MATCHER.addURI(Utils.AUTHORITY, singleAlbumPattern, SINGLE_ALBUM);
        buildCommonMatcher(singleAlbumPattern + "/photos",
                ALL_PHOTOS_OF_AN_ALBUM, SINGLE_PHOTO_OF_AN_ALBUM,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM);
        buildCommonMatcher(singleAlbumPattern + "/videos",
                ALL_VIDEOS_OF_AN_ALBUM, SINGLE_VIDEO_OF_AN_ALBUM,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM,
                SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM);
        // The me_ and contacts_recent_ roots have no album level, so their photo, comment and like
        // ids sit two segments earlier than under albums, matching the separate index constants.
        buildCommonMatcher("me_photos",
                ALL_PHOTOS_OF_ME, SINGLE_PHOTO_OF_ME,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME,
                MY_LIKE_FOR_A_PHOTO_OF_ME, SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME, SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME);
        buildCommonMatcher("me_videos",
                ALL_VIDEOS_OF_ME, SINGLE_VIDEO_OF_ME,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME,
                MY_LIKE_FOR_A_VIDEO_OF_ME, SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME, SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME);
        buildCommonMatcher("contacts_recent_photos",
                ALL_PHOTOS_OF_CONTACTS_RECENT, SINGLE_PHOTO_OF_CONTACTS_RECENT,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT,
                SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT);
        buildCommonMatcher("contacts_recent_videos",
                ALL_VIDEOS_OF_CONTACTS_RECENT, SINGLE_VIDEO_OF_CONTACTS_RECENT,
                ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT,
                SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT,
                SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT);
        MATCHER.addURI(Utils.AUTHORITY, "meta_data", META_DATA);
    }

    private static void buildCommonMatcher(final String allPhotosPattern, final int allPhotos,
            final int singlePhoto, final int allComments, final int myLike, final int singleComment,
            final int allLikes, final int singleLike) {
        MATCHER.addURI(Utils.AUTHORITY, allPhotosPattern, allPhotos);
        final String singlePhotoPattern = allPhotosPattern + "/*";
        MATCHER.addURI(Utils.AUTHORITY, singlePhotoPattern, singlePhoto);
        final String allCommentsPattern = singlePhotoPattern + "/comments";
        MATCHER.addURI(Utils.AUTHORITY, allCommentsPattern, allComments);
        final String myLikePattern = singlePhotoPattern + "/my_like";
        MATCHER.addURI(Utils.AUTHORITY, myLikePattern, myLike);
        final String singleCommentPattern = allCommentsPattern + "/*";
        MATCHER.addURI(Utils.AUTHORITY, singleCommentPattern, singleComment);
        final String allLikesPattern = singlePhotoPattern + "/likes";
        MATCHER.addURI(Utils.AUTHORITY, allLikesPattern, allLikes);
        final String singleLikePattern = allLikesPattern + "/*";
        MATCHER.addURI(Utils.AUTHORITY, singleLikePattern, singleLike);
    }

    /**
     * Nothing is prepared here; each operation fetches the token and the proxy when it runs, so a
     * token that appears or disappears later is picked up on the next call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns a cursor with the given or default projection and, where a response supplied them,
     * etag_out and more_token in its extras. It returns null when the URI has no default
     * projection and none was given, when no token exists, when the request is unsuccessful before
     * any cursor exists, or when an I/O, JSON, parse or token error occurs.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projectionIn, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        OnlineCursor cursor = null;
        final int match = MATCHER.match(uri);
        // A caller-supplied projection must use only column names the row handlers recognize; each
        // handler appends a value only for the names it knows, so an unknown name would leave the
        // row shorter than the projection.
        final String[] projection = projectionIn != null ?
                projectionIn : getDefaultProjectionForMatch(match);
        if (projection != null) {
            // Only tests whether a token can be obtained; unlike other queries, a missing token
            // reports enabled as 0 here and does not open the sign-in activity.
            if (match == META_DATA) {
                boolean fbiEnabled;
                try {
                    ProxyUtil.getAccessToken(getContext());
                    fbiEnabled = true;
                } catch (final NoTokenException e) {
                    fbiEnabled = false;
                }
                cursor = handleMetadataQuery(projection, fbiEnabled);
            } else {
                try {
                    // The token is fetched before any request, so a NoTokenException skips the
                    // whole switch and reaches the outer catch without any network call.
                    final String token = ProxyUtil.getAccessToken(getContext());
                    final FacebookProxy facebookProxy = ProxyUtil.getProxy();
                    String photoId = null;
                    final List<String> pathSegments = uri.getPathSegments();
                    FacebookProxy.GraphResponse response;
                    String commentId = null;
                    String likeId = null;

                    // Validator taken from an earlier cursor's etag_out. When the proxy reports
                    // success without content, no rows are built and the returned cursor carries
                    // only the new etag, so the caller can keep its cached rows.
                    final String etag = uri.getQueryParameter("etag_in");

                    // Paging state: slot LAST_COUNT_IDX holds the previous page's row count and
                    // ONE_COUNT_IDX the run of single-row pages, with -1 meaning first page.
                    // parsePaging fills both from the more_token and returns the remaining
                    // next-page parameters, which become the request parameters.
                    int[] pagingCounts = { -1, -1 };
                    Map<String, String> requestParams = parsePaging(uri, pagingCounts);
                    try {
                        switch (match) {
                            case ALL_ALBUMS:
                                String etagMeAlbums = NO_ETAG;
                                String etagMeVideosUploaded = NO_ETAG;
                                String etagAlbums = NO_ETAG;
                                String etagVideo = NO_ETAG;
                                boolean newAlbumsData = false;
                                boolean newVideoData = false;
                                // The ALL_ALBUMS etag is two etags in one, for me/albums and for
                                // the uploaded videos; a part that is absent or NO_ETAG comes back
                                // as null, which sends that request without a validator.
                                Pair<String, String> etagPair = splitConcatenatedEtag(etag);
                                etagMeAlbums = etagPair.first;
                                etagMeVideosUploaded = etagPair.second;

                                // Rows are only built when content came back, and only then is
                                // newAlbumsData set, which decides how the videos request below is
                                // made.
                                response = facebookProxy.getGraphRequest("me/albums",
                                        requestParams, etagMeAlbums, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = addAllPhotoAlbumsToAlbumsCursor(cursor, response.content,
                                                projection, pagingCounts);
                                        newAlbumsData = true;
                                    }
                                    etagAlbums = response.etag;
                                }
                                // A null response or an invalid-token error throws here,
                                // abandoning the cursor built so far through the catch below.
                                checkToken(response);
                                // This key marks the me/videos request as asking for uploaded
                                // videos, the set that forms the synthetic video album.
                                requestParams.put(TYPE, UPLOADED);
                                // When albums came back in full, the videos are fetched without a
                                // validator so the synthetic video album row joins the same
                                // cursor; otherwise the stored videos etag is sent and an
                                // unchanged video set adds no row.
                                if (newAlbumsData) {
                                    response = facebookProxy.getGraphRequest("me/videos",
                                            requestParams, null, token);
                                } else {
                                    response = facebookProxy.getGraphRequest("me/videos",
                                            requestParams, etagMeVideosUploaded, token);
                                }
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        // A malformed videos body only drops the video album row;
                                        // the album rows already in the cursor are kept and
                                        // newVideoData is still set.
                                        try {
                                            cursor = addSingleVideoAlbumToAlbumsCursor(cursor,
                                                    response.content, projection);
                                        } catch (final JSONException e) {
                                            // no-op.
                                        }
                                        newVideoData = true;
                                    }
                                    etagVideo = response.etag;
                                }
                                checkToken(response);
                                if (!newAlbumsData && newVideoData) {
                                    // No change in albums, but change in videos.
                                    // Have to ask for albums without etag
                                    response = facebookProxy.getGraphRequest("me/albums",
                                            requestParams, null, token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = addAllPhotoAlbumsToAlbumsCursor(cursor, response.content,
                                                    projection, pagingCounts);
                                        }
                                        etagAlbums = response.etag;
                                    } else {
                                        // A failed albums re-fetch writes NO_ETAG for the albums
                                        // part, so the next call sends no albums validator and
                                        // fetches the albums in full again.
                                        etagAlbums = NO_ETAG;
                                    }
                                }
                                // Example: albums etag a1 and no videos etag give a1, CR LF,
                                // NO_ETAG, which is Base64 URL-safe encoded as etag_out;
                                // splitConcatenatedEtag reverses this on the next call. When both
                                // parts are NO_ETAG nothing is written.
                                final String etagConcat = etagAlbums + TAG_SEPARATOR + etagVideo;
                                if (!NO_ETAGS.equals(etagConcat)) {
                                    final String etagEncoded = Base64.encodeToString(
                                            etagConcat.getBytes(), Base64.URL_SAFE);
                                    cursor = handleETag(cursor, projection, etagEncoded);
                                }
                                checkToken(response);
                                break;
                            case ALL_PHOTOS_OF_AN_ALBUM:
                                // Segment 1 of albums/A/photos is the album id A.
                                String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                // The synthetic video album has no photos, so an empty cursor with
                                // the projection is returned without a request.
                                if (isVideoAlbum(albumId)) {
                                    cursor = new OnlineCursor(projection);
                                } else {
                                    if (requestParams == null) {
                                        requestParams = new HashMap<String, String>();
                                    }
                                    // Without this field list the photo objects would lack the
                                    // keys the row handlers read, such as images for thumb_url.
                                    requestParams.put(FIELDS, PHOTO_FIELDS);
                                    response = facebookProxy.getGraphRequest(
                                            albumId + "/photos", requestParams, etag, token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = addAllPhotosOfAnAlbumToPhotosCursor(cursor,
                                                    response.content, projection, pagingCounts);
                                        }
                                        // Called on every successful response, so an unchanged
                                        // resource still yields an empty cursor carrying the new
                                        // etag.
                                        cursor = handleETag(cursor, projection, response.etag);
                                    }
                                    checkToken(response);
                                }
                                break;
                            // A real album id is fetched directly; the synthetic video album is
                            // summarized from the uploaded videos list instead.
                            case SINGLE_ALBUM:
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                if (!isVideoAlbum(albumId)) {
                                    response = facebookProxy.getGraphRequest(
                                            albumId, requestParams, etag, token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = addSinglePhotoAlbumToAlbumsCursor(cursor,
                                                    response.content, projection);
                                        }
                                        cursor = handleETag(cursor, projection, response.etag);
                                    }
                                } else {
                                    // The video album is built from the uploaded videos.
                                    requestParams.put(TYPE, UPLOADED);
                                    response = facebookProxy.getGraphRequest("me/videos",
                                            requestParams, etag, token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = addSingleVideoAlbumToAlbumsCursor(cursor,
                                                    response.content, projection);
                                        }
                                        cursor = handleETag(cursor, projection, response.etag);
                                    }
                                }
                                checkToken(response);
                                break;
                            case ALL_VIDEOS_OF_AN_ALBUM:
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                // Only the synthetic album has videos; any real album id yields an
                                // empty cursor without a request.
                                if (isVideoAlbum(albumId)) {
                                    requestParams.put(TYPE, UPLOADED);
                                    response = facebookProxy.getGraphRequest("me/videos",
                                            requestParams, etag, token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = addAllVideosOfAnAlbumToVideosCursor(cursor, response.content,
                                                    projection, pagingCounts);
                                        }
                                        cursor = handleETag(cursor, projection, response.etag);
                                    }
                                    checkToken(response);
                                } else {
                                    cursor = new OnlineCursor(projection);
                                }
                                break;
                            // Photos are fetched by their own id, so the album, me and
                            // contacts_recent paths differ only in where getPhotoIdForMatch finds
                            // that id.
                            case SINGLE_PHOTO_OF_AN_ALBUM:
                            case SINGLE_PHOTO_OF_ME:
                            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                requestParams.put(FIELDS, PHOTO_FIELDS);
                                // photoId is always null at this point, so the helper reads the id
                                // from the path position for this match code.
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                response = facebookProxy.getGraphRequest(
                                        photoId, requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForSinglePhotoOfAnAlbum(
                                                response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // Videos are fetched without the photo field list; handleVideoFields
                            // reads the format array, source and times from the object as
                            // returned.
                            case SINGLE_VIDEO_OF_AN_ALBUM:
                            case SINGLE_VIDEO_OF_ME:
                            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                response = facebookProxy.getGraphRequest(
                                        photoId, requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForSingleVideoOfAnAlbum(
                                                response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // The me_photos list uses the same photo field list as album photos
                            // but adds owner columns, filled from each photo's from object.
                            case ALL_PHOTOS_OF_ME:
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                requestParams.put(FIELDS, PHOTO_FIELDS);
                                response = facebookProxy.getGraphRequest("me/photos",
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForAllMePhotos(
                                            response.content, projection, pagingCounts);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // Fetches me/videos with only the paging parameters; rows come from
                            // parseInputForAllMeVideos, which adds owner columns.
                            case ALL_VIDEOS_OF_ME:
                                response = facebookProxy.getGraphRequest("me/videos",
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForAllMeVideos(
                                            response.content, projection, pagingCounts);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME:
                            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                // The photo or video id is taken from its path position for the
                                // matched root; comments of both media kinds use the same query.
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                // Comments and the names of their authors are fetched in one
                                // FQL multi-query.
                                String fqlSubQuery = "SELECT id, text, fromid, time FROM comment "
                                        + " WHERE object_id='" + escapeFqlLiteral(photoId)
                                        + "' ORDER BY time DESC "
                                        + "LIMIT 101";
                                // escapeFqlLiteral stops a quote or backslash in the id from
                                // ending the quoted literal early. q1 returns up to 101 comments
                                // newest first, and q2 looks up the names of their authors through
                                // #q1, so one request yields both the comments and the names.
                                String fqlSubQueryName1 = SUB_QUERY_1;
                                String fqlSubQuery2 = "SELECT uid, name FROM user "
                                        + " WHERE uid IN (SELECT fromid FROM #" + fqlSubQueryName1
                                        + ")";
                                String fqlSubQueryName2 = SUB_QUERY_2;
                                // The multi-query is a JSON object mapping each sub-query name to
                                // its text; JSONObject.quote escapes quotes and backslashes so
                                // each FQL text stays a valid JSON string, giving the shape
                                // {"q1":"SELECT …","q2":"SELECT …"}.
                                String batch = "{" + JSONObject.quote(fqlSubQueryName1) + ":"
                                        + JSONObject.quote(fqlSubQuery) + ","
                                        + JSONObject.quote(fqlSubQueryName2) + ":"
                                        + JSONObject.quote(fqlSubQuery2) + "}";
                                requestParams.put(Q, batch);
                                response = facebookProxy.getGraphRequest(FQL,
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForAllCommentsOfAPhotoOfAnAlbum(
                                                response.content, projection, pagingCounts);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // A single comment is read as a Graph object, so its fields (from,
                            // message, created_time) differ from the FQL comment rows used for the
                            // list.
                            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME:
                            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                                commentId = getCommentIdForMatch(commentId, match, pathSegments);
                                response = facebookProxy.getGraphRequest(commentId,
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForSingleCommentOfAPhotoOfAnAlbum(
                                                response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME:
                            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                                // Likes of the media item are listed through its likes edge; each
                                // like row takes its id and name from the liking user.
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                response = facebookProxy.getGraphRequest(
                                        photoId + "/likes", requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForAllLikesOfAPhotoOfAnAlbum(
                                                response.content, projection, pagingCounts);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // The like id comes from the path, for example L in
                            // me_photos/P/likes/L, and is fetched as a Graph object.
                            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME:
                            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                                likeId = getLikeIdForMatch(likeId, match, pathSegments);
                                response = facebookProxy.getGraphRequest(likeId,
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForSingleLikeOfAPhotoOfAnAlbum(
                                                response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // The photo table's like_info carries user_likes for the current user,
                            // so a single FQL row answers whether the user likes the photo.
                            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case MY_LIKE_FOR_A_PHOTO_OF_ME:
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                String fqlQuery = "SELECT " + LIKE_INFO + " FROM photo WHERE "
                                + OBJECT_ID + "='" + escapeFqlLiteral(photoId) + "'";
                                requestParams.put(Q, fqlQuery);
                                response = facebookProxy.getGraphRequest(FQL, requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForMyLikeForAMediaItemFQL(
                                            response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // For videos the like table is filtered to the current user, so any
                            // returned row means liked and an empty result means not liked.
                            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case MY_LIKE_FOR_A_VIDEO_OF_ME:
                                photoId = getPhotoIdForMatch(photoId, match, pathSegments);
                                // Use FQL with selection user_id = me() to check
                                // for having liked item.
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                fqlQuery = "SELECT " + USER_ID_FULL + " FROM like"
                                        + " WHERE " + OBJECT_ID + "='" + escapeFqlLiteral(photoId) + "' AND "
                                        + USER_ID_FULL + "=me()";
                                requestParams.put(Q, fqlQuery);
                                response = facebookProxy.getGraphRequest(FQL, requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForMyLikeForAVideoFQL(
                                                response.content, projection);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            // Two requests: a stream query finds image ids posted by friends under
                            // the Photos filter, then a multi-query fetches those photos and their
                            // owners' names.
                            case ALL_PHOTOS_OF_CONTACTS_RECENT:
                                String photoFilterKey = getFilterKeyForFilter(facebookProxy,
                                        ALBUM_FILTER, APP_DATA_AS_FILTER);
                                requestParams = new HashMap<String, String>();
                                // Max 50 results
                                fqlQuery = "SELECT " + APP_DATA + "." + IMAGES
                                        + " FROM stream WHERE " + FILTER_KEY + "='" + photoFilterKey
                                        + "' AND is_hidden=0 AND " + ACTOR_ID + " IN"
                                        + " (SELECT uid2 FROM friend"
                                        + " WHERE uid1 = me()) LIMIT "
                                        + MAX_NEW_FROM_FRIENDS_ITEMS;
                                // The filter key comes from getFilterKeyForFilter and is inserted
                                // into the query as returned.
                                requestParams.put(Q, fqlQuery);
                                response = facebookProxy.getGraphRequest(FQL, requestParams, etag, token);
                                // The stream response decides the etag and, with the photo query,
                                // success; hasResponse and outEtag keep them because response is
                                // reused for the second request.
                                boolean hasResponse = false;
                                String images = null;
                                String outEtag = null;
                                if (response != null && response.success) {
                                    hasResponse = true;
                                    if (response.content != null) {
                                        images = parseInputForPhotoStreamData(response.content);
                                    }
                                    outEtag = response.etag;
                                }
                                // The photo query runs only when at least one image id was found;
                                // otherwise the cursor stays null until handleETag below makes an
                                // empty one.
                                if (hasResponse && images != null && images.length() > 0) {
                                    requestParams = new HashMap<String, String>();
                                    fqlSubQuery = "SELECT object_id, caption, images, created, "
                                            + "modified, src, owner FROM photo"
                                            + " WHERE " + OBJECT_ID + " IN (" + images + ")";
                                    fqlSubQueryName1 = SUB_QUERY_1;
                                    fqlSubQuery2 = "SELECT " + USER_ID + "," + NAME + " FROM user"
                                            + " WHERE " + USER_ID + " IN (SELECT "
                                            + OWNER + " FROM #" + fqlSubQueryName1 + ")";
                                    fqlSubQueryName2 = SUB_QUERY_2;
                                    // Unlike the comments batch, the sub-query texts are inserted
                                    // without JSON quoting, so they must contain no double quote
                                    // or backslash; the ids and constant names placed in them
                                    // satisfy this.
                                    batch = "{\"" + fqlSubQueryName1 + "\":\"" + fqlSubQuery + "\",\""
                                            + fqlSubQueryName2 + "\":\"" + fqlSubQuery2 + "\"}";
                                    requestParams.put(Q, batch);
                                    // Sent without a validator so photo details always come back;
                                    // freshness is judged only by the stream query, whose etag
                                    // becomes etag_out.
                                    response = facebookProxy.getGraphRequest(FQL, requestParams, null,
                                            token);
                                    if (response != null && response.success) {
                                        if (response.content != null) {
                                            cursor = parseInputForAllRecentPhotoUploads(
                                                    response.content, projection, pagingCounts);
                                        }
                                    } else {
                                        hasResponse = false;
                                    }
                                }
                                // After a successful stream query the cursor gets that etag even
                                // when no image ids were found; after a failed stream or photo
                                // query the cursor stays null and the query returns null.
                                if (hasResponse) {
                                    cursor = handleETag(cursor, projection, outEtag);
                                }
                                // Checks the last response made, which is the photo multi-query
                                // when one was sent and the stream query otherwise.
                                checkToken(response);
                                break;
                            // One multi-query: q1 reads friends' stream posts under the Video
                            // filter with their attachment and times, and q2 fetches the posters'
                            // names through #q1.
                            case ALL_VIDEOS_OF_CONTACTS_RECENT:
                                String filterKey = getFilterKeyForFilter(facebookProxy,
                                        VIDEO_FILTER, VIDEO_ATTACHMENT);
                                if (requestParams == null) {
                                    requestParams = new HashMap<String, String>();
                                }
                                // Max 50 results.
                                // Get attachment info and details
                                fqlSubQuery = "SELECT " + ATTACHMENT + "," + ACTOR_ID + ","
                                        + CREATED_TIME + "," + UPDATED_TIME + " FROM stream"
                                        + " WHERE " + FILTER_KEY + "='" + filterKey
                                        + "' AND is_hidden=0 AND " + ACTOR_ID
                                        + " IN (SELECT uid2 FROM friend WHERE uid1 = me()) LIMIT "
                                        + MAX_NEW_FROM_FRIENDS_ITEMS;
                                fqlSubQueryName1 = SUB_QUERY_1;
                                // Get friends names
                                fqlSubQuery2 = "SELECT " + USER_ID + "," + NAME + " FROM user"
                                        + " WHERE " + USER_ID + " IN (SELECT " + ACTOR_ID
                                        + " FROM #" + fqlSubQueryName1 + ")";
                                fqlSubQueryName2 = SUB_QUERY_2;
                                batch = "{\"" + fqlSubQueryName1 + "\":\"" + fqlSubQuery + "\""
                                        + ",\"" + fqlSubQueryName2 + "\":\"" + fqlSubQuery2 + "\"}";
                                // Request parameters here still hold any next-page parameters from
                                // parsePaging, to which the multi-query is added.
                                requestParams.put(Q, batch);
                                response = facebookProxy.getGraphRequest(FQL,
                                        requestParams, etag, token);
                                if (response != null && response.success) {
                                    if (response.content != null) {
                                        cursor = parseInputForAllRecentVideoUploads(
                                                response.content, projection, pagingCounts);
                                    }
                                    cursor = handleETag(cursor, projection, response.etag);
                                }
                                checkToken(response);
                                break;
                            default:
                                break;
                        }
                    } catch (final MalformedURLException e) {
                        cursor = handleException(cursor, uri, e);
                    } catch (final IOException e) {
                        cursor = handleException(cursor, uri, e);
                    } catch (final JSONException e) {
                        cursor = handleException(cursor, uri, e);
                    } catch (final ParseException e) {
                        cursor = handleException(cursor, uri, e);
                    } catch (final InvalidTokenException e) {
                        cursor = handleException(cursor, uri, e);
                        invalidateFacebookToken();
                    }
                } catch (final NoTokenException e) {
                    handleNoTokenException(e);
                }
            }
        }

        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * Only the three comment-list URIs accept inserts, and only when values hold a message. The
     * comment is posted to {photoId}/comments and the result is the request URI with the new
     * comment id appended, e.g. me_photos/123/comments and id 456 give me_photos/123/comments/456.
     * Every failure returns null.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri uriToNewlyInsertedRow = null;
        try {
            final int match = MATCHER.match(uri);
            switch (match) {
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME:
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                    if (values.containsKey(MESSAGE)) {
                        try {
                            final String token = ProxyUtil.getAccessToken(getContext());
                            final FacebookProxy facebookProxy = ProxyUtil.getProxy();
                            FacebookProxy.GraphResponse response;
                            final List<String> pathSegments = uri.getPathSegments();
                            final String photoId = getPhotoIdForMatch(null, match, pathSegments);
                            final String url = MessageFormat.format(POST_PHOTO_COMMENT_URL_PATTERN,
                                    photoId);
                            final Map<String, String> parameters = new HashMap<String, String>();
                            // format=json is sent with the message so the response body can be
                            // parsed for the new comment id.
                            parameters.put(MESSAGE, values.getAsString(MESSAGE));
                            parameters.put(FORMAT, FORMAT_JSON);
                            response = facebookProxy.post(url, parameters, token);
                            if (response != null && response.success) {
                                if (response.content != null) {
                                    uriToNewlyInsertedRow = parseOutputForCommentInsert(uri,
                                            response.content);
                                }
                            }
                            // Runs after the row URI is built, so an invalid-token error still
                            // broadcasts the invalidation intent but the URI already built is
                            // returned.
                            checkToken(response);
                        } catch (final NoTokenException e) {
                            handleNoTokenException(e);
                        } catch (final InvalidTokenException e) {
                            invalidateFacebookToken();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (final JSONException e) {
            // No row inserted.
        } catch (final IOException e) {
            // No row inserted.
        }
        return uriToNewlyInsertedRow;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int nbrOfRowsDeleted = 0;
        final int match = MATCHER.match(uri);
        switch (match) {
            default:
                break;
        }
        return nbrOfRowsDeleted;
    }

    /**
     * The six my_like codes take an is_liked value and report one row only when the like post
     * succeeds. meta_data with enabled true fetches the token, so a missing one opens sign-in. I/O
     * errors, IllegalArgumentException and a missing token leave the count at 0.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        int nbrOfRowsUpdated = 0;
        final int match = MATCHER.match(uri);
        try {
            switch (match) {
                case MY_LIKE_FOR_A_PHOTO_OF_ME:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_VIDEO_OF_ME:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                    // The proxy is obtained before checking values, so a URI without is_liked
                    // still calls ProxyUtil.getProxy but sends nothing.
                    final FacebookProxy facebookProxy = ProxyUtil.getProxy();
                    if (values.containsKey("is_liked")) {
                        final boolean setLike = values.getAsBoolean("is_liked");
                        final Uri setUri = setMyLike(match, uri, setLike, facebookProxy);
                        if (setUri != null) {
                            // It was success
                            nbrOfRowsUpdated = 1;
                        }
                    }
                    break;
                case META_DATA:
                    final boolean enabled = Boolean.TRUE.equals(values.getAsBoolean("enabled"));
                    // If enabled, trigger a sign in if needed.
                    if (enabled) {
                        ProxyUtil.getAccessToken(getContext());
                    }
                    break;
                default:
                    break;
            }
        } catch (final IOException e) {
            // Nothing is updated.
        } catch (final IllegalArgumentException e) {
            // Nothing is updated.
        } catch (final NoTokenException e) {
            handleNoTokenException(e);
        }
        return nbrOfRowsUpdated;
    }

    /**
     * Display activity to login to facebook platform.
     *
     * @param e
     *            Needed to help correct the NoTokenException activity
     */
    private void handleNoTokenException(final NoTokenException e) {
        // The sign-in intent may be null, in which case nothing is shown. FLAG_ACTIVITY_NEW_TASK
        // is needed because a provider's context is not an activity, and Android requires that
        // flag to start an activity from such a context.
        if (e.authIntent != null) {
            e.authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(e.authIntent);
        }
    }

    /**
     * Closes any partly built cursor to release its rows and returns null, which query then passes
     * to the caller.
     */
    private OnlineCursor handleException(final OnlineCursor cursor, final Uri uri,
            final Exception e) {
        OnlineCursor cursorLocal = cursor;
        if (cursorLocal != null) {
            cursorLocal.close();
            cursorLocal = null;
        }
        return cursorLocal;
    }

    /**
     * Column sets per match code. Lists of me and contacts_recent media and of me videos carry
     * owner_name and owner_thumb, album photo lists and single items do not, and videos add
     * content_url. An unknown code yields null, which makes query return null unless the caller
     * gave a projection.
     */
    private String[] getDefaultProjectionForMatch(final int match) {
        String[] projection = null;
        switch (match) {
            case ALL_ALBUMS:
                projection = new String[] {
                    "_id", "title", "nbr_photos", "date_created",
                    "date_updated", "owner_name", "owner_thumb"
                };
                break;
            case SINGLE_ALBUM:
                projection = new String[] {
                    "_id", "title", "nbr_photos", "date_created",
                    "date_updated", "owner_name", "owner_thumb"
                };
                break;
            case ALL_PHOTOS_OF_CONTACTS_RECENT:
            case ALL_PHOTOS_OF_ME:
                projection = new String[] {
                    "_id", "title", "image_url", "thumb_url",
                    "width", "height", "date_created", "date_updated",
                    "rotation", "mime_type", "owner_name", "owner_thumb"
                };
                break;
            case ALL_PHOTOS_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_ME:
                projection = new String[] {
                    "_id", "title", "image_url", "thumb_url",
                    "width", "height", "date_created", "date_updated",
                    "rotation", "mime_type"
                };
                break;
            case ALL_VIDEOS_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_ME:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                projection = new String[] {
                    "_id", "title", "image_url", "thumb_url",
                    "width", "height", "date_created", "date_updated",
                    "rotation", "mime_type", "content_url"
                };
                break;
            case ALL_VIDEOS_OF_ME:
            case ALL_VIDEOS_OF_CONTACTS_RECENT:
                projection = new String[] {
                    "_id", "title", "image_url", "thumb_url",
                    "width", "height", "date_created", "date_updated",
                    "rotation", "mime_type", "content_url", "owner_name", "owner_thumb"
                };
                break;
            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME:
            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME:
            case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                projection = new String[] {
                    "_id", "message", "owner_name",
                    "owner_thumb", "date_created"
                };
                break;
            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME:
            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME:
            case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                projection = new String[] {
                    "_id", "owner_name", "owner_thumb"
                };
                break;
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                projection = new String[] {
                    "is_liked"
                };
                break;
            case META_DATA:
                projection = new String[] {
                        "enabled"
                };
                break;
            default:
                break;
        }
        return projection;
    }

    /**
     * Returns likeId unchanged when it is given; otherwise reads the like segment for the match,
     * e.g. L from me_photos/P/likes/L at index 3 or from albums/A/photos/P/likes/L at index 5.
     * Codes without a like segment leave null.
     */
    private String getLikeIdForMatch(final String likeId, final int match,
            final List<String> pathSegments) {
        String likeIdLocal = likeId;
        if (likeId == null) {
            switch (match) {
                case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                    likeIdLocal = pathSegments.get(INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT);
                    break;
                case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_ME:
                    likeIdLocal = pathSegments.get(INDEX_OF_ME_PHOTOS_PATH_LIKE_ID_SEGMENT);
                    break;
                case SINGLE_LIKE_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                    likeIdLocal = pathSegments.get(
                            INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT);
                    break;
                default:
                    break;
            }
        }
        return likeIdLocal;
    }

    /**
     * Same scheme as getLikeIdForMatch for comments: C is read from index 5 under albums and from
     * index 3 under me_ and contacts_recent_ roots; other codes leave null.
     */
    private String getCommentIdForMatch(final String commentId, final int match,
            final List<String> pathSegments) {
        String commentIdLocal = commentId;
        if (commentId == null) {
            switch (match) {
                case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                    commentIdLocal = pathSegments.get(INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT);
                    break;
                case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_ME:
                    commentIdLocal = pathSegments.get(INDEX_OF_ME_PHOTOS_PATH_COMMENT_ID_SEGMENT);
                    break;
                case SINGLE_COMMENT_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                    commentIdLocal = pathSegments.get(
                            INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT);
                    break;
                default:
                    break;
            }
        }
        return commentIdLocal;
    }

    /**
     * Covers every code whose path has a media id, for photos and videos alike: index 1 under me_
     * and contacts_recent_ roots, index 3 under albums/A/photos or albums/A/videos. Other codes
     * leave null, which setMyLike checks before posting.
     */
    private String getPhotoIdForMatch(final String photoId, final int match,
            final List<String> pathSegments) {
        String photoIdLocal = photoId;
        if (photoId == null) {
            switch (match) {
                case SINGLE_PHOTO_OF_ME:
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_ME:
                case MY_LIKE_FOR_A_PHOTO_OF_ME:
                case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_ME:
                case SINGLE_VIDEO_OF_ME:
                case MY_LIKE_FOR_A_VIDEO_OF_ME:
                    photoIdLocal = pathSegments.get(INDEX_OF_ME_PHOTOS_PATH_PHOTO_ID_SEGMENT);
                    break;
                case SINGLE_PHOTO_OF_CONTACTS_RECENT:
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_CONTACTS_RECENT:
                case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                    photoIdLocal = pathSegments.get(
                            INDEX_OF_CONTACTS_RECENT_PATH_PHOTO_ID_SEGMENT);
                    break;
                case SINGLE_PHOTO_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                case ALL_LIKES_FOR_A_MEDIACONTENTITEM_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                case SINGLE_VIDEO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                    photoIdLocal = pathSegments.get(
                            INDEX_OF_ALBUM_PATH_PHOTO_ID_SEGMENT);
                    break;
                default:
                    break;
            }
        }
        return photoIdLocal;
    }

    /**
     * Builds the meta_data cursor; the enabled column holds 1 when a token could be obtained and 0
     * otherwise.
     */
    private OnlineCursor handleMetadataQuery(final String[] projection,
            final boolean fbiEnabled) {
        final OnlineCursor cursor = new OnlineCursor(projection);
        for (final String col : projection) {
            final ArrayList<String> columns = new ArrayList<String>();
            if ("enabled".equals(col)) {
                columns.add(Integer.toString(fbiEnabled ? 1 : 0));
            }
            cursor.addRow(columns);
        }
        return cursor;
    }

    /**
     * Posts to {photoId}/likes to like; an unlike sends the same post with method=DELETE. Returns
     * uri on success and null otherwise, including a missing token (sign-in starts) or a rejected
     * one (invalidation broadcast). IOException is left to update.
     */
    private Uri setMyLike(final int match, final Uri uri, final boolean setLike,
            final FacebookProxy facebookProxy) throws IOException {
        Uri uriToNewlyInsertedRow = null;
        try {
            FacebookProxy.GraphResponse response;
            final String token = ProxyUtil.getAccessToken(getContext());
            final List<String> pathSegments = uri.getPathSegments();
            String photoId = getPhotoIdForMatch(null, match, pathSegments);
            if (photoId != null) {
                final Map<String, String> params = new HashMap<String, String>();
                final String url = MessageFormat.format(POST_PHOTO_LIKE_URL_PATTERN, photoId);
                if (!setLike) {
                    params.put(METHOD, "DELETE");
                }
                response = facebookProxy.post(url, params, token);
                if (response != null && response.success) {
                    uriToNewlyInsertedRow = uri;
                }
                checkToken(response);
            }
        } catch (final NoTokenException e) {
            handleNoTokenException(e);
        } catch (final InvalidTokenException e) {
            invalidateFacebookToken();
        } catch (final JSONException e) {
            // Like state unchanged.
        }
        return uriToNewlyInsertedRow;
    }

    /**
     * Appends one row per album in data to the given cursor, or to a new one when null, so
     * ALL_ALBUMS can merge real albums and the video album into one cursor. A malformed album is
     * skipped; a body without a data array throws and fails the whole query.
     */
    private OnlineCursor addAllPhotoAlbumsToAlbumsCursor(OnlineCursor cursor, final String jsonStr,
            final String[] projection, final int[] pagingCounts) throws JSONException {
        OnlineCursor cursorLocal = cursor;

        if (cursorLocal == null) {
            cursorLocal = new OnlineCursor(projection);
        }
        final JSONObject json = new JSONObject(jsonStr);
        final JSONArray array = json.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonAlbum = array.getJSONObject(i);
                parseAlbumAndWriteToCursor(cursorLocal, jsonAlbum, projection);
            } catch (final JSONException e) {
                // next JSON object
            }
        }
        // Decides the more_token from the cursor's total row count, which in ALL_ALBUMS may
        // include the video album row added earlier.
        handlePaging(cursorLocal, json, pagingCounts);
        return cursorLocal;
    }

    /**
     * Adds at most one row, the synthetic video album, and only when the videos list is not empty.
     */
    private OnlineCursor addSingleVideoAlbumToAlbumsCursor(OnlineCursor cursor,
            final String jsonStringMeVideosUploaded, final String[] projection)
            throws JSONException {
        OnlineCursor cursorLocal = cursor; // NOPMD
        if (cursorLocal == null) {
            cursorLocal = new OnlineCursor(projection);
        }
        final JSONObject jsonObjectMeVideosUploaded = new JSONObject(jsonStringMeVideosUploaded);
        parseMeVideosUploadedAndWriteToVideoAlbumsCursor(cursorLocal,
                jsonObjectMeVideosUploaded, projection);
        return cursorLocal;
    }

    /**
     * Parses a single album object and appends its row; a missing id throws and fails the query.
     */
    private OnlineCursor addSinglePhotoAlbumToAlbumsCursor(OnlineCursor cursor,
            final String jsonStr, final String[] projection) throws JSONException {
        OnlineCursor cursorLocal = cursor;

        if (cursorLocal == null) {
            cursorLocal = new OnlineCursor(projection);
        }
        final JSONObject jsonAlbum = new JSONObject(jsonStr);
        parseAlbumAndWriteToCursor(cursorLocal, jsonAlbum, projection);
        return cursorLocal;
    }

    /**
     * Items that lack required keys or whose mime type cannot be guessed from their source URL are
     * skipped, so a page can hold fewer rows than data items.
     */
    private OnlineCursor addAllPhotosOfAnAlbumToPhotosCursor(OnlineCursor cursor,
            final String jsonStr, final String[] projection, final int[] pagingCounts) throws JSONException {
        OnlineCursor cursorLocal = cursor;

        if (cursorLocal == null) {
            cursorLocal = new OnlineCursor(projection);
        }
        final JSONObject json = new JSONObject(jsonStr);
        final JSONArray array = json.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonPhotoObject = array.getJSONObject(i);
                parsePhotoAndWriteToCursor(cursorLocal, jsonPhotoObject, projection);
            } catch (final JSONException e) {
                // next JSON object
            } catch (final ParseException e) {
                // next JSON object
            }
        }
        handlePaging(cursorLocal, json, pagingCounts);
        return cursorLocal;
    }

    /**
     * Each video in the uploaded-videos page becomes a row of the synthetic album; malformed
     * videos are skipped before paging is decided.
     */
    private OnlineCursor addAllVideosOfAnAlbumToVideosCursor(OnlineCursor cursor,
            final String jsonStringMeVideosUploaded, final String[] projection,
            final int[] pagingCounts)
            throws JSONException {
        OnlineCursor cursorLocal = cursor; // NOPMD
        if (cursorLocal == null) {
            cursorLocal = new OnlineCursor(projection);
        }
        final JSONObject jsonVideoObjects = new JSONObject(jsonStringMeVideosUploaded);
        final JSONArray array = jsonVideoObjects.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonVideoObject = array.getJSONObject(i);
                parseVideoAndWriteToCursor(cursorLocal, jsonVideoObject, projection);
            } catch (final JSONException e) {
                // next JSON object
            } catch (final ParseException e) {
                // next JSON object
            }
        }
        handlePaging(cursorLocal, jsonVideoObjects, pagingCounts);
        return cursorLocal;
    }

    /**
     * Always starts a new cursor; each photo gets the album photo columns plus owner columns from
     * its from object, and bad items are skipped.
     */
    private OnlineCursor parseInputForAllMePhotos(final String jsonStr,
            final String[] projection, final int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject json = new JSONObject(jsonStr);
        final JSONArray array = json.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonPhoto = array.getJSONObject(i);
                parseMePhotoAndWriteToCursor(cursor, jsonPhoto, projection);
            } catch (final JSONException e) {
                // next JSON object
            } catch (final ParseException e) {
                // next JSON object
            }
        }
        handlePaging(cursor, json, pagingCounts);
        return cursor;
    }

    /**
     * Same flow as the photo list but with video columns, whose native format index is computed
     * per item.
     */
    private OnlineCursor parseInputForAllMeVideos(
            final String jsonStr, final String[] projection,
            final int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject json = new JSONObject(jsonStr);
        final JSONArray array = json.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonVideo = array.getJSONObject(i);
                parseMeVideoAndWriteToCursor(cursor, jsonVideo, projection);
            } catch (final JSONException e) {
                // next JSON object
            } catch (final ParseException e) {
                // next JSON object
            }
        }
        handlePaging(cursor, json, pagingCounts);
        return cursor;
    }

    /**
     * Unlike the list parsers, a missing key or an unguessable mime type propagates, so the whole
     * query returns null instead of an empty cursor.
     */
    private OnlineCursor parseInputForSinglePhotoOfAnAlbum(final String jsonStr,
            final String[] projection) throws JSONException, ParseException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject jsonPhoto = new JSONObject(jsonStr);
        parsePhotoAndWriteToCursor(cursor, jsonPhoto, projection);
        return cursor;
    }

    private OnlineCursor parseInputForSingleVideoOfAnAlbum(final String jsonStr,
            final String[] projection) throws JSONException, ParseException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject jsonVideo = new JSONObject(jsonStr);
        parseVideoAndWriteToCursor(cursor, jsonVideo, projection);
        return cursor;
    }

    /**
     * A single Graph comment object becomes one row; a missing id propagates and fails the query.
     */
    private OnlineCursor parseInputForSingleCommentOfAPhotoOfAnAlbum(
            final String jsonStr, final String[] projection) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject jsonComment = new JSONObject(jsonStr);
        parseCommentAndWriteToCursor(cursor, jsonComment, projection);
        return cursor;
    }

    /**
     * Each entry in data is a liking user, so its id serves both as row id and as owner id for the
     * thumb URL.
     */
    private OnlineCursor parseInputForAllLikesOfAPhotoOfAnAlbum(final String jsonStr,
            final String[] projection, final int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject json = new JSONObject(jsonStr);
        final JSONArray array = json.getJSONArray(DATA);
        final int length = array.length();
        for (int i = 0; i < length; ++i) {
            try {
                final JSONObject jsonLike = array.getJSONObject(i);
                parseLikeAndWriteToCursor(cursor, jsonLike, projection);
            } catch (final JSONException e) {
                // next JSON object
            }
        }
        handlePaging(cursor, json, pagingCounts);
        return cursor;
    }

    /**
     * The fetched like object is read with the same keys as a like list entry: id and name.
     */
    private OnlineCursor parseInputForSingleLikeOfAPhotoOfAnAlbum(final String jsonStr,
            final String[] projection) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        final JSONObject jsonLike = new JSONObject(jsonStr);
        parseLikeAndWriteToCursor(cursor, jsonLike, projection);
        return cursor;
    }

    /**
     * Scans the FQL rows for the first like_info with user_likes and takes its value; with no such
     * row, or no data array, the single is_liked row is false.
     */
    private OnlineCursor parseInputForMyLikeForAMediaItemFQL(final String jsonStr,
            final String[] projection) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        boolean isLiked = false;
        final JSONObject jsonObj = new JSONObject(jsonStr);
        if (jsonObj.has(DATA)) {
            final JSONArray dataArray = jsonObj.getJSONArray(DATA);
            final int length = dataArray.length();
            for (int i = 0; i < length; ++i) {
                final JSONObject dataObj = dataArray.getJSONObject(i);
                final JSONObject jsonLikeInfoObj = dataObj.optJSONObject(LIKE_INFO);
                if (jsonLikeInfoObj != null && jsonLikeInfoObj.has(USER_LIKES)) {
                    isLiked = jsonLikeInfoObj.getBoolean(USER_LIKES);
                    break;
                }
            }
        }
        cursor.addRow(new Boolean[] { isLiked });
        return cursor;
    }

    /**
     * Each returned row sets isLiked from whether it carries user_id, so the last row decides; an
     * empty data array leaves false.
     */
    private OnlineCursor parseInputForMyLikeForAVideoFQL(final String jsonStr,
            final String[] projection) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        boolean isLiked = false;
        final JSONObject jsonObj = new JSONObject(jsonStr);
        if (jsonObj.has(DATA)) {
            final JSONArray dataArray = jsonObj.getJSONArray(DATA);
            final int length = dataArray.length();
            for (int i = 0; i < length; ++i) {
                final JSONObject dataObj = dataArray.getJSONObject(i);
                isLiked = dataObj.has(USER_ID_FULL);
            }
        }
        cursor.addRow(new Boolean[] { isLiked });
        return cursor;
    }

    /**
     * Returns the cached filter_key for filterName, or looks it up in stream_filter for the
     * current user and caches an exact name match. Without a match, or on a missing token, JSON
     * error or rejected token, failResult is returned and nothing is cached.
     */
    private String getFilterKeyForFilter(final FacebookProxy facebookProxy, final String filterName,
            final String failResult) throws MalformedURLException, IOException {
        String filterKey = failResult;
        final String cachedFilterKey = sFilterKeyCache.get(filterName);
        if (cachedFilterKey == null) {
            // filter_key for FBI contents in stream_filter
            final Map<String, String> filterParams = new HashMap<String, String>();
            // filterName is placed in the query unescaped; both callers pass fixed names without
            // quotes.
            filterParams.put(Q, "SELECT " + NAME + ", " + FILTER_KEY + " from stream_filter"
                    + " where " + USER_ID + "=me() AND " + NAME + "='" + filterName + "'");
            try {
                FacebookProxy.GraphResponse filterKeyResponse;
                final String token = ProxyUtil.getAccessToken(getContext());
                filterKeyResponse = facebookProxy.getGraphRequest(FQL, filterParams, null, token);
                if (filterKeyResponse != null && filterKeyResponse.content != null
                        && filterKeyResponse.success) {
                    final JSONObject jsonFilterKey = new JSONObject(filterKeyResponse.content);
                    final JSONArray jsonDataArray = jsonFilterKey.getJSONArray(DATA);
                    for (int i = 0, len = jsonDataArray.length(); i < len; i++) {
                        final JSONObject jsonFilter = jsonDataArray.getJSONObject(i);
                        final String resultFilterName = jsonFilter.getString(NAME);
                        if (filterName.equals(resultFilterName)) {
                            filterKey = jsonFilter.getString(FILTER_KEY);
                            sFilterKeyCache.put(filterName, filterKey);
                            break;
                        }
                    }
                }
                // Runs after parsing, so a parse failure skips the token check, while a rejected
                // token broadcasts invalidation and still returns failResult.
                checkToken(filterKeyResponse);
            } catch (final NoTokenException e) {
                handleNoTokenException(e);
            } catch (final JSONException e) {
                // The fail result is used.
            } catch (final InvalidTokenException e) {
                invalidateFacebookToken();
            }
        } else {
            filterKey = cachedFilterKey;
        }
        return filterKey;
    }

    /**
     * Collects up to MAX_NEW_FROM_FRIENDS_ITEMS image ids across stream rows and joins them with
     * commas, e.g. rows with images ["1","2"] and ["3"] give "1,2,3". Rows without app_data or
     * images are skipped; with no ids at all the result is null.
     */
    private String parseInputForPhotoStreamData(final String json) throws JSONException {
        ArrayList<String> imgList = new ArrayList<String>(60);
        JSONObject jsonStreamData = null;
        if (json != null) {
            jsonStreamData = new JSONObject(json);
        }
        if (jsonStreamData != null) {
            final JSONArray jsonDataArray = jsonStreamData.getJSONArray(DATA);
            for (int i = 0, len = jsonDataArray.length(), count = 0; i < len
                    && count < MAX_NEW_FROM_FRIENDS_ITEMS; i++) {
                try {
                    final JSONObject jsonDataObj = jsonDataArray.getJSONObject(i);
                    // The images value is a JSON array held as text, so it is read as a string and
                    // parsed again into an array.
                    final JSONObject jsonAppData = jsonDataObj.getJSONObject(APP_DATA);
                    final String images = jsonAppData.getString(IMAGES);
                    final JSONArray jsonImagesArray = new JSONArray(images);
                    for (int j = 0, imgLen = jsonImagesArray.length(); j < imgLen
                            && count < MAX_NEW_FROM_FRIENDS_ITEMS; j++) {
                        final String imgObject = jsonImagesArray.getString(j);
                        if (imgObject != null) {
                            imgList.add(imgObject);
                            ++count;
                        }
                    }
                } catch (JSONException e) {
                    // next JSON object
                }
            }
        }
        // Each id is followed by a comma and the final comma is cut, so "1," and "2," give "1,2".
        String retVal = null;
        StringBuilder builder = new StringBuilder();
        for (String string : imgList) {
            builder.append(string);
            builder.append(',');
        }
        int buildLen = builder.length();
        if (buildLen > 0) {
            retVal = builder.substring(0, buildLen - 1);
        }
        return retVal;
    }

    /**
     * Matches the q1 photo rows with the q2 owner names and writes one row per photo; if either
     * sub-result is missing no rows are written but paging is still handled.
     */
    private OnlineCursor parseInputForAllRecentPhotoUploads(final String json, final String[] projection,
            final int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        JSONObject jsonRecent = null;
        if (json != null) {
            jsonRecent = new JSONObject(json);
        }
        if (jsonRecent != null) {
            final JSONArray jsonDataArray = jsonRecent.getJSONArray(DATA);
            final JSONArray jsonPhotoArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_1);
            final JSONArray jsonUserArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_2);
            if (jsonPhotoArray != null && jsonUserArray != null) {
                // Maps owner uid to name once so each photo row finds its owner name by key.
                final Map<Long, String> userMap = getUserMapFromUserJSONArray(jsonUserArray);
                for (int i = 0, len = jsonPhotoArray.length(); i < len; i++) {
                    try {
                        final JSONObject jsonPhoto = jsonPhotoArray.getJSONObject(i);
                        final ArrayList<String> columns = new ArrayList<String>();
                        // Each field is offered to both handlers and exactly one appends a value,
                        // which keeps the column order equal to the projection.
                        for (final String field : projection) {
                            handleFQLPhotoFields(field, jsonPhoto, columns);
                            handleFQLForeignPhotoFields(field, jsonPhoto, userMap, columns);
                        }
                        cursor.addRow(columns);
                    } catch (JSONException e) {
                        // next JSONObject
                    } catch (ParseException pe) {
                        // next JSONObject
                    }
                }
            }
            handlePaging(cursor, jsonRecent, pagingCounts);
        }
        return cursor;
    }

    /**
     * Handles FQL photo keys, which differ from Graph ones: object_id, caption, seconds-based
     * created and modified, src. image_url, width and height all come from the widest image so
     * they describe the same file.
     */
    private void handleFQLPhotoFields(final String field, final JSONObject photo,
            final ArrayList<String> columns) throws JSONException, ParseException {
        if ("_id".equals(field)) {
            String id = photo.getString(OBJECT_ID);
            columns.add(id);
        } else if ("title".equals(field)) {
            String name = photo.optString(CAPTION);
            columns.add(name);
        } else if ("thumb_url".equals(field)) {
            final JSONArray images = photo.getJSONArray(IMAGES);
            // Picks the image nearest MIN_THUMB_WIDTH; an empty images array throws and that photo
            // is skipped.
            String urlThumb = getJSONObjectWithMatchingSize(images).getString(SOURCE);
            columns.add(urlThumb);
        } else if ("image_url".equals(field)) {
            final JSONArray images = photo.getJSONArray(IMAGES);
            String urlLargest = getJSONObjectWithLargestWidth(images).getString(SOURCE);
            columns.add(urlLargest);
        } else if ("width".equals(field)) {
            final JSONArray images = photo.getJSONArray(IMAGES);
            String width = getJSONObjectWithLargestWidth(images).optString(WIDTH, "0");
            columns.add(width);
        } else if ("height".equals(field)) {
            final JSONArray images = photo.getJSONArray(IMAGES);
            String height = getJSONObjectWithLargestWidth(images).optString(HEIGHT, "0");
            columns.add(height);
        } else if ("date_created".equals(field)) {
            // created is in seconds; a missing value gives 0 and the column holds "0".
            String dateTaken = Long.toString(photo.optLong(CREATED) * SECONDS_MILLIS_FACTOR);
            columns.add(dateTaken);
        } else if ("date_updated".equals(field)) {
            String datePublished = Long.toString(photo.optLong(MODIFIED)
                    * SECONDS_MILLIS_FACTOR);
            columns.add(datePublished);
        } else if ("rotation".equals(field)) {
            columns.add("0");
        } else if ("mime_type".equals(field)) {
            final String source = photo.getString(SRC);
            final String mimeType = parseMimeTypeFromUrl(source);
            columns.add(mimeType);
        }
    }

    /**
     * Owner columns for FQL photos: a missing owner gives uid 0, which normally has no map entry,
     * so the name is "" and no thumb URL is built.
     */
    private void handleFQLForeignPhotoFields(final String field, final JSONObject photo,
            final Map<Long, String> userMap, final ArrayList<String> columns) throws JSONException {
        if ("owner_name".equals(field)) {
            Long userId = photo.optLong(OWNER);
            String ownerName = userMap.get(userId);
            if (ownerName == null) {
                ownerName = "";
            }
            columns.add(ownerName);
        } else if ("owner_thumb".equals(field)) {
            String ownerThumb = "";
            if (photo.has(OWNER)) {
                String userId = photo.getString(OWNER);
                ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, userId);
            }
            columns.add(ownerThumb);
        }
    }

    /**
     * One stream row can carry several media entries, and each media entry with a video object
     * becomes its own row, drawing columns from the stream row, the media entry, the attachment,
     * the video object and the owner map.
     */
    private OnlineCursor parseInputForAllRecentVideoUploads(final String json, final String[] projection,
            final int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        JSONObject jsonRecent = null;
        if (json != null) {
            jsonRecent = new JSONObject(json);
        }
        if (jsonRecent != null) {
            final JSONArray jsonDataArray = jsonRecent.getJSONArray(DATA);
            final JSONArray jsonVideoArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_1);
            final JSONArray jsonUserArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_2);
            if (jsonVideoArray != null && jsonUserArray != null) {
                final Map<Long, String> userMap = getUserMapFromUserJSONArray(jsonUserArray);
                for (int i = 0, len = jsonVideoArray.length(); i < len; i++) {
                    try {
                        final JSONObject jsonResult = jsonVideoArray.getJSONObject(i);
                        final JSONObject jsonAttachment = jsonResult.getJSONObject(ATTACHMENT);
                        final JSONArray jsonMedia = jsonAttachment.getJSONArray(MEDIA);
                        for (int j = 0, mediaLen = jsonMedia.length(); j < mediaLen; j++) {
                            try {
                                final JSONObject jsonMediaItem = jsonMedia.getJSONObject(j);
                                // A media entry without a video object throws here and is skipped
                                // alone; the other media of the same post still produce rows.
                                JSONObject jsonVideo = jsonMediaItem.getJSONObject(VIDEO);
                                final ArrayList<String> columns = new ArrayList<String>();
                                for (String field : projection) {
                                    handleFQLVideoStreamFields(field, jsonResult, columns);
                                    handleFQLVideoStreamMediaFields(field, jsonMediaItem, columns);
                                    handleFQLVideoStreamAttachmentFields(field, jsonAttachment,
                                            columns);
                                    handleFQLVideoStreamAttachmentVideoFields(field,
                                            jsonVideo, columns);
                                    handleFQLForeignVideoFields(field, jsonResult, userMap, columns);
                                }
                                cursor.addRow(columns);
                            } catch (JSONException e) {
                                // next JSONObject
                            } catch (ParseException e) {
                                // next JSONObject
                            }
                        }
                    } catch (JSONException e) {
                        // next JSONObject
                    }
                }
            }
            handlePaging(cursor, jsonRecent, pagingCounts);
        }
        return cursor;
    }

    /**
     * Same as handleFQLForeignPhotoFields but keyed by actor_id, the poster of the stream row.
     */
    private void handleFQLForeignVideoFields(final String field, final JSONObject result,
            final Map<Long, String> userMap, final ArrayList<String> columns) throws JSONException {
        if ("owner_name".equals(field)) {
            Long userId = result.optLong(ACTOR_ID);
            String ownerName = userMap.get(userId);
            if (ownerName == null) {
                ownerName = "";
            }
            columns.add(ownerName);
        } else if ("owner_thumb".equals(field)) {
            String ownerThumb = "";
            if (result.has(ACTOR_ID)) {
                String userId = result.getString(ACTOR_ID);
                ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, userId);
            }
            columns.add(ownerThumb);
        }
    }

    /**
     * q1 returns comments newest first, so they are written from the last index back; rows with
     * times 30, 20, 10 become 10, 20, 30. Missing sub-results give an empty cursor.
     */
    private OnlineCursor parseInputForAllCommentsOfAPhotoOfAnAlbum(final String json,
            final String[] projection,
            int[] pagingCounts) throws JSONException {
        final OnlineCursor cursor = new OnlineCursor(projection);
        JSONObject jsonRecent = null;
        if (json != null) {
            jsonRecent = new JSONObject(json);
        }
        if (jsonRecent != null) {
            final JSONArray jsonDataArray = jsonRecent.getJSONArray(DATA);
            final JSONArray jsonCommentArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_1);
            final JSONArray jsonUserArray = getNamedJSONSubArray(jsonDataArray, SUB_QUERY_2);
            if (jsonUserArray != null && jsonCommentArray != null) {
                final Map<Long, String> userMap = getUserMapFromUserJSONArray(jsonUserArray);
                // Must write them in the order of time ascending
                for (int i = jsonCommentArray.length() - 1; i >= 0; --i) {
                    try {
                        final JSONObject jsonComment = jsonCommentArray.getJSONObject(i);
                        final ArrayList<String> columns = new ArrayList<String>();
                        for (String field : projection) {
                            handleFQLCommentFields(field, jsonComment, userMap, columns);
                        }
                        cursor.addRow(columns);
                    } catch (JSONException e) {
                        // next JSONObject
                    }
                }
            }
            handlePaging(cursor, jsonRecent, pagingCounts);
        }
        return cursor;
    }

    /**
     * Appends the id from the post response to the request URI; a response without id appends an
     * empty segment.
     */
    private Uri parseOutputForCommentInsert(final Uri uri, final String jsonStr)
            throws JSONException {
        final JSONObject jsonComment = new JSONObject(jsonStr);
        final Uri.Builder builder = uri.buildUpon().appendPath(jsonComment.optString(ID));
        return builder.build();
    }

    /**
     * Album objects from Graph: count defaults to "0", and a missing created_time or updated_time
     * becomes "0" because getTimeString cannot parse that placeholder. Owner columns are "" when
     * from is absent.
     */
    private void parseAlbumAndWriteToCursor(final MatrixCursor cursor, final JSONObject jsonAlbum,
            final String[] projection) throws JSONException {
        final ArrayList<String> columns = new ArrayList<String>();
        for (String field : projection) {
            if ("_id".equals(field)) {
                String id = jsonAlbum.getString(ID);
                columns.add(id);
            } else if ("title".equals(field)) {
                String name = jsonAlbum.optString(NAME);
                columns.add(name);
            } else if ("nbr_photos".equals(field)) {
                String nbrPhotos = jsonAlbum.optString(COUNT, "0");
                columns.add(nbrPhotos);
            } else if ("date_created".equals(field)) {
                String createdTime = getTimeString(jsonAlbum.optString(CREATED_TIME, "0"));
                columns.add(createdTime);
            } else if ("date_updated".equals(field)) {
                String updatedTime = getTimeString(jsonAlbum.optString(UPDATED_TIME, "0"));
                columns.add(updatedTime);
            } else if ("owner_name".equals(field)) {
                String ownerName = "";
                final JSONObject from = jsonAlbum.optJSONObject(FROM);
                if (from != null) {
                    ownerName = from.optString(NAME, "");
                }
                columns.add(ownerName);
            } else if ("owner_thumb".equals(field)) {
                String ownerThumb = "";
                final JSONObject from = jsonAlbum.optJSONObject(FROM);
                if (from != null) {
                    String ownerId = from.optString(ID);
                    ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
                }
                columns.add(ownerThumb);
            }
        }
        cursor.addRow(columns);
    }

    /**
     * Summarizes the uploaded-videos page as one album row: the made-up id, a localized title, the
     * number of videos in this page, the earliest created and latest updated times, and the owner
     * of the first video. An empty or missing data array adds no row.
     */
    private void parseMeVideosUploadedAndWriteToVideoAlbumsCursor(final MatrixCursor cursor,
            final JSONObject jsonObjectMeVideosUploaded, final String[] projection)
            throws JSONException {
        final JSONArray array = jsonObjectMeVideosUploaded.optJSONArray(DATA);
        if (array != null && array.length() > 0) {
            final ArrayList<String> columns = new ArrayList<String>();
            for (String field : projection) {
                if ("_id".equals(field)) {
                    columns.add(VIDEO_ALBUM_MADEUP_ID);
                } else if ("title".equals(field)) {
                    String name = getContext().getResources().
                            getString(R.string.album_fbi_folder_videos_txt);
                    columns.add(name);
                } else if ("nbr_photos".equals(field)) {
                    // Counts only the videos in this response page, not the user's total.
                    columns.add(String.valueOf(array.length()));
                } else if ("date_created".equals(field)) {
                    String timeString = getEarliestTimeString(array, CREATED_TIME);
                    columns.add(timeString);
                } else if ("date_updated".equals(field)) {
                    String timeString = getLatestTimeString(array, UPDATED_TIME);
                    columns.add(timeString);
                } else if ("owner_name".equals(field)) {
                    String ownerName = "";
                    final JSONObject jsonObject = array.getJSONObject(0);
                    if (jsonObject.has(FROM)) {
                        final JSONObject from = jsonObject.getJSONObject(FROM);
                        if (from.has(NAME)) {
                            ownerName = from.getString(NAME);
                        }
                    }
                    columns.add(ownerName);
                } else if ("owner_thumb".equals(field)) {
                    String ownerThumb = "";
                    final JSONObject jsonObject = array.getJSONObject(0);
                    if (jsonObject.has(FROM)) {
                        final JSONObject from = jsonObject.getJSONObject(FROM);
                        if (from.has(ID)) {
                            String ownerId = from.getString(ID);
                            ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
                        }
                    }
                    columns.add(ownerThumb);
                }
            }
            cursor.addRow(columns);
        }
    }

    /**
     * Compares raw time strings, which orders them in time only when all share the same format and
     * offset, then converts the latest to milliseconds. Elements missing the field give "" and
     * never win; if the first lacks it, "" is returned.
     */
    private static String getLatestTimeString(final JSONArray array, final String name)
            throws JSONException {
        final int index = array.length();
        String latest = "";
        if (index > 0) {
            final JSONObject jsonObject = array.getJSONObject(0);
            if (jsonObject.has(name)) {
                latest = jsonObject.getString(name);
                for (int i = 1; i < index; ++i) {
                    final String cmp = array.getJSONObject(i).optString(name);
                    if (latest.compareTo(cmp) < 0) {
                        latest = cmp;
                    }
                }
                latest = getTimeString(latest);
            }
        }
        return latest;
    }

    /**
     * Mirror of getLatestTimeString; an element missing the field gives "", which compares lowest,
     * so the result becomes "0" after conversion.
     */
    private static String getEarliestTimeString(final JSONArray array, final String name)
            throws JSONException {
        final int index = array.length();
        String earliest = "";
        if (index > 0) {
            final JSONObject jsonObject = array.getJSONObject(0);
            if (jsonObject.has(name)) {
                earliest = jsonObject.getString(name);
                for (int i = 1; i < index; ++i) {
                    final String cmp = array.getJSONObject(i).optString(name);
                    if (earliest.compareTo(cmp) > 0) {
                        earliest = cmp;
                    }
                }
                earliest = getTimeString(earliest);
            }
        }
        return earliest;
    }

    /**
     * Album photo columns plus owner columns read from the photo's from object.
     */
    private void parseMePhotoAndWriteToCursor(final MatrixCursor cursor,
            final JSONObject mePhoto, final String[] projection)
            throws JSONException, ParseException {
        final ArrayList<String> columns = new ArrayList<String>();

        for (final String field : projection) {
            handlePhotoFields(field, mePhoto, columns);
            handleForeignMediaFields(field, mePhoto, columns,
                    "owner_name", "owner_thumb");
        }

        cursor.addRow(columns);
    }

    /**
     * The native format index is computed once per video and reused by the image_url, width and
     * height columns.
     */
    private void parseMeVideoAndWriteToCursor(final MatrixCursor cursor,
            final JSONObject jsonObject, final String[] projection)
            throws JSONException, ParseException {
        final ArrayList<String> columns = new ArrayList<String>();
        final int nativeIndex = getNativeIndexFromFormat(jsonObject);

        for (final String field : projection) {
            handleVideoFields(field, jsonObject, columns, nativeIndex);
            handleForeignMediaFields(field, jsonObject, columns,
                    "owner_name", "owner_thumb");
        }

        cursor.addRow(columns);
    }

    /**
     * The column names are parameters, yet every caller passes owner_name and owner_thumb; both
     * read the item's from object and give "" without it.
     */
    private void handleForeignMediaFields(final String field, final JSONObject photo,
            final ArrayList<String> columns, final String foreignOwnerName,
            final String foreignOwnerThumb) throws JSONException {
        if (foreignOwnerName.equals(field)) {
            final JSONObject jsonObj = photo.optJSONObject(FROM);
            String ownerName = "";
            if (jsonObj != null) {
                ownerName = jsonObj.optString(NAME);
            }
            columns.add(ownerName);
        } else if (foreignOwnerThumb.equals(field)) {
            final JSONObject jsonObj = photo.optJSONObject(FROM);
            String ownerThumb = "";
            if (jsonObj != null) {
                final String ownerId = jsonObj.optString(ID);
                ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
            }
            columns.add(ownerThumb);
        }
    }

    private void parsePhotoAndWriteToCursor(final MatrixCursor cursor,
            final JSONObject photo, final String[] projection)
            throws JSONException, ParseException {
        final ArrayList<String> columns = new ArrayList<String>();
        for (final String field : projection) {
            handlePhotoFields(field, photo, columns);
            handleForeignMediaFields(field, photo, columns,
                    "owner_name", "owner_thumb");
        }

        cursor.addRow(columns);
    }

    private void parseVideoAndWriteToCursor(final MatrixCursor cursor,
            final JSONObject jsonObject, final String[] projection)
            throws JSONException, ParseException {
        final ArrayList<String> columns = new ArrayList<String>();
        final int nativeIndex = getNativeIndexFromFormat(jsonObject);

        for (final String field : projection) {
            handleVideoFields(field, jsonObject, columns, nativeIndex);
            handleForeignMediaFields(field, jsonObject, columns,
                    "owner_name", "owner_thumb");
        }

        cursor.addRow(columns);
    }

    /**
     * Example: for three formats with native at index 1, index goes 3, then 2 (not native), then 1
     * (native) and 1 is returned. With no native entry the search reaches 0 and the last index is
     * returned; an empty array gives -1.
     */
    private static int getNativeIndexFromFormat(final JSONObject jsonObject) throws JSONException {
        // Searches from the end for the native format; falls back to the last format
        int index = INVALID_INDEX;
        final JSONArray images = jsonObject.optJSONArray(FORMAT);

        if (images != null) {
            index = images.length();
            do {
                if (index <= 0) {
                    index = images.length() - 1;
                    return index;
                }
                --index;
            } while (!images.getJSONObject(index).optString(FILTER).equals(NATIVE));
        }
        return index;
    }

    /**
     * Graph photo fields: image_url is the top-level source, width and height the top-level sizes
     * defaulting to "0", and thumb_url the images entry nearest MIN_THUMB_WIDTH. A missing id or
     * source or an unguessable mime type throws, so the caller skips or fails that item.
     */
    private void handlePhotoFields(final String field, final JSONObject jsonObject,
            final ArrayList<String> columns) throws JSONException, ParseException {
        if ("_id".equals(field)) {
            String id = jsonObject.getString(ID);
            columns.add(id);
        } else if ("title".equals(field)) {
            String name = jsonObject.optString(NAME);
            columns.add(name);
        } else if ("date_created".equals(field)) {
            final String jsonString = jsonObject.optString(CREATED_TIME);
            columns.add(getTimeString(jsonString));
        } else if ("date_updated".equals(field)) {
            final String jsonString = jsonObject.optString(UPDATED_TIME);
            columns.add(getTimeString(jsonString));
        } else if ("rotation".equals(field)) {
            columns.add("0");
        } else if ("mime_type".equals(field)) {
            final String source = jsonObject.getString(SOURCE);
            final String mimeType = parseMimeTypeFromUrl(source);
            columns.add(mimeType);
        } else if ("thumb_url".equals(field)) {
            final JSONArray images = jsonObject.getJSONArray(IMAGES);
            String urlThumb = getJSONObjectWithMatchingSize(images).getString(SOURCE);
            columns.add(urlThumb);
        } else if ("image_url".equals(field)) {
            String source = jsonObject.getString(SOURCE);
            columns.add(source);
        } else if ("width".equals(field)) {
            String width = jsonObject.optString(WIDTH, "0");
            columns.add(width);
        } else if ("height".equals(field)) {
            String height = jsonObject.optString(HEIGHT, "0");
            columns.add(height);
        }
    }

    /**
     * Scanning from the end, keeps the image whose longer side is the smallest one above 180, or
     * the largest below when none exceeds it; exactly 180 wins at once. Widths 720, 480, 320, 130
     * give diffs 540, 300, 140, -50, so 320 is picked. Items without numeric sizes are skipped.
     */
    private static JSONObject getJSONObjectWithMatchingSize(final JSONArray images)
            throws JSONException {
        int index = images.length() - 1;
        int matchingObjectDiff = Integer.MIN_VALUE;
        JSONObject matchingObject = images.getJSONObject(index);
        for (; index >= 0; --index) {
            JSONObject currentJSONObject = images.optJSONObject(index);
            if (currentJSONObject == null) {
                continue;
            }
            try {
                Integer h = Integer.parseInt(currentJSONObject.getString(HEIGHT));
                Integer w = Integer.parseInt(currentJSONObject.getString(WIDTH));
                int diff;
                if (h.compareTo(w) < 0) {
                    diff = w - MIN_THUMB_WIDTH;
                } else {
                    diff = h - MIN_THUMB_WIDTH;
                }
                if (diff != 0) {
                    if (matchingObjectDiff > 0) {
                        if (diff > 0) {
                            if (diff < matchingObjectDiff) {
                                matchingObjectDiff = diff;
                                matchingObject = currentJSONObject;
                            }
                        }
                    } else {
                        if (matchingObjectDiff < 0) {
                            if (diff > matchingObjectDiff) {
                                matchingObjectDiff = diff;
                                matchingObject = currentJSONObject;
                            }
                        }
                    }
                } else {
                    // perfect match
                    matchingObject = images.optJSONObject(index); // NOPMD
                    break;
                }
            } catch (NumberFormatException nfe) {
                // next JSON object
            } catch (JSONException je) {
                // next JSON object
            }
        }
        return matchingObject; // NOPMD
    }

    /**
     * Starts from the first element and replaces it whenever a larger numeric width appears, so
     * widths 480, 720, 320 give the 720 entry; entries without a numeric width are ignored.
     */
    private static JSONObject getJSONObjectWithLargestWidth(final JSONArray images)
            throws JSONException {
        JSONObject largestJSONObject;
        final int len = images.length();
        Integer largestWidth = Integer.MIN_VALUE;
        largestJSONObject = images.getJSONObject(0);
        for (int i = 0; i < len; ++i) {
            JSONObject currentJSONObject = images.optJSONObject(i);
            if (currentJSONObject == null) {
                continue;
            }
            try {
                 Integer w = Integer.parseInt(currentJSONObject.getString(WIDTH));
                 if (w > largestWidth) {
                     largestWidth = w;
                     largestJSONObject = currentJSONObject; // NOPMD
                 }
            } catch (NumberFormatException nfe) {
                // next JSON object
            } catch (JSONException je) {
                // next JSON object
            }
        }
        return largestJSONObject; // NOPMD
    }

    /**
     * Video columns come from the format array: thumb_url is the picture of the format nearest
     * MIN_THUMB_WIDTH, while image_url, width and height use the native format index. mime_type is
     * guessed from source, which is also the content_url.
     */
    private void handleVideoFields(final String field, final JSONObject jsonObject,
            final ArrayList<String> columns, final int nativeIndex) throws JSONException, ParseException {
        if ("_id".equals(field)) {
            String id = jsonObject.getString(ID);
            columns.add(id);
        } else if ("title".equals(field)) {
            String name = jsonObject.optString(NAME);
            columns.add(name);
        } else if ("date_created".equals(field)) {
            String date = getTimeString(jsonObject.optString(CREATED_TIME));
            columns.add(date);
        } else if ("date_updated".equals(field)) {
            String date = getTimeString(jsonObject.optString(UPDATED_TIME));
            columns.add(date);
        } else if ("rotation".equals(field)) {
            columns.add("0");
        } else if ("mime_type".equals(field)) {
            String source = jsonObject.getString(SOURCE);
            String mimeType = parseMimeTypeFromUrl(source);
            columns.add(mimeType);
        } else if ("thumb_url".equals(field)) {
            JSONArray images = jsonObject.getJSONArray(FORMAT);
            String urlThumb = getJSONObjectWithMatchingSize(images).getString(PICTURE);
            columns.add(urlThumb);
        } else if ("image_url".equals(field)) {
            JSONArray images = jsonObject.getJSONArray(FORMAT);
            String picture = images.getJSONObject(nativeIndex).getString(PICTURE);
            columns.add(picture);
        } else if ("width".equals(field)) {
            String width = "0";
            JSONArray images = jsonObject.optJSONArray(FORMAT);
            if (images != null) {
                JSONObject jsonObj = images.optJSONObject(nativeIndex);
                if (jsonObj != null) {
                    width = jsonObj.optString(WIDTH, "0");
                }
            }
            columns.add(width);
        } else if ("height".equals(field)) {
            String height = "0";
            JSONArray images = jsonObject.optJSONArray(FORMAT);
            if (images != null) {
                JSONObject jsonObj = images.optJSONObject(nativeIndex);
                if (jsonObj != null) {
                    height = jsonObj.optString(HEIGHT, "0");
                }
            }
            columns.add(height);
        } else if ("content_url".equals(field)) {
            String source = jsonObject.getString(SOURCE);
            columns.add(source);
        }
    }

    /**
     * Stream times are seconds and are converted to milliseconds; missing times give "0".
     */
    private void handleFQLVideoStreamFields(final String field, final JSONObject stream,
            final ArrayList<String> columns) throws JSONException {
        if ("date_created".equals(field)) {
            String dateTaken = Long.toString(stream.optLong(CREATED_TIME)
                    * SECONDS_MILLIS_FACTOR);
            columns.add(dateTaken);
        } else if ("date_updated".equals(field)) {
            String datePublished = Long.toString(stream.optLong(UPDATED_TIME)
                    * SECONDS_MILLIS_FACTOR);
            columns.add(datePublished);
        }
    }

    /**
     * The media entry supplies the title from alt, and its src serves as both thumb_url and
     * image_url.
     */
    private void handleFQLVideoStreamMediaFields(final String field, final JSONObject media,
            final ArrayList<String> columns) throws JSONException {
        if ("title".equals(field)) {
            String name = media.optString("alt");
            columns.add(name);
        } else if ("thumb_url".equals(field) || "image_url".equals(field)) {
            String thumb = media.getString(SRC);
            columns.add(thumb);
        }
    }

    /**
     * The row id is the attachment's fb_object_id, not the stream post id.
     */
    private void handleFQLVideoStreamAttachmentFields(final String field,
            final JSONObject attachment, final ArrayList<String> columns) throws JSONException {
        if ("_id".equals(field)) {
            String id = attachment.getString("fb_object_id");
            columns.add(id);
        }
    }

    /**
     * Width and height are written as fixed values rather than read from the video object;
     * content_url and the mime type both come from source_url.
     */
    private void handleFQLVideoStreamAttachmentVideoFields(final String field,
            final JSONObject video, final ArrayList<String> columns) throws JSONException, ParseException {
        if ("width".equals(field)) {
            String width = "4";
            columns.add(width);
        } else if ("height".equals(field)) {
            String height = "3";
            columns.add(height);
        } else if ("rotation".equals(field)) {
            columns.add("0");
        } else if ("content_url".equals(field)) {
            String content = video.getString(SOURCE_URL);
            columns.add(content);
        } else if ("mime_type".equals(field)) {
            String source = video.getString(SOURCE_URL);
            String mimeType = parseMimeTypeFromUrl(source);
            columns.add(mimeType);
        }
    }

    /**
     * Guesses from the last path segment, e.g. a source ending in photo_n.jpg gives image/jpeg. A
     * null source, a URL without path segments or an unknown extension throws ParseException,
     * which list parsers treat as a skipped item.
     */
    private static String parseMimeTypeFromUrl(final String source)
            throws ParseException {
        String mimeType = null;
        if (source != null) {
            final Uri uri = Uri.parse(source);
            final String filename = uri.getLastPathSegment();
            if (filename != null) {
                mimeType = URLConnection.guessContentTypeFromName(filename);
            }
        }
        if (mimeType == null) {
            throw new ParseException("Required Mimetype is missing", 0);
        }
        return mimeType;
    }

    /**
     * Graph comment fields: message and created_time, with owner taken from the from object and ""
     * without it.
     */
    private void parseCommentAndWriteToCursor(final MatrixCursor cursor,
            final JSONObject jsonComment, final String[] projection) throws JSONException {
        final ArrayList<String> columns = new ArrayList<String>();
        for (final String field : projection) {
            if ("_id".equals(field)) {
                final String id = jsonComment.getString(ID);
                columns.add(id);
            } else if ("owner_name".equals(field)) {
                String ownerName = "";
                final JSONObject jsonObject = jsonComment.optJSONObject(FROM);
                if (jsonObject != null) {
                    ownerName = jsonObject.optString(NAME);
                }
                columns.add(ownerName);
            } else if ("owner_thumb".equals(field)) {
                String ownerThumb = "";
                final JSONObject jsonObj = jsonComment.optJSONObject(FROM);
                if (jsonObj != null) {
                    final String ownerId = jsonObj.optString(ID);
                    ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
                }
                columns.add(ownerThumb);
            } else if ("message".equals(field)) {
                String message = jsonComment.optString(MESSAGE);
                columns.add(message);
            } else if ("date_created".equals(field)) {
                final String jsonString = jsonComment.optString(CREATED_TIME);
                columns.add(getTimeString(jsonString));
            }
        }
        cursor.addRow(columns);
    }

    /**
     * FQL comment fields differ from Graph ones: text, seconds-based time, and fromid, whose name
     * comes from the q2 user map or "" when not found.
     */
    private void handleFQLCommentFields(final String field, final JSONObject jsonComment,
            final Map<Long, String> userMap, final ArrayList<String> columns)
            throws JSONException {
        if ("_id".equals(field)) {
            String id = jsonComment.getString(ID);
            columns.add(id);
        } else if ("owner_name".equals(field)) {
            String ownerName = "";
            String ownerFromMap = userMap.get(jsonComment.optLong(FROM_ID));
            if (ownerFromMap != null) {
                ownerName = ownerFromMap;
            }
            columns.add(ownerName);
        } else if ("owner_thumb".equals(field)) {
            String ownerId = jsonComment.optString(FROM_ID);
            String ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
            columns.add(ownerThumb);
        } else if ("message".equals(field)) {
            String message = jsonComment.optString(TEXT);
            columns.add(message);
        } else if ("date_created".equals(field)) {
            String createdTime = Long.toString(SECONDS_MILLIS_FACTOR
                    * jsonComment.optLong(TIME));
            columns.add(createdTime);
        }
    }

    /**
     * A like entry describes the liking user, so its id is used both as row id and for the owner
     * thumb URL.
     */
    private void parseLikeAndWriteToCursor(final MatrixCursor cursor, final JSONObject jsonLike,
            final String[] projection) throws JSONException {
        final ArrayList<String> columns = new ArrayList<String>();
        for (final String field : projection) {
            if ("_id".equals(field)) {
                final String id = jsonLike.getString(ID);
                columns.add(id);
            } else if ("owner_name".equals(field)) {
                final String ownerName = jsonLike.optString(NAME);
                columns.add(ownerName);
            } else if ("owner_thumb".equals(field)) {
                final String ownerId = jsonLike.optString(ID);
                String ownerThumb = MessageFormat.format(PROFILE_THUMB_URL_PATTERN, ownerId);
                columns.add(ownerThumb);
            }
        }
        cursor.addRow(columns);
    }

    /**
     * Finds the multi-query entry whose name matches and returns its result rows; when no entry
     * matches, null is returned and callers write no rows.
     */
    private JSONArray getNamedJSONSubArray(final JSONArray jsonDataArray, final String name)
            throws JSONException {
        JSONArray result = null;
        final int arrSize = jsonDataArray.length();
        for (int i = 0; i < arrSize; i++) {
            JSONObject subObj = jsonDataArray.getJSONObject(i);
            if (subObj.optString(NAME).equals(name)) {
                result = subObj.getJSONArray(FQL_RESULT_SET);
                break;
            }
        }
        return result;
    }

    /**
     * Maps each user's uid to name; entries without uid are skipped and a repeated uid keeps the
     * last name.
     */
    private Map<Long, String> getUserMapFromUserJSONArray(final JSONArray jsonUserArray)
            throws JSONException {
        final Map<Long, String> userMap = new HashMap<Long, String>();
        for (int i = 0, len = jsonUserArray.length(); i < len; i++) {
            final JSONObject jsonObj = jsonUserArray.getJSONObject(i);
            if (jsonObj.has(USER_ID)) {
                final long uid = jsonObj.getLong(USER_ID);
                userMap.put(uid, jsonObj.optString(NAME));
            }
        }
        return userMap;
    }

    /**
     * Builds more_token from the response's next link. With the paging array, one-row pages are
     * counted: a first one-row page gives last 1 and one 0, a second gives one 1, and a third
     * reaches the threshold of 2 so no more_token is set. The still URL-encoded query string, with
     * the counters appended, is Base64 URL-safe encoded.
     */
    private void handlePaging(final OnlineCursor cursor, final JSONObject json,
            final int[] pagingCounts) {
        final JSONObject paging = json.optJSONObject(PAGING);
        if (paging != null) {
            String next = paging.optString(NEXT, null);
            if (next != null) {
                Uri uri = Uri.parse(next);
                if (pagingCounts != null) {
                    int count = cursor.getCount();
                    if (count == 1 && pagingCounts[LAST_COUNT_IDX] == 1) {
                        ++pagingCounts[ONE_COUNT_IDX];
                    } else {
                        pagingCounts[LAST_COUNT_IDX] = count;
                        pagingCounts[ONE_COUNT_IDX] = 0;
                    }
                    if (pagingCounts[ONE_COUNT_IDX] >= ONE_COUNT_THRESHOLD) {
                        return;
                    }
                    uri = uri.buildUpon()
                            .appendQueryParameter(LAST_COUNT,
                                    String.valueOf(pagingCounts[LAST_COUNT_IDX]))
                            .appendQueryParameter(ONE_COUNT,
                                    String.valueOf(pagingCounts[ONE_COUNT_IDX]))
                            .build();
                }
                final String query = uri.getEncodedQuery();
                final String page = Base64.encodeToString(query.getBytes(),
                        Base64.URL_SAFE);
                cursor.getExtras().putString(MORE_TOKEN, page);
            }
        }
    }

    /**
     * Reverses handlePaging: decodes more_token and puts the query into a dummy URL so Uri can
     * parse it, copies every parameter except access_token and format into the result, and moves
     * the two counters into pagingCounts. Without more_token the map is empty and pagingCounts is
     * untouched.
     */
    private Map<String, String> parsePaging(final Uri uri, final int[] pagingCounts) {
        final Map<String, String> map = new HashMap<String, String>();
        final String token = uri.getQueryParameter(MORE_TOKEN);
        if (token != null) {
            final String next = new String(Base64.decode(token, Base64.URL_SAFE));
            final Uri tmp = Uri.parse("http://fake.example?" + next);
            for (final String key : tmp.getQueryParameterNames()) {
                if (ACCESS_TOKEN.equals(key) || FORMAT.equals(key)) {
                    continue;
                }
                if (LAST_COUNT.equals(key)) {
                    pagingCounts[LAST_COUNT_IDX] = Integer.parseInt(tmp.getQueryParameter(key));
                    continue;
                }
                if (ONE_COUNT.equals(key)) {
                    pagingCounts[ONE_COUNT_IDX] = Integer.parseInt(tmp.getQueryParameter(key));
                    continue;
                }
                map.put(key, tmp.getQueryParameter(key));
            }
        }
        return map;
    }

    /**
     * Decodes the combined ALL_ALBUMS etag and splits it on CR and LF characters; exactly two
     * tokens are needed, otherwise both parts are null. A NO_ETAG part also becomes null so that
     * request is sent without a validator.
     */
    private Pair<String, String> splitConcatenatedEtag(final String etag) {
        String albumsEtag = null;
        String videosEtag = null;
        if (etag != null) {
            final String etagDecoded = new String(
                    Base64.decode(etag, Base64.URL_SAFE));
            final StringTokenizer st = new StringTokenizer(etagDecoded, TAG_SEPARATOR);
            if (st.countTokens() == 2) {
                String token = st.nextToken();
                if (!NO_ETAG.equals(token)) {
                    albumsEtag = token;
                }
                token = st.nextToken();
                if (!NO_ETAG.equals(token)) {
                    videosEtag = token;
                }
            }
        }
        return Pair.create(albumsEtag, videosEtag);
    }

    /**
     * Creates an empty cursor when none was built, so a successful but unchanged response still
     * hands the new etag to the caller.
     */
    private OnlineCursor handleETag(OnlineCursor cursor, final String[] projection,
            final String etag) {
        if (cursor == null) {
            cursor = new OnlineCursor(projection);
        }
        cursor.getExtras().putString(ETAG_OUT, etag);
        return cursor;
    }

    /**
     * Throws InvalidTokenException for a null response or for a 400 response whose error has type
     * OAuthException and code INVALID_TOKEN_ERROR_CODE. An error object without type or code
     * throws JSONException, which query treats like any parse failure.
     */
    private void checkToken(final FacebookProxy.GraphResponse resp)
            throws JSONException, InvalidTokenException {
        if (resp != null && !resp.success && resp.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            if (resp.content != null) {
                final JSONObject error = new JSONObject(resp.content).optJSONObject(ERROR);
                if (error != null) {
                    final String type = error.getString(TYPE);
                    if (OAUTH_EXCEPTION.equals(type) && error.getInt(CODE) == INVALID_TOKEN_ERROR_CODE) {
                        throw new InvalidTokenException();
                    }
                }
            }
        } else if (resp == null) {
            throw new InvalidTokenException();
        }
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state receive
     * this broadcast too.
     */
    private void invalidateFacebookToken() {
        final Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getContext().sendBroadcast(intent);
    }

    /**
     * Returns the test context when one is set and the provider's own context otherwise.
     */
    static Context getProviderContext(final FacebookPluginProvider provider) {
        return sMockedContext != null ? sMockedContext : provider.getContext();
    }

    /**
     * True only for the made-up id; real album ids from Graph go through the album requests.
     */
    private static boolean isVideoAlbum(final String albumId) {
        return VIDEO_ALBUM_MADEUP_ID.equals(albumId);
    }

    /**
     * Doubles backslashes first, then escapes single quotes, so a'b becomes a\'b; the reverse
     * order would double the backslash added for the quote. null is returned unchanged.
     */
    private static String escapeFqlLiteral(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Gets a time string with milliseconds from a facebook time stamp.
     *
     * @param jsonString
     *            The facebook time stamp.
     * @return A string of milliseconds.
     */
    private static String getTimeString(final String jsonString) {
        // Parses a timestamp with a numeric offset into epoch milliseconds, e.g.
        // 2012-03-05T10:00:00+0000 gives 1330941600000. A fresh formatter per call means none is
        // shared between threads; unparseable input, including "" and "0", gives "0".
        String timeString = "0";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(FACEBOOK_TIME_STAMPS_FORMAT);
        try {
            final Date time = dateFormat.parse(jsonString);
            if (time != null) {
                timeString = Long.toString(time.getTime());
            }
        } catch (ParseException e) {
            // "0" is returned.
        }
        return timeString;
    }
}
