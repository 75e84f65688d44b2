/*
 * Defines the content-provider contract for stored ad script blobs: one base URI on MadProvider's
 * authority and five tables. Each table has a path, MIME type strings, a content URI and helpers
 * that build filter URIs. Each table class implements its own column interface plus UpdateColumns
 * and BaseColumns, so it carries the version, blob, timestamp, updated, _ID and _COUNT names as
 * constants. BaseBannerWrapper queries the ormma, ormma bridge and mraid content URIs for the blob
 * column. Filter URIs append a filter name and, for versions, a value, and getFilterValue reads
 * that value back as path segment 2.
 */
package unnamed;

import android.net.Uri;
import android.provider.BaseColumns;

import com.mad.provider.MadProvider;

import java.util.List;

public final class MadContract
{
    /**
     * Private constructor: the class only holds constants and nested types and is never
     * instantiated.
     */
    private MadContract() {}

    /**
     * Global values
     */
	private static final Uri baseUri = Uri.parse("content://" + MadProvider.AUTHORITY);

    private static long noId = -1L;
    private static long errorId = -2L;

    /**
     * Common fields
     */
    public static interface UpdateColumns
    {
        /**
         * Column name that every table class inherits through UpdateColumns.
         */
        String updatedColumn = "updated";
    }

    /**
     * Ormma
     */
	private static final String ormmaPath = "ormma";

    public static final class OrmmaTable implements OrmmaColumns, UpdateColumns, BaseColumns
    {
        /**
         * MIME strings follow Android's convention: vnd.android.cursor.dir marks a many-row
         * result, and vnd.android.cursor.item marks a single row.
         */
        private static String cursorDirType = "vnd.android.cursor.dir/vnd.mad.madsdk.ormma";
        private static String cursorItemType = "vnd.android.cursor.item/vnd.mad.madsdk.ormma";

        /**
         * The base URI plus /ormma; BaseBannerWrapper.injectOrmma queries this and uses its last
         * row.
         */
        public static final Uri contentUri = baseUri.buildUpon().appendPath(ormmaPath).build();

        private static final String filterByVersion = "filter_by_version";
        private static final String filterByLast = "filter_by_last";

        /**
         * Example: version "1.0" gives base/ormma/filter_by_version/1.0, whose path segments are
         * ormma, filter_by_version and 1.0.
         */
        private static Uri buildVersionUri(String version)
        {
            return contentUri.buildUpon()
                .appendPath(filterByVersion)
                .appendPath(version)
                .build();
        }

        /**
         * Gives base/ormma/filter_by_last, which has only two path segments and no value segment.
         */
        private static Uri buildLastUri()
        {
            return contentUri.buildUpon()
                .appendPath(filterByLast)
                .build();
        }

        /**
         * Returns segment 2, which is the version in a buildVersionUri result. A buildLastUri
         * result has only two segments, so get(2) throws IndexOutOfBoundsException for it.
         */
        private static String getFilterValue(Uri uri)
        {
            String result = null;

            List<String> segments = uri.getPathSegments();
            result = segments.get(2);

            return result;
        }
    }

    interface OrmmaColumns
    {
        String versionColumn = "version";
        /**
         * The column BaseBannerWrapper reads script text from; every column interface uses the
         * same name, blob.
         */
        String blobColumn = "blob";
        String timestampColumn = "timestamp";
    }

    /**
     * Ormma bridge
     */
	private static final String ormmaBridgePath = "ormma_bridge";
	
    /**
     * Same layout as OrmmaTable at path ormma_bridge, plus a filter_by_timestamp name that its
     * helper methods do not build into any URI.
     */
    public static final class OrmmaBridgeTable implements OrmmaBridgeColumns, UpdateColumns, BaseColumns
    {
        private static String cursorDirType = "vnd.android.cursor.dir/vnd.mad.madsdk.ormma_bridge";
        private static String cursorItemType = "vnd.android.cursor.item/vnd.mad.madsdk.ormma_bridge";

        /**
         * Queried by BaseBannerWrapper.injectOrmmaBridge, which inserts the blob of the last row
         * returned.
         */
        public static final Uri contentUri = baseUri.buildUpon().appendPath(ormmaBridgePath).build();

        private static final String filterByVersion = "filter_by_version";
        private static final String filterByLast = "filter_by_last";

        private static final String filterByTimestamp = "filter_by_timestamp";

        private static Uri buildVersionUri(String version)
        {
            return contentUri.buildUpon()
                .appendPath(filterByVersion)
                .appendPath(version)
                .build();
        }

        private static Uri buildLastUri()
        {
            return contentUri.buildUpon()
                .appendPath(filterByLast)
                .build();
        }

