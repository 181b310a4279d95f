package net.synoto.android.voucher;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The stream of search events that buttons reload on.
 */
public class SearchTracker {

    private static SearchTracker instance = null;

    private final PublishSubject<String> events = PublishSubject.create();

    public static SearchTracker getInstance() {
        if (instance == null) {
            synchronized (SearchTracker.class) {
                if (instance == null) {
                    instance = new SearchTracker();
                }
            }
        }
        return instance;
    }

    public Observable<String> getEventStream() {
        return events;
    }
}
