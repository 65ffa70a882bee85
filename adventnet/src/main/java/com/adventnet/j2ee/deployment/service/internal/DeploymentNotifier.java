/*
 * Provides a single JMX notification broadcaster per VM for deployment events, created lazily by
 * getNotifier. sendNotification packs a DeploymentNotificationInfo, a phase and an operation into
 * a notification, while the startup variant carries a class loader. Each added listener is
 * recorded as a listener, filter and handback triple beside the superclass's own registration.
 * That record lets closeAll remove every one through the superclass. Both kinds of notification
 * draw their sequence numbers from one synchronized counter.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Sends the deployment notifications (one notifier per VM) to the listeners registered with it.
 * A deployment notification has type "adventnet.deployment" and user data
 * Object[]{DeploymentNotificationInfo, Integer phase, Integer operation}; the startup
 * notification has type "adventnet.deployment.startup" and the service's class loader as user data.
 */
public class DeploymentNotifier extends NotificationBroadcasterSupport {

    public static final String DEPLOYMENT = "adventnet.deployment";
    public static final String STARTUP = "adventnet.deployment.startup";

    private static DeploymentNotifier notifier;

    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Mirrors the registrations for closeAll. A removal made directly through
     * removeNotificationListener does not update this list.
     */
    private List listeners = new ArrayList();
    /**
     * Starts at 0, so the first notification sent gets 1.
     */
    private long sequence = 0;

    private DeploymentNotifier() {
    }

    public static synchronized DeploymentNotifier getNotifier() {
        if (notifier == null) {
            notifier = new DeploymentNotifier();
        }
        return notifier;
    }

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        super.addNotificationListener(listener, filter, handback);
        synchronized (listeners) {
            // Stored as a triple, because the superclass removes a listener only when listener,
            // filter and handback all match.
            listeners.add(new Object[]{listener, filter, handback});
        }
    }

    public void sendDeploymentManagerStartupNotification(ClassLoader loader) {
        Notification n = new Notification(STARTUP, this, nextSequence(), "Deployment manager started");
        // Listeners receive the class loader as user data instead of a DeploymentNotificationInfo.
        n.setUserData(loader);
        sendNotification(n);
    }

    public void sendNotification(DeploymentNotificationInfo info, int phase, int operation) throws Exception {
        String msg = "phase=" + phase + " operation=" + operation + " " + info;
        Notification n = new Notification(DEPLOYMENT, this, nextSequence(), msg);
        n.setUserData(new Object[]{info, new Integer(phase), new Integer(operation)});
        log.log(Level.FINER, "Sending notification {0}", msg);
        sendNotification(n);
    }

    /** Removes every listener registered with this notifier. */
    public void closeAll() {
        synchronized (listeners) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                Object[] l = (Object[]) it.next();
                try {
                    removeNotificationListener((NotificationListener) l[0], (NotificationFilter) l[1], l[2]);
                } catch (Exception ex) {
                    // A listener that was already removed makes the superclass throw
                    // ListenerNotFoundException; that is logged and the loop continues.
                    log.log(Level.FINER, "Listener already removed: {0}", l[0]);
                }
            }
            listeners.clear();
        }
    }

    /**
     * Synchronized on the notifier, so concurrent senders never receive the same number.
     */
    private synchronized long nextSequence() {
        return ++sequence;
    }
}
