package com.briratec.app.constants;

/**
 * Names of keys that the server uses in its responses.
 */
public class ServerConstants {

    private static final String ACCESS_TOKEN_SUFFIX = "_access_token";

    /**
     * The partner status response carries the token for linking under a key made from the
     * partner app's tag, for example "mfp_access_token".
     */
    public static String getAccessTokenKey(String appTag) {
        // The tag is used as given with no separator; a null tag yields "null_access_token".
        return appTag + ACCESS_TOKEN_SUFFIX;
    }
}
