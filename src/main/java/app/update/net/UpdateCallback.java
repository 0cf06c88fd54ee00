package app.update.net;

/**
 * Receives the results of an update check; UpdateCallHandler uses it raw and passes an UpdateInfo
 * to onSuccess.
 */
public interface UpdateCallback<T> {
    public void onSuccess(T response, boolean isUserClick);
    public void onFailure(String message, boolean isUserClick);
}
