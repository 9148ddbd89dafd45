/*
 * Callback base that handles failure by printing the stack trace, so subclasses need only
 * implement onResolve.
 */
package ba.euroexpress.kutak.client.service;

public abstract class AsyncServiceCallbackAdapter<T> implements AsyncServiceCallback<T> {

    @Override
    public void onReject(Throwable throwable) {
        throwable.printStackTrace();
    }


}
