// Stand-in for the shrunk RxJava 2 Schedulers.
package d.a.x0;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    /** io */
    public static Scheduler c() {
        return Schedulers.io();
    }
}
