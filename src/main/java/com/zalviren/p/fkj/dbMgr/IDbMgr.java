/*
 * Serves as the base for database managers that must move to a new DAO session. updateSession
 * first lets the subclass rebind to the session, then notifies registered listeners in the order
 * they were added, so each listener already sees the new session.
 */
package com.zalviren.p.fkj.dbMgr;

import com.zalviren.p.fkj.db.DaoSession;

import java.util.ArrayList;
import java.util.List;

public abstract class IDbMgr {

    public interface OnSessionChangedListener {
        void onSessionChanged();
    }

    private List<OnSessionChangedListener> sessionChangedListeners = new ArrayList<>();

    public void updateSession(DaoSession newSession) {
        onUpdateSession(newSession);
        for (OnSessionChangedListener listener : sessionChangedListeners) {
            listener.onSessionChanged();
        }
    }

    public void addOnSessionChangedListener(OnSessionChangedListener listener) {
        // Null listeners are skipped, so the notify loop never meets one; a listener added twice
        // is called twice.
        if (listener != null) {
            sessionChangedListeners.add(listener);
        }
    }

    protected abstract void onUpdateSession(DaoSession newSession);
}
