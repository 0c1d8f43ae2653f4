/*
 * Contract for objects mirrored from a remote source: they update from fetched RawData, expose
 * their location ID, and build fetch and send requests for a user.
 */
package jp.co.belvedex.remote;

import jp.co.belvedex.api.User;
import jp.co.belvedex.request.FetchRequest;
import jp.co.belvedex.request.SendRequest;

public interface RemoteObject {
  public abstract boolean updateWithData(RawData data) throws InterruptedException;

  public abstract Long    getLocationID();

  public abstract SendRequest	createSendRequest(		User user, SendRequest.Callback callback);
  public abstract FetchRequest createFetchRequest(	User user, FetchRequest.Callback callback);
}
