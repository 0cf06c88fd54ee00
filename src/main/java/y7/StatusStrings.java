/*
 * Re-exports six string resource ids from R.string as static int fields, each the id of the entry
 * its field is named after.
 */
package y7;

import com.ralnoro.iwawa.iwawadraw.R;

/** String ids of the game launcher's messages. */
public final class StatusStrings {
    public static final int downloading = R.string.downloading;
    public static final int downloadFailed = R.string.downloadFailed;
    public static final int installing = R.string.installing;
    public static final int installFailed = R.string.installFailed;
    public static final int launching = R.string.launching;
    public static final int invalidGame = R.string.invalidGame;
}
