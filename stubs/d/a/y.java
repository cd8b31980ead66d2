// Stand-in for the shrunk RxJava 2 ObservableEmitter: hands each call on to io.reactivex.ObservableEmitter.
package d.a;

import io.reactivex.ObservableEmitter;

public class y<T> {

    private final ObservableEmitter<T> emitter;

    y(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** onNext */
    public void c(T value) {
        emitter.onNext(value);
    }

    /** onComplete */
    public void i() {
        emitter.onComplete();
    }

    public void onError(Throwable error) {
        emitter.onError(error);
    }

    /** isDisposed */
    public boolean k() {
        return emitter.isDisposed();
    }
}
