/*
 * Contract for asynchronous results. onResolve receives the value and onReject receives the
 * failure, and only onResolve may throw BizzareException.
 */
package ba.euroexpress.kutak.client.service;

import ba.euroexpress.kutak.client.exceptions.BizzareException;

public interface AsyncServiceCallback<T> {

    public void onResolve(T object) throws BizzareException;
    public void onReject(Throwable throwable);


}
