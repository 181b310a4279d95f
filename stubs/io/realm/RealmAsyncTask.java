// Stand-in for Realm's RealmAsyncTask (io.realm): the stand-in's transactions have already run when it is returned.
package io.realm;

public class RealmAsyncTask {
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
