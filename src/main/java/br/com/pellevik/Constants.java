package br.com.pellevik;

/**
 * Shared keys and identifiers. Extra keys carry the package name as a prefix so they stay distinct
 * from other keys in the same Intent.
 */
public class Constants {

    public static final String TAG = "PelleVik";

    /**
     * Report and it's pictures
     */
    public static final String EXTRA_REPORT = "br.com.pellevik.report";
    /**
     * Report id
     */
    public static final String EXTRA_ID = "br.com.pellevik.id";
    /**
     * Report latitude
     */
    public static final String EXTRA_LATITUDE = "br.com.pellevik.latitude";
    /**
     * Report longitude
     */
    public static final String EXTRA_LONGITUDE = "br.com.pellevik.longitude";
    /**
     * Pictures
     */
    public static final String EXTRA_PICTURES = "br.com.pellevik.pictures";
    /**
     * Maps markers data
     */
    public static final String EXTRA_DATA = "br.com.pellevik.data";
    /**
     * Current position index
     */
    public static final String EXTRA_POSITION = "br.com.pellevik.position";
    /**
     * Current map south-west latitude
     */
    public static final String EXTRA_LATITUDE_SW = "br.com.pellevik.latitudeSw";
    /**
     * Current map south-west longitude
     */
    public static final String EXTRA_LONGITUDE_SW = "br.com.pellevik.longitudeSw";
    /**
     * Current map north-east latitude
     */
    public static final String EXTRA_LATITUDE_NE = "br.com.pellevik.latitudeNe";
    /**
     * Current map north-east longitude
     */
    public static final String EXTRA_LONGITUDE_NE = "br.com.pellevik.longitudeNe";

    public static final String EXTRA_EMAIL = "br.com.pellevik.email";

    /**
     * ACCOUNT_TYPE and AUTHTOKEN_TYPE hold the same string.
     */
    public static final String ACCOUNT_TYPE = "br.com.pellevik";
    public static final String AUTHORITY = "br.com.pellevik.provider";
    /**
     * This is a separate authority from AUTHORITY, kept apart for suggestions.
     */
    public static final String AUTHORITY_SUGGEST = "br.com.pellevik.provider.suggestion";

    public static final String AUTHTOKEN_TYPE = "br.com.pellevik";
}
