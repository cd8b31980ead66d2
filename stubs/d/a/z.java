// Stand-in for the shrunk RxJava 2 ObservableOnSubscribe.
package d.a;

public interface z<T> {
    void a(y<T> emitter) throws Exception;
}
