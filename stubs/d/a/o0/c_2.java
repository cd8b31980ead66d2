// Stand-in for the shrunk RxJava 2 Disposable: wraps io.reactivex.disposables.Disposable.
package d.a.o0;

import io.reactivex.disposables.Disposable;

public final class c_2 implements Disposable {

    private final Disposable disposable;

    public c_2(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void dispose() {
        disposable.dispose();
    }

    @Override
    public boolean isDisposed() {
        return disposable.isDisposed();
    }
}
