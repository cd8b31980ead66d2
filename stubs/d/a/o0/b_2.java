// Stand-in for the shrunk RxJava 2 CompositeDisposable: hands on to io.reactivex.disposables.CompositeDisposable.
package d.a.o0;

import io.reactivex.disposables.CompositeDisposable;

public final class b_2 {

    private final CompositeDisposable disposables = new CompositeDisposable();

    /** add */
    public boolean b(c_2 disposable) {
        return disposables.add(disposable);
    }

    /** isDisposed */
    public boolean k() {
        return disposables.isDisposed();
    }

    public void dispose() {
        disposables.dispose();
    }
}
