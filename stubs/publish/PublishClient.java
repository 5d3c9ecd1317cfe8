// Stand-in for the Engage SDK client (com.google.android.engage AppEngagePublishClient), which the
// code names publish.PublishClient. The stand-in service is available and keeps what is published:
// the last request of this app replaces the one before, as a published cluster does.
package publish;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PublishClient {
    private static volatile PublishRequest published;

    public PublishClient(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }

    public Task<Boolean> isServiceAvailable() {
        return Tasks.forResult(Boolean.TRUE);
    }

    public Task<Void> publish(PublishRequest request) {
        if (request == null) {
            return Tasks.forException(new IllegalArgumentException("request is null"));
        }
        published = request;
        return Tasks.forResult(null);
    }
}
