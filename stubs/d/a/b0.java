// Stand-in for the shrunk RxJava 2 ObservableSource.
package d.a;

import io.reactivex.ObservableSource;

public interface b0<T> extends ObservableSource<T> {
}
