/*
 * Loads the membership page's plan and summary data in two phases. First, each part with cached
 * data is reported at once on the calling thread with fresh set to false. Then one executor task
 * per part fetches and reports fresh data, or reports the failure. Fetch callbacks run on the
 * executor's threads, and a failing part does not stop the other.
 */
package top.fenmetor.justsay;

import java.util.concurrent.Executor;

import org.json.JSONObject;

final class MembershipPageLoader {
    enum Part { PLANS, SUMMARY }

    interface Source {
        JSONObject cached(Part part);
        JSONObject fetch(Part part) throws Exception;
    }

    interface Listener {
        void loaded(Part part, JSONObject data, boolean fresh);
        void failed(Part part, Exception error);
    }

    private final Executor executor;

    MembershipPageLoader(Executor executor) {
        this.executor = executor;
    }

    void load(Source source, Listener listener) {
        for (Part part : Part.values()) {
            JSONObject cached = source.cached(part);
            // A part with no cache gets no first callback.
            if (cached != null) listener.loaded(part, cached, false);
        }
        for (Part part : Part.values()) {
            executor.execute(() -> {
                try {
                    listener.loaded(part, source.fetch(part), true);
                } catch (Exception error) {
                    listener.failed(part, error);
                }
            });
        }
    }
}
