// Stand-in for the shrunk RxJava 2 Consumer.
package d.a.r0;

public interface g<T> {
    void a(T value) throws Exception;
}
