// Stand-in, written for this project, for JBoss 4.0.2's org.jboss.tm.TransactionPropagationContextFactory
// (jboss.jar, which no registry serves); the served JRMPInvokerProxy (jboss-client) names it.
package org.jboss.tm;

public interface TransactionPropagationContextFactory {

    Object getTransactionPropagationContext();
}
