package callback;

import rx.Subscriber;

/**
 * Subscriber for the v2 Retrofit calls: onNext goes to onSuccess, onCompleted to onFinished;
 * onError(Throwable) is left to the caller.
 */
public abstract class RequestCallback<T> extends Subscriber<T> {

    public abstract void onSuccess(T t);

    public abstract void onFinished();

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onCompleted() {
        onFinished();
    }
}
