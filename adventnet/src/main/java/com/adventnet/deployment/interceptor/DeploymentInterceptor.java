package com.adventnet.deployment.interceptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.ejb.Container;
import org.jboss.ejb.Interceptor;
import org.jboss.ejb.plugins.AbstractInterceptor;

/**
 * Loads the registered interceptor classes and inserts them into the
 * chain right after this interceptor, ahead of its original next interceptor.
 */

public class DeploymentInterceptor extends AbstractInterceptor {

	private Logger log = Logger.getLogger ("deployment-interceptor");
	/**
	 * Shared by every instance. create() reads it only when it runs, so a class added or removed
	 * later does not change a chain that is already built.
	 */
	private static List nextInterceptors = new ArrayList();
	private Container container;

	public DeploymentInterceptor () {
		log.finer ("Instantiating DeploymentInterceptor");
	}

	/** Sets the container for this interception
         *
         * @param container - container to which this interceptor is added
         */
        public void setContainer (Container container) {
                this.container = container;
        }

        /** Gets the container associated with this instance of interception
         *
         * @return - container associated with this instance of interception
         */
        public Container getContainer () {
                return this.container;
        }

	/**
	 * Registers the interceptor class name to be inserted into the
	 * chain, unless it is already registered
	 */
	public static void addInterceptor (String className) {
		// Duplicates are ignored, so each class is inserted at most once, in the order it was
		// first registered.
		if (!nextInterceptors.contains (className)) { 
			nextInterceptors.add (className);
		}
	}

	/**
	 * The given interceptor class name is removed from interceptor
	 * Chain
	 */
	public static void removeInterceptor (String className) {
		nextInterceptors.remove (className);	
	}

	public void setNext (Interceptor next) {
		this.nextInterceptor = next;
	}

	public void create () throws Exception {
		ClassLoader loader = container.getClassLoader ();
		if (loader == null) {
			log.finer ("Container class loader is null. Using this getClassLoader");
			loader = getClass ().getClassLoader ();
		}
		// Each instance gets its own new interceptors; the order follows the registration list.
		ArrayList instantiatedInterceptors = new ArrayList ();
		Iterator it = nextInterceptors.iterator ();
		while (it.hasNext ()) {
			String className = it.next ().toString ();
			Class clazz = null;	
			try {
				clazz = loader.loadClass (className);
				Interceptor interc = (Interceptor) clazz.newInstance ();
				instantiatedInterceptors.add (interc);
				interc.setContainer (container);
			
			} catch (Exception ex) {
				String msg = "Could not load the "+className+" interceptor for this container "+ex.getMessage ();
				log.severe (msg);
				// The first class that fails to load or instantiate ends create(), and the chain
				// is left unchanged.
				throw ex;
			}
		}
		/**
		 * The interceptors are inserted into chain 
		 */
		createInterceptorChain (instantiatedInterceptors);
	}

	/**
	 * Links the new interceptors in list order between this and its old next. For example, with
	 * registered A and B and old next N, the result is this -> A -> B -> N. An empty list leaves
	 * the chain as it was.
	 */
	private void createInterceptorChain (List interceptors) {
		// Saved before this.nextInterceptor is overwritten, so the last new interceptor can be
		// linked to it.
		Interceptor originalNext = this.nextInterceptor;
		int size = interceptors.size ();
		for (int i = 0; i < size; i++) {
			Interceptor interceptor = (Interceptor) interceptors.get (i);
			if (i < size - 1 ) {
				Interceptor interc = (Interceptor) interceptors.get (i + 1 );
				interceptor.setNext (interc);
				log.log (Level.FINER, "Added interceptor {0} next to {1}", new Object [] {interc.getClass (), interceptor.getClass ()});
			}
		}
		if (size > 0) {	
			Interceptor first = (Interceptor) interceptors.get (0);
			this.nextInterceptor  = first;
			log.log (Level.FINER, "Added {0} next to DeploymentInterceptor", first.getClass ());
			Interceptor last = (Interceptor) interceptors.get (size - 1);
			last.setNext (originalNext);
			log.log (Level.FINER, "Added DeploymentInterceptor's next interceptor {0} to next of {1}", new Object [] {originalNext.getClass (), last.getClass ()});
		}
	}

}
