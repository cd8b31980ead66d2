// Stand-in for the shrunk RxJava 2 Observable: hands each call on to io.reactivex.Observable.
package d.a;

import d.a.o0.c_2;
import d.a.r0.g;
import d.a.r0.o;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class x<T> extends Observable<T> implements b0<T> {

    private final Observable<T> source;

    private x(Observable<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    /** create */
    public static <T> x<T> X0(final z<T> onSubscribe) {
        return new x<>(Observable.<T>create(emitter -> onSubscribe.a(new y<>(emitter))));
    }

    /** just */
    public static <T> x<T> R2(T item) {
        return new x<>(Observable.just(item));
    }

    /** flatMap */
    public <R> x<R> Q1(final o<? super T, ? extends b0<? extends R>> mapper) {
        return new x<>(source.flatMap(item -> mapper.a(item)));
    }

    /** map */
    public <R> x<R> f3(final o<? super T, ? extends R> mapper) {
        return new x<>(source.map(item -> mapper.a(item)));
    }

    /** timeout */
    public x<T> d1(long timeout, TimeUnit unit) {
        return new x<>(source.timeout(timeout, unit));
    }

    /** subscribeOn */
    public x<T> i5(Scheduler scheduler) {
        return new x<>(source.subscribeOn(scheduler));
    }

    /** observeOn */
    public x<T> D3(Scheduler scheduler) {
        return new x<>(source.observeOn(scheduler));
    }

    /** subscribe */
    public c_2 e5(final g<? super T> onNext, final g<? super Throwable> onError) {
        return new c_2(source.subscribe(item -> onNext.a(item), error -> onError.a(error)));
    }
}
