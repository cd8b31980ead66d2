// Stand-in for the shrunk RxAndroid main-thread scheduler: runs work through a Handler on the main Looper.
package d.a.m0.e;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    /** mainThread */
    public static Scheduler b() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
