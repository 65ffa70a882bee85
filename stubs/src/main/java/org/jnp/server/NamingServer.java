// Stand-in, written for this project, for JBoss 4.0.2's naming server (org.jnp.server.NamingServer
// in jnpserver.jar, which no registry serves): the names and subcontexts of the server's JNDI tree,
// kept in memory. The served jnp client (org.jnp.interfaces.NamingContext) calls it with absolute
// names, locally or through its RMI stub (org.jnp.server.NamingServer_Stub in jnp-client).
package org.jnp.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.jnp.interfaces.Naming;
import org.jnp.interfaces.NamingContext;

public class NamingServer implements Naming {

    /** Name component -> Binding; a subcontext is a Binding whose object is its own Map. */
    private final Map root = new HashMap();

    public synchronized void bind(Name name, Object obj, String className) throws NamingException {
        Map ctx = parent(name);
        String last = name.get(name.size() - 1);
        if (ctx.containsKey(last)) {
            throw new NameAlreadyBoundException(name.toString());
        }
        ctx.put(last, new Binding(last, className, obj));
    }

    public synchronized void rebind(Name name, Object obj, String className) throws NamingException {
        String last = name.get(name.size() - 1);
        parent(name).put(last, new Binding(last, className, obj));
    }

    public synchronized void unbind(Name name) throws NamingException {
        if (parent(name).remove(name.get(name.size() - 1)) == null) {
            throw new NameNotFoundException(name.toString());
        }
    }

    public synchronized Object lookup(Name name) throws NamingException {
        if (name.isEmpty()) {
            return new NamingContext(null, name, this);
        }
        Binding b = (Binding) parent(name).get(name.get(name.size() - 1));
        if (b == null) {
            throw new NameNotFoundException(name.toString());
        }
        return b.getObject() instanceof Map ? new NamingContext(null, name, this) : b.getObject();
    }

    public synchronized Collection list(Name name) throws NamingException {
        ArrayList list = new ArrayList();
        Iterator it = context(name).values().iterator();
        while (it.hasNext()) {
            Binding b = (Binding) it.next();
            list.add(new NameClassPair(b.getName(), b.getClassName()));
        }
        return list;
    }

    public synchronized Collection listBindings(Name name) throws NamingException {
        ArrayList list = new ArrayList();
        Iterator it = context(name).values().iterator();
        while (it.hasNext()) {
            Binding b = (Binding) it.next();
            if (b.getObject() instanceof Map) {
                Name sub = ((Name) name.clone()).add(b.getName());
                b = new Binding(b.getName(), b.getClassName(), new NamingContext(null, sub, this));
            }
            list.add(b);
        }
        return list;
    }

    public synchronized Context createSubcontext(Name name) throws NamingException {
        Map ctx = parent(name);
        String last = name.get(name.size() - 1);
        if (ctx.containsKey(last)) {
            throw new NameAlreadyBoundException(name.toString());
        }
        ctx.put(last, new Binding(last, NamingContext.class.getName(), new HashMap()));
        return new NamingContext(null, name, this);
    }

    /** The context holding the last component of name. */
    private Map parent(Name name) throws NamingException {
        if (name.isEmpty()) {
            throw new InvalidNameException("Empty name");
        }
        return context(name.getPrefix(name.size() - 1));
    }

    /** The context that name denotes. */
    private Map context(Name name) throws NamingException {
        Map ctx = root;
        for (int i = 0; i < name.size(); i++) {
            Binding b = (Binding) ctx.get(name.get(i));
            if (b == null) {
                throw new NameNotFoundException(name.getPrefix(i + 1).toString());
            }
            if (!(b.getObject() instanceof Map)) {
                throw new NotContextException(name.getPrefix(i + 1).toString());
            }
            ctx = (Map) b.getObject();
        }
        return ctx;
    }
}
