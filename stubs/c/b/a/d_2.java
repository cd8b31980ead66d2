// Stand-in for the shrunk image loader, A(activity).q(url).j1(view): Glide 3.7.0 needs the Android
// support library, which is not served as a jar, so this fetches the bytes with OkHttp off the main
// thread and sets the decoded bitmap on the view on the main thread.
package c.b.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class d_2 {

    private static final OkHttpClient client = new OkHttpClient();

    private final Activity activity;
    private String url;

    private d_2(Activity activity) {
        this.activity = activity;
    }

    /** with */
    public static d_2 A(Activity activity) {
        return new d_2(activity);
    }

    /** load */
    public d_2 q(String url) {
        this.url = url;
        return this;
    }

    /** into */
    public void j1(final ImageView view) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                response.close();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    activity.runOnUiThread(() -> view.setImageBitmap(bitmap));
                }
            }
        });
    }
}
