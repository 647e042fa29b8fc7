/*
 * Serves a tree of configuration keys and values through the JNDI Context interface. The
 * ABSNameParser turns names into CompositeNames. All components but the last walk down KeyNode
 * subkeys from the root, and the last selects a value or, in lookup, a subkey that is returned as
 * a child context. bind creates missing intermediate keys, while lookup, list and unbind never do
 * and report missing keys as NameNotFoundException or an empty enumeration. Child contexts share
 * this context's environment table and key nodes, and instances serialize their debug flag,
 * environment and tree through Externalizable.
 */
package com.ixvorix.azt.test.config.logic;

import at.allianz.base.configuration.logic.Environment;
import at.allianz.base.configuration.logic.internal.ABSNameParser;
import at.allianz.base.configuration.logic.internal.Break;
import at.allianz.base.configuration.logic.internal.ConfigDataBreakWarning;
import at.allianz.base.configuration.logic.internal.KeyNode;

import com.ixvorix.azt.test.config.Activator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.eclipse.core.runtime.Platform;

/**
 * Implementation of a {@link Context} for the ABS property files.
 * 
 */
public class ABSContext implements Context, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * debug output switch
     */
    boolean DEBUG;

    /**
     * environment
     */
    private Hashtable<Object, Object> env;

    /**
     * data
     */
    private KeyNode data;

    /**
     * name parser
     */
    private final transient ABSNameParser parser = new ABSNameParser();

    /**
     * Creates an empty context
     */
    public ABSContext() {
        // Externalizable deserialization also runs this constructor, and readExternal then
        // replaces env and data.
        env = new Hashtable<Object, Object>();
        data = KeyNode.createRoot();
    }

    /**
     * Creates an empty context
     */
    public ABSContext(Hashtable<?, ?> env) {
        // Hashtable.clone is a shallow copy, so later puts or removes on the caller's table do not
        // reach this context, though the values themselves are shared.
        this.env = (Hashtable<Object, Object>) env.clone();
        data = KeyNode.createRoot();
    }

    /* Creates top-level context */
    ABSContext(KeyNode data) throws NamingException {
        env = new Hashtable<Object, Object>();
        this.data = data;
        // Only this constructor reads the debug option; contexts made by the other constructors
        // keep DEBUG false, including children returned by lookup and listBindings.
        DEBUG = Environment.isTrue(Platform.getDebugOption("com.ixvorix.azt.test.config/debug/access"));
    }

    /* Create subcontext */
    private ABSContext(Hashtable<Object, Object> env, KeyNode data) {
        // The env table is shared, not copied, so addToEnvironment on a child is seen by its
        // parent and siblings.
        this.env = env;
        this.data = data;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#addToEnvironment(java.lang.String, java.lang.Object)
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return env.put(propName, propVal);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
     */
    public void bind(Name name, Object obj) throws NamingException {
        if (name instanceof CompositeName) {
            CompositeName cname = (CompositeName) name;
            // An empty name has no last component to hold the value, so it is rejected before the
            // walk.
            if (cname.size() < 1) throw new OperationNotSupportedException("cannot bind empty name");
            if (DEBUG) Activator.getLOG().finest(name + "=" + obj);
            KeyNode k = data;
            // Walks every component except the last, passing true to findSubkey; a null result
            // means the key was neither found nor created. Example: components [sect, sub, key]
            // step to sect, then to sub, and obj is stored as value key on sub.
            for (int i = 0; i < cname.size() - 1; i++) {
                k = KeyNode.findSubkey(k, cname.get(i), true);
                if (k == null) throw new CannotProceedException("key not found or created: " + name);
            }
            k.setValue(cname.get(cname.size() - 1), obj);
        }
        else if (name == null) {
            throw new InvalidNameException("null");
        }
        else {
            // dynamic implementation of name
            bind(parser.parse(name.toString()), obj);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
     */
    public void bind(String name, Object obj) throws NamingException {
        bind(parser.parse(name), obj);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#close()
     */
    public void close() throws NamingException {
        // After close this instance holds no data; child contexts already handed out keep their
        // own node references.
        env = null;
        data = null;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#composeName(java.lang.String, java.lang.String)
     */
    public String composeName(String name, String prefix) throws NamingException {
        // Both strings use composite-name syntax, so name "x" with prefix "a/b" gives "a/b/x".
        Name result = composeName(new CompositeName(name), new CompositeName(prefix));
        return result.toString();
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#composeName(javax.naming.Name, javax.naming.Name)
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        if (prefix == null) {
            return name;
        }
        else {
            // The prefix is cloned so addAll does not change the caller's Name; a null prefix
            // returns name itself, not a copy.
            Name result = (Name) prefix.clone();
            result.addAll(name);
            return result;
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#createSubcontext(javax.naming.Name)
     */
    public Context createSubcontext(Name name) throws NamingException {
        // Keys come into being only as a side effect of bind, which creates intermediate keys.
        throw new OperationNotSupportedException("subcontexts not supported");
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#createSubcontext(java.lang.String)
     */
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("subcontexts not supported");
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#getEnvironment()
     */
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // Returns the live table, so a caller's changes alter this context's environment directly.
        return env;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#getNameInNamespace()
     */
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#getNameParser(javax.naming.Name)
     */
    public NameParser getNameParser(Name name) throws NamingException {
        // The same parser serves every name, whatever name is passed.
        return parser;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#getNameParser(java.lang.String)
     */
    public NameParser getNameParser(String name) throws NamingException {
        return parser;
    }

    /* Base class for list and listBindings enumerating */
    private abstract class Enum<E> implements NamingEnumeration<E> {

        /**
         * Node whose names are enumerated, or null when the requested key does not exist.
         */
        private final KeyNode keynode;

        /**
         * Null when init found no node and after close; hasMoreElements then returns false and
         * nextElement throws.
         */
        private Iterator<String> subkeys;

        /**
         * Chooses value names over subkey names; it must be set before init runs, because init
         * picks the iterator from it.
         */
        private boolean useValues;

        Enum(Name name) throws NamingException {
            if (name instanceof CompositeName) {
                CompositeName cname = (CompositeName) name;
                // Composite names with zero or one component list subkey names, e.g. an empty name
                // lists the root's subkeys and [sect] lists sect's subkeys. Two or more
                // components, or any non-composite name, list the value names of the node reached
                // through all components.
                if (cname.size() < 2) {
                    keynode = init(cname);
                }
                else {
                    useValues = true;
                    keynode = init(cname);
                }
            }
            else {
                useValues = true;
                keynode = init(parser.parse(name.toString()));
            }
        }

        /* initialization */
        private KeyNode init(CompositeName cname) throws NamingException {
            // Unlike bind, every component including the last is a subkey, and none is created; a
            // missing key returns null, so the enumeration is empty.
            KeyNode k = data;
            for (int i = 0; i < cname.size(); i++) {
                k = KeyNode.findSubkey(k, cname.get(i));
                if (k == null) {
                    if (DEBUG) Activator.getLOG().finest("Enum.init: key not found: " + cname);
                    return null;
                }
            }
            // The iterator is created under the node's monitor, the same lock hasMoreElements and
            // nextElement take while stepping it.
            synchronized (k) {
                subkeys = useValues ? k.getValueNames().iterator() : k.getSubkeyNames().iterator();
            }
            return k;
        }

        /* (non-Javadoc)
         * @see javax.naming.NamingEnumeration#hasMoreElements() */
        public boolean hasMoreElements() {
            if (subkeys == null) return false;
            synchronized (keynode) {
                return subkeys.hasNext();
            }
        }

        /* (non-Javadoc)
         * @see javax.naming.NamingEnumeration#nextElement() */
        public E nextElement() {
            if (subkeys == null) throw new NoSuchElementException();
            String s;
            synchronized (keynode) {
                s = subkeys.next();
            }
            // The element is mapped outside the lock, reading that name's value or subkey from
            // keynode as it is at this moment.
            return useValues ? resultValue(keynode, s) : resultSubkey(keynode, s);
        }

        /* (non-Javadoc)
         * @see javax.naming.NamingEnumeration#close() */
        public void close() throws NamingException {
            subkeys = null;
        }

        /* (non-Javadoc)
         * @see javax.naming.NamingEnumeration#hasMore() */
        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }

        /* (non-Javadoc)
         * @see javax.naming.NamingEnumeration#next() */
        public E next() throws NamingException {
            return nextElement();
        }

        /* Result mapping */
        protected abstract E resultSubkey(KeyNode kn, String n);

        /* Result mapping */
        protected abstract E resultValue(KeyNode kn, String n);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#list(java.lang.String)
     */
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        if (name == null) throw new InvalidNameException("null");
        return list(parser.parse(name));
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#list(javax.naming.Name)
     */
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        if (name == null) throw new InvalidNameException("null");
        // Subkeys are reported with this class's name because listBindings exposes them as
        // ABSContext children; values report the class of the stored object.
        return new Enum<NameClassPair>(name) {

            // subkey result
            protected NameClassPair resultSubkey(KeyNode kn, String n) {
                return new NameClassPair(n, ABSContext.class.getName());
            }

            // values result
            protected NameClassPair resultValue(KeyNode kn, String n) {
                return new NameClassPair(n, kn.getValue(n).getClass().getName());
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#listBindings(java.lang.String)
     */
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        if (name == null) throw new InvalidNameException("null");
        return listBindings(parser.parse(name));
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#listBindings(javax.naming.Name)
     */
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        if (name == null) throw new InvalidNameException("null");
        return new Enum<Binding>(name) {

            // subkey result
            protected Binding resultSubkey(KeyNode kn, String n) {
                // The child shares env with this context and wraps the existing node, so bindings
                // made through it change this tree.
                return new Binding(n, new ABSContext(env, kn.getSubkey(n)));
            }

            // values result
            protected Binding resultValue(KeyNode kn, String n) {
                return new Binding(n, kn.getValue(n));
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#lookup(javax.naming.Name)
     */
    public Object lookup(Name name) throws NamingException {
        if (name instanceof CompositeName) {
            CompositeName cname = (CompositeName) name;
            if (cname.size() < 1) throw new NameNotFoundException("empty name has no value");
            // A single component names a key at the root, and its value is read with an empty
            // value name. If the key has no such value, null is returned rather than a child
            // context.
            if (cname.size() == 1) {
                KeyNode k = KeyNode.findSubkey(data, cname.get(0));
                if (k == null) {
                    if (DEBUG) Activator.getLOG().finest("key not found: " + name);
                    throw new NameNotFoundException("key not found: " + name);
                }
                Object res = k.getValue("");
                if (DEBUG) Activator.getLOG().finest("lookup key: " + cname);
                return lookupResolve(name, res);
            }
            // With two or more components, every component but the last must name an existing
            // subkey.
            KeyNode k = data;
            for (int i = 0; i < cname.size() - 1; i++) {
                k = KeyNode.findSubkey(k, cname.get(i));
                if (k == null) {
                    if (DEBUG) Activator.getLOG().finest("key not found: " + name);
                    throw new NameNotFoundException("key not found: " + name);
                }
            }
            // The last component is tried as a value first, and only when no value exists as a
            // subkey, which comes back as a child context. Example: [sect, key] with no value key
            // but a subkey key returns a new ABSContext over sect/key.
            String n = cname.get(cname.size() - 1);
            Object res = k.getValue(n);
            if (res == null) {
                KeyNode kk = k.getSubkey(n);
                if (kk != null) {
                    if (DEBUG) Activator.getLOG().finest("lookup key: " + name);
                    return new ABSContext(env, kk);
                }
                if (DEBUG) Activator.getLOG().finest("value not found: " + name);
                throw new NameNotFoundException("value not found: " + name);
            }
            if (DEBUG) Activator.getLOG().finest("lookup value: " + name);
            return lookupResolve(name, res);
        }
        else if (name == null) {
            throw new InvalidNameException("null");
        }
        // dynamic implementation of name
        else
            return lookup(name.toString());
    }

    /* value resolution: checks for break values, logs them, and resolves to {@link Break#getValue()} */
    private Object lookupResolve(Name name, Object res) throws NamingException {
        // Break values are logged at SEVERE with a ConfigDataBreakWarning whatever DEBUG says, and
        // the wrapped value is returned in their place.
        if (res instanceof Break) {
            Activator.getLOG().log(Level.SEVERE, name.toString(), new ConfigDataBreakWarning());
            return ((Break) res).getValue();
        }
        return res;
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(String name) throws NamingException {
        return lookup(parser.parse(name));
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#lookupLink(javax.naming.Name)
     */
    public Object lookupLink(Name name) throws NamingException {
        // Links are not told apart from other entries, so this is an ordinary lookup.
        return lookup(name);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#lookupLink(java.lang.String)
     */
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
     */
    public void rebind(Name name, Object obj) throws NamingException {
        // Rebinding takes the same path as bind, so it also creates missing intermediate keys.
        bind(name, obj);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
     */
    public void rebind(String name, Object obj) throws NamingException {
        rebind(parser.parse(name), obj);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        return env.remove(propName);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("rename not supported");
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
     */
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("rename not supported");
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#unbind(javax.naming.Name)
     */
    public void unbind(Name name) throws NamingException {
        unbind(name, false);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(String name) throws NamingException {
        unbind(parser.parse(name), false);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
     */
    public void destroySubcontext(Name name) throws NamingException {
        // Destroying a subcontext removes the last component as a subkey, whereas unbind removes
        // it as a value.
        unbind(name, true);
    }

    /*
     * (non-Javadoc)
     * @see javax.naming.Context#destroySubcontext(java.lang.String)
     */
    public void destroySubcontext(String name) throws NamingException {
        unbind(parser.parse(name), true);
    }

    // unbind implementation
    private void unbind(Name name, boolean subcontext) throws NamingException {
        if (name instanceof CompositeName) {
            CompositeName cname = (CompositeName) name;
            if (cname.size() < 1) throw new OperationNotSupportedException("cannot remove empty name");
            if (DEBUG) Activator.getLOG().finest("unbind " + name);
            KeyNode k = data;
            // Intermediate keys are looked up with false, so unbinding below a missing key fails
            // instead of creating it.
            for (int i = 0; i < cname.size() - 1; i++) {
                k = KeyNode.findSubkey(k, cname.get(i), false);
                if (k == null) throw new NameNotFoundException("key not found: " + name);
            }
            String x = cname.get(cname.size() - 1);
            if (subcontext)
                k.removeSubkey(x);
            else
                k.removeValue(x);
        }
        else if (name == null) {
            throw new InvalidNameException("null");
        }
        else {
            // dynamic implementation of name
            unbind(parser.parse(name.toString()), subcontext);
        }
    }

    /**
     * Output dump for testing
     * <p>
     * This dumps all entries or selected sub contexts from this context's data structure into a print writer.
     * 
     * @param w
     *            the writer
     * @param prefix
     *            the key prefix, specifies root node of the dump, <code>null</code> or empty means complete tree
     * @param recurse
     *            <code>false</code> to dump only values on selected root node
     */
    public void dump(PrintWriter w, String prefix, boolean recurse) {
        KeyNode k = data;
        // The prefix is matched as one key name below the root without the parser. The header is
        // printed even when that key is missing, and nothing follows it then.
        if (prefix != null && prefix.length() > 0) {
            w.println("[" + prefix.toUpperCase() + "]");
            k = KeyNode.findSubkey(k, prefix);
        }
        if (k != null) k.dump(w, "", recurse);
    }

    /** For testing */
    public int size() {
        return data.size(true);
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in the order writeExternal writes them: debug flag, environment, then
        // key tree. The transient parser comes from its field initializer, which runs in the
        // public no-arg constructor before this.
        DEBUG = in.readBoolean();
        env = (Hashtable<Object, Object>) in.readObject();
        data = (KeyNode) in.readObject();
    }

    /*
     * (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(DEBUG);
        out.writeObject(env);
        out.writeObject(data);
    }

}
