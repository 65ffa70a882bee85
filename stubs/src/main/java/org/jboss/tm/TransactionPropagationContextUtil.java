// Stand-in, written for this project, for JBoss 4.0.2's org.jboss.tm.TransactionPropagationContextUtil
// (jboss.jar, which no registry serves). The served JRMPInvokerProxy (jboss-client) asks it for the
// client-side factory on every call; no transaction travels with a call here, so there is none.
package org.jboss.tm;

public class TransactionPropagationContextUtil {

    public static TransactionPropagationContextFactory getTPCFactoryClientSide() {
        return null;
    }
}
