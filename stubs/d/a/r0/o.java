// Stand-in for the shrunk RxJava 2 Function.
package d.a.r0;

public interface o<T, R> {
    R a(T value) throws Exception;
}
