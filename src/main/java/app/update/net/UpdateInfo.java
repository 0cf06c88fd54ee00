/*
 * Response body that Gson fills from the server's JSON, matching by field name.
 */
package app.update.net;

public class UpdateInfo {

    public int versionCode;
    public String versionName;

    public long fileSize;
    public String downloadUrl;
}