        private static String getFilterValue(Uri uri)
        {
            String result = null;

            List<String> segments = uri.getPathSegments();
            // Segment 2 again, because the filter name always sits at segment 1 after the table
            // path at segment 0.
            result = segments.get(2);

            return result;
        }
    }

    interface OrmmaBridgeColumns
    {
        String versionColumn = "version";
        String blobColumn = "blob";
        String timestampColumn = "timestamp";

    }
    
    /**
     * Mraid
     */
	private static final String mraidPath = "mraid";
	    
    /**
     * Holds mraid blobs at path mraid; it has the same helper set and filter names as the bridge
     * table.
     */
    public static final class MraidTable implements MraidColumns, UpdateColumns, BaseColumns
    {
        private static String cursorDirType = "vnd.android.cursor.dir/vnd.mad.madsdk.mraid";
        private static String cursorItemType = "vnd.android.cursor.item/vnd.mad.madsdk.mraid";

        /**
         * Queried by BaseBannerWrapper.injectMraid; its last row's blob becomes the first script
         * that method inserts.
         */
        public static final Uri contentUri = baseUri.buildUpon().appendPath(mraidPath).build();

        private static final String filterByVersion = "filter_by_version";
        private static final String filterByLast = "filter_by_last";

        private static final String filterByTimestamp = "filter_by_timestamp";

        private static Uri buildVersionUri(String version)
        {
            return contentUri.buildUpon()
                .appendPath(filterByVersion)
                .appendPath(version)
                .build();
        }

        private static Uri buildLastUri()
        {
            return contentUri.buildUpon()
                .appendPath(filterByLast)
                .build();
        }

        private static String getFilterValue(Uri uri)
        {
            String result = null;

            List<String> segments = uri.getPathSegments();
            result = segments.get(2);

            return result;
        }
    }

    interface MraidColumns
    {
        String versionColumn = "version";
        String blobColumn = "blob";

        String timestampColumn = "timestamp";
    }
    
    /**
     * Builder
     */
	private static final String builderPath = "builder";
	    
    /**
     * Table at path builder. BaseBannerWrapper loads builder.js through a src tag and does not
     * query this URI.
     */
    public static final class BuilderTable implements BuilderColumns, UpdateColumns, BaseColumns
    {
        private static String cursorDirType = "vnd.android.cursor.dir/vnd.mad.madsdk.builder";
        private static String cursorItemType = "vnd.android.cursor.item/vnd.mad.madsdk.builder";

        public static final Uri contentUri = baseUri.buildUpon().appendPath(builderPath).build();

        private static final String filterByVersion = "filter_by_version";
        private static final String filterByLast = "filter_by_last";

        private static final String filterByTimestamp = "filter_by_timestamp";

        private static Uri buildVersionUri(String version)
        {
            return contentUri.buildUpon()
                .appendPath(filterByVersion)
                .appendPath(version)
                .build();
        }

        private static Uri buildLastUri()
        {
            return contentUri.buildUpon()
                .appendPath(filterByLast)
                .build();
        }

        private static String getFilterValue(Uri uri)
        {
            String result = null;

            List<String> segments = uri.getPathSegments();
            result = segments.get(2);

            return result;
        }
    }

    interface BuilderColumns
    {
        String versionColumn = "version";
        String blobColumn = "blob";

        String timestampColumn = "timestamp";
    }
    
    /**
     * Event reporter
     */
	private static final String eventReporterPath = "event_reporter";
	
    /**
     * Event reporter table at path event_reporter. Unlike the other tables, its contentUri is
     * private and non-final, so only this class's own helpers reach it.
     */
    public static final class EventReporterTable implements EventReporterColumns, UpdateColumns, BaseColumns
    {
        private static String cursorDirType = "vnd.android.cursor.dir/vnd.mad.madsdk.event_reporter";
        private static String cursorItemType = "vnd.android.cursor.item/vnd.mad.madsdk.event_reporter";

        /**
         * Built from the base URI the same way as the public table URIs, giving
         * base/event_reporter.
         */
        private static Uri contentUri = baseUri.buildUpon().appendPath(eventReporterPath).build();

        private static final String filterByVersion = "filter_by_version";
        private static final String filterByLast = "filter_by_last";

        private static final String filterByTimestamp = "filter_by_timestamp";

        private static Uri buildVersionUri(String version)
        {
            return contentUri.buildUpon()
                .appendPath(filterByVersion)
                .appendPath(version)
                .build();
        }

        private static Uri buildLastUri()
        {
            return contentUri.buildUpon()
                .appendPath(filterByLast)
                .build();
        }

        private static String getFilterValue(Uri uri)
        {
            String result = null;

            List<String> segments = uri.getPathSegments();
            result = segments.get(2);

            return result;
        }
    }
    
    interface EventReporterColumns
    {
        String versionColumn = "version";
        String blobColumn = "blob";
        String timestampColumn = "timestamp";
    }

}
