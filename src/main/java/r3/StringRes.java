/*
 * Re-exports string resource ids from the app's R class as plain static int fields, each holding
 * the id of the R.string entry with the same name. Callers pass these ids to Resources.getString
 * or to a TextView instead of naming R directly.
 */
package r3;

import com.ralnoro.iwawa.iwawadraw.R;

/** String ids of the app's resources. */
public final class StringRes {
    /**
     * Each value is a resource id, not text; the text is looked up for the device's current locale
     * when the id is resolved.
     */
    public static final int checkFailedMessage = R.string.checkFailedMessage;
    public static final int deleteButton = R.string.deleteButton;
    public static final int downloadButton = R.string.downloadButton;
    public static final int downloadFailedMessage = R.string.downloadFailedMessage;
    public static final int downloadingMessage = R.string.downloadingMessage;
    public static final int infoTitle = R.string.infoTitle;
    public static final int installMessage = R.string.installMessage;
    public static final int laterButton = R.string.laterButton;
    public static final int loadingMessage = R.string.loadingMessage;
    public static final int mobileDataWarning = R.string.mobileDataWarning;
    public static final int mobileUpdateMessage = R.string.mobileUpdateMessage;
    public static final int noNetworkMessage = R.string.noNetworkMessage;
    public static final int noUpdateMessage = R.string.noUpdateMessage;
    public static final int updateAvailableTitle = R.string.updateAvailableTitle;
    public static final int updateNotSupported = R.string.updateNotSupported;
    public static final int updateTitle = R.string.updateTitle;
}
