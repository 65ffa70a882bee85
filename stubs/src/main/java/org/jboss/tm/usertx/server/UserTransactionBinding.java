// Stand-in, written for this project, for the JBoss 4.0.2 service that binds the UserTransaction in
// JNDI (ClientUserTransactionService in jboss.jar, which no registry serves): binds the persistence
// stand-in's per-thread JDBC transaction at "UserTransaction".
package org.jboss.tm.usertx.server;

import javax.naming.InitialContext;

import com.adventnet.persistence.PersistenceUserTransaction;

import org.jboss.system.ServiceMBeanSupport;

public class UserTransactionBinding extends ServiceMBeanSupport implements UserTransactionBindingMBean {

    protected void startService() throws Exception {
        new InitialContext().rebind("UserTransaction", new PersistenceUserTransaction());
    }

    protected void stopService() throws Exception {
        new InitialContext().unbind("UserTransaction");
    }
}
