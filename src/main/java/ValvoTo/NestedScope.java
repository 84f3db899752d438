/*
 * Tracks a named scope with a names list, optional parallel key and value lists, child scopes and
 * a stack of ScopeFrame objects. With no frame open, addName and addKeyValue write straight to the
 * scope's own lists. With a frame open, they go to the top frame, and the scope's lists get the
 * entry only when exactly one addFrameValue call has happened since the last openFrame. openFrame
 * must come before addFrameValue, rollbackFrame and closeFrame, which all act on the top frame.
 */
package ValvoTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class NestedScope {
    private String scopeName = "";
    private String scopeValue = "";
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> keys = null;
    private ArrayList<String> values = null;
    private Vector<ScopeFrame> frames = null;
    /**
     * Index of the top frame, -1 when none is open. It stays at frames.size() - 1 because frames
     * are only added and removed at the end.
     */
    private int frameIndex = -1;
    private NestedScope parentScope = null;
    private Vector<NestedScope> childScopes = null;
    /**
     * Maps each child name to 0; only the keys are read, by hasChildNamed.
     */
    private Hashtable<String, Integer> childIndex = null;
    /**
     * Counts addFrameValue calls since the last openFrame; closeFrame does not restore it.
     */
    int depth = 0;

    /** Keep track of nested scopes */
    public NestedScope(String scopeName, String scopeValue) {
        this(scopeName, scopeValue, null);
    }

    
    public NestedScope(final String scopeName, final String scopeValue, 
                       final String firstName) {
        this.scopeName = scopeName;
        this.scopeValue = scopeValue;

        if (firstName != null) {
            names.add(firstName);
        }
    }

    
    public String getScopeName() {
        return(scopeName);
    }

    
    public void setScopeName(final String scopeName) {
        this.scopeName = scopeName;
    }

    
    public String getScopeValue() {
        return(scopeValue);
    }

    
    public void setScopeValue(final String scopeValue) {
        this.scopeValue = scopeValue;
    }

    
    public int size() {
        return(names.size());
    }

    
    public ArrayList<String> getNames() {
        return(names);
    }

    
    public void addName(final String name) throws SqlException {
        if (frameIndex >= 0) {
            frames.get(frameIndex).addName(name);

            // Example: after openFrame and one addFrameValue, depth is 1 and the name is also
            // added to names. At depth 0 or 2 the scope's names list is emptied instead.
            if (depth == 1) {
                names.add(name);
            } else {
                clearNames();
            }
        } else {
            names.add(name);
        }
    }

    
    public void clearNames() {
        names.clear();
    }

    
    public String getLastName() {
        // With a frame open this returns the bottom frame's text, not the top frame's. Otherwise
        // it returns the first name, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (frameIndex >= 0) {
            return(frames.get(0).toString());
        } else {
            return(names.get(0));
        }
    }

    
    public boolean hasKeys() {
        return(keys != null);
    }

    
    public ArrayList<String> getKeys() {
        return(keys);
    }

    
    public ArrayList<String> getValues() {
        return(values);
    }

    
    public void addKeyValue(final String key, final String value)
        throws SqlException {
        // The lists are created on every call, so hasKeys becomes true even when an open frame
        // takes the entry.
        if (keys == null) {
            keys = new ArrayList<String>();
        }

        if (values == null) {
            values = new ArrayList<String>();
        }

        if (frameIndex >= 0) {
            frames.get(frameIndex).addKeyValue(key, value);

            // Unlike addName, a depth other than 1 leaves the scope's own keys and values
            // untouched.
            if (depth == 1) {
                keys.add(key);
                values.add(value);
            }
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    
    public void clearKeyValues() {
        if (keys != null) {
            keys.clear();
        }

        if (values != null) {
            values.clear();
        }

        // Nulling both makes hasKeys false again.
        keys = null;
        values = null;
    }

    
    public NestedScope getParentScope() {
        return(parentScope);
    }

    
    public void setParentScope(NestedScope parentScope) {
        this.parentScope = parentScope;
    }

    
    public boolean hasChildren() {
        return(childScopes != null);
    }

    
    public Vector<NestedScope> getChildScopes() {
        return(childScopes);
    }

    
    public void addChildScope(final NestedScope child) {
        if (childScopes == null) {
            childScopes = new Vector<NestedScope>();
            
            // Keep unique children
            childIndex = new Hashtable<String, Integer>();
        }
        
        childScopes.add(child);
        // A second child with the same name is still appended to childScopes, while childIndex
        // keeps one entry for it.
        childIndex.put(child.getScopeName(), 0);
    }

    
    public boolean hasChildNamed(final String name) {
        if (childIndex == null) {
            return false;
        }

        return(childIndex.containsKey(name));
    }

    
    public boolean isFrameOpen() {
        return(frameIndex >= 0);
    }

    
    public void openFrame(final String name, final boolean childFrame) {
        if (frames == null) {
            frames = new Vector<ScopeFrame>();
        }

        frames.add(new ScopeFrame(name, childFrame));
        frameIndex++;
        depth = 0;
    }

    
    public void closeFrame() throws SqlException {
        // Returns quietly if no frame was ever opened. Each call must match an earlier openFrame:
        // when frames exist but none is open, frames.get(-1) throws
        // ArrayIndexOutOfBoundsException.
        if (frames == null) {
            return;
        }

        frames.get(frameIndex).close();
        frames.remove(frameIndex);
        frameIndex--;
    }

    
    public void addFrameValue(String qname)
        throws SqlException {
        frames.get(frameIndex).addValue(qname);
        depth++;
    }

    
    public void rollbackFrame()
        throws SqlException {
        frames.get(frameIndex).rollback();
    }

    
    public void reset()
        throws SqlException {
        scopeName = "";
        scopeValue = "";
        names.clear();
        
        if (frames != null) {
            frames.clear();
        }
        
        frames = null;
        frameIndex = -1;
        parentScope = null;
        
        // Children are reset recursively before being dropped; keys, values and depth are left as
        // they are.
        if (childScopes != null) {
            childIndex.clear();
            childIndex = null;
            
            for (NestedScope child : childScopes) {
                child.reset();
            }

            childScopes = null;
        }
    }
}
