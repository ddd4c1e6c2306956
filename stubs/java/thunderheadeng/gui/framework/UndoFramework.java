// Stand-in for the outside library thunderheadeng.gui.framework (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.framework;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.UnaryOperator;

import thunderheadeng.util.Events;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * Undo/redo history. Work is recorded inside sessions: every op inserted while a session is open
 * becomes part of one undo entry, named after the outermost session. An inserted op is the inverse
 * of a change already made; undoing an entry performs its ops in reverse order and records the ops
 * they return as the matching redo entry (and the other way round).
 *
 * @param <DomainT> the document type
 * @param <GroupT> the container type
 * @param <ObjT> the element type
 * @param <SelfT> the concrete subclass
 */
public abstract class UndoFramework<DomainT, GroupT, ObjT, SelfT extends UndoFramework<DomainT, GroupT, ObjT, SelfT>>
{
    /** Fired on the callback's events, with this framework as source, when either stack changes. */
    public static final Object EVT_UNDO_CHANGED = "UNDO_CHANGED";

    /** One reversible change. perform() applies it and returns the op that reverses it. */
    public interface UndoOp
    {
        UndoOp perform();

        /** Minor ops (selection, view state) are skipped over by "undo to last major". */
        default boolean isMajor()
        { return true; }
    }

    /** An op made of two runnables: perform runs the first and returns the swapped pair. */
    public static class CustomOp implements UndoOp
    {
        private final Runnable run;
        private final Runnable undo;

        public CustomOp(Runnable run, Runnable undo)
        {
            this.run = run;
            this.undo = undo;
        }

        @Override
        public UndoOp perform()
        {
            run.run();
            return new CustomOp(undo, run);
        }
    }

    /** What the framework needs to know about the document it works on. */
    public interface ICallback<DomainT, GroupT, ObjT>
    {
        /** Held while undo/redo ops run; released by close(). */
        interface IWriteLock extends AutoCloseable
        {
            @Override
            void close();
        }

        Events getEvents();
        IWriteLock lockWrites();
        Class<GroupT> getGroupType();
        Class<ObjT> getObjType();
        Object getParent(DomainT md, Object child);
        int indexOf(DomainT md, GroupT parent, ObjT child);
        void removeAll(GroupT parent, Collection<? extends ObjT> children);
        void addAll(GroupT group, Collection<? extends ObjT> objs, OptionalInt ix);
        boolean contains(GroupT parent, ObjT child);
        boolean canAdd(GroupT group, ObjT obj);
        String getName(ObjT obj);
        Object getRestoreObj(ObjT obj);
        void restoreFrom(ObjT obj, Object memento);
        Optional<UndoOp> getUndoOpPropRestore(ObjT obj, Collection<? extends TypedProp<?>> props);
        <T> PropValue<T> getWithDetails(ObjT obj, TypedProp<T> prop);
        <T> void set(ObjT obj, TypedProp<T> prop, T value);
        ObjT getSelection(DomainT md);
    }

    /** A named group of ops that is undone or redone as one step. */
    public static final class Entry
    {
        private final String name;
        private final List<UndoOp> ops;

        Entry(String name, List<UndoOp> ops)
        {
            this.name = name;
            this.ops = ops;
        }

        public String getName()
        { return name; }

        public boolean isMajor()
        { return ops.stream().anyMatch(UndoOp::isMajor); }

        /** Performs the ops last-first and returns the entry that reverses this one. */
        Entry perform()
        {
            final List<UndoOp> inverse = new ArrayList<>(ops.size());
            for (int i = ops.size() - 1; i >= 0; i--) {
                final UndoOp inv = ops.get(i).perform();
                if (inv != null)
                    inverse.add(inv);
            }
            return new Entry(name, inverse);
        }

        @Override
        public String toString()
        { return name; }
    }

    /** The undo or the redo history; the last element is the next one to perform. */
    public final class UndoStack
    {
        private final List<Entry> entries = new ArrayList<>();
        private int limit = 100;
        private int hardLimit = 200;

        /**
         * Keeps at most hardLimit entries; once that is passed, the oldest are dropped until limit
         * remain.
         */
        public void setLimit(int limit, int hardLimit)
        {
            synchronized (UndoFramework.this) {
                this.limit = Math.max(0, limit);
                this.hardLimit = Math.max(this.limit, hardLimit);
                trim();
            }
        }

        public int getLimit()
        { return limit; }

        public int getHardLimit()
        { return hardLimit; }

        public int size()
        { synchronized (UndoFramework.this) { return entries.size(); } }

        public boolean isEmpty()
        { return size() == 0; }

        /** The entries, next to perform first. */
        public List<Entry> getEntries()
        {
            synchronized (UndoFramework.this) {
                final List<Entry> l = new ArrayList<>(entries);
                Collections.reverse(l);
                return l;
            }
        }

        /** The entry names, next to perform first. */
        public List<String> getNames()
        { return getEntries().stream().map(Entry::getName).toList(); }

        public Optional<Entry> peek()
        {
            synchronized (UndoFramework.this) {
                return entries.isEmpty() ? Optional.empty() : Optional.of(entries.get(entries.size() - 1));
            }
        }

        public void clear()
        { synchronized (UndoFramework.this) { entries.clear(); } }

        void push(Entry e)
        {
            entries.add(e);
            trim();
        }

        Entry pop()
        { return entries.isEmpty() ? null : entries.remove(entries.size() - 1); }

        private void trim()
        {
            if (entries.size() > hardLimit)
                entries.subList(0, entries.size() - limit).clear();
        }
    }

    /**
     * An open recording scope. Ops inserted into it (or into any session of this framework while
     * it is the innermost open one) join the outermost session's entry, which is pushed when that
     * session closes.
     */
    public class UndoSession implements AutoCloseable
    {
        private final String name;
        private final boolean ignore;
        private boolean closed;

        UndoSession(String name, boolean ignore)
        {
            this.name = name;
            this.ignore = ignore;
        }

        public String getName()
        { return name; }

        /** Records op, the inverse of a change already made. */
        public void insertEntry(UndoOp op)
        { record(op, ignore); }

        /** Commits what this session has recorded so far as its own step. */
        public void insertEntry_breakChain()
        { breakChain(); }

        /** Undoing deletes objs from parent (they were just added). */
        public void insertUndoEntry_delete(GroupT parent, Collection<? extends ObjT> objs)
        { insertEntry(new DeleteOp(parent, objs, OptionalInt.empty())); }

        @SafeVarargs
        public final void insertUndoEntry_delete(GroupT parent, ObjT... objs)
        { insertUndoEntry_delete(parent, Arrays.asList(objs)); }

        /** Undoing deletes objs from parent; redoing puts them back at index ix. */
        public void insertUndoEntry_deletePreserveIx(GroupT parent, Collection<? extends ObjT> objs, int ix)
        { insertEntry(new DeleteOp(parent, objs, OptionalInt.of(ix))); }

        public void insertUndoEntry_deletePreserveIx(GroupT parent, ObjT obj, int ix)
        { insertUndoEntry_deletePreserveIx(parent, List.of(obj), ix); }

        /** Undoing restores obj to its current state. */
        public void insertUndoEntry_restore(ObjT obj)
        { insertEntry(getRestoreAll(obj)); }

        public void insertUndoEntry_restore(Collection<? extends ObjT> objs)
        { objs.forEach(this::insertUndoEntry_restore); }

        /** Undoing restores the current selection of md. */
        public void insertUndoEntry_restoreSelection(DomainT md)
        { insertEntry(newRestoreSelectionOp(md)); }

        /** Undoing restores the given properties of obj. */
        public void insertUndoEntry_propRestore(ObjT obj, Collection<? extends TypedProp<?>> props)
        { insertEntry(newPropRestoreOp(obj, props)); }

        public UndoSession beginIgnoreNextUndoOps()
        { return UndoFramework.this.beginIgnoreNextUndoOps(); }

        public InterceptSession beginInterceptOps(UnaryOperator<UndoOp> wrap)
        { return UndoFramework.this.beginInterceptOps(wrap); }

        @Override
        public void close()
        {
            if (closed)
                return;
            closed = true;
            endSession(this);
        }
    }

    /** While open, every recorded op is passed through a wrapping function first. */
    public class InterceptSession implements AutoCloseable
    {
        private final UnaryOperator<UndoOp> wrap;
        private boolean closed;

        InterceptSession(UnaryOperator<UndoOp> wrap)
        { this.wrap = wrap; }

        @Override
        public void close()
        {
            if (closed)
                return;
            closed = true;
            synchronized (UndoFramework.this) {
                d_intercepts.remove(this);
            }
        }
    }


    private final ICallback<DomainT, GroupT, ObjT> d_cb;
    private final UndoStack d_undo = new UndoStack();
    private final UndoStack d_redo = new UndoStack();
    /** Open sessions, outermost first. */
    private final Deque<UndoSession> d_sessions = new ArrayDeque<>();
    private final List<InterceptSession> d_intercepts = new ArrayList<>();
    /** Ops recorded by the open outermost session. */
    private List<UndoOp> d_pending = new ArrayList<>();
    private int d_ignoreDepth;
    private boolean d_performing;

    protected UndoFramework(ICallback<DomainT, GroupT, ObjT> cb)
    { d_cb = cb; }

    public ICallback<DomainT, GroupT, ObjT> getCallback()
    { return d_cb; }

    @SuppressWarnings("unchecked")
    protected SelfT self()
    { return (SelfT) this; }

    public UndoStack getUndoStack()
    { return d_undo; }

    public UndoStack getRedoStack()
    { return d_redo; }

    public boolean canUndo()
    { return !d_undo.isEmpty(); }

    public boolean canRedo()
    { return !d_redo.isEmpty(); }

    public void fireChangeEvt()
    {
        final Events events = d_cb.getEvents();
        if (events != null)
            events.changed(this, EVT_UNDO_CHANGED);
    }

    /* ---------------------------------------------------------------- sessions */

    /** Opens a session; nested sessions add to the outermost one. */
    public UndoSession beginSession(String name)
    { return open(new UndoSession(name, false)); }

    /** Opens a session whose ops, and all ops recorded while it is open, are thrown away. */
    public UndoSession beginIgnoreNextUndoOps()
    { return open(new UndoSession(null, true)); }

    /** Opens a session for throwaway work: nothing recorded while it is open is kept. */
    public UndoSession beginPhantomOps()
    { return open(new UndoSession(null, true)); }

    /** Until the returned session is closed, every recorded op is replaced by wrap.apply(op). */
    public synchronized InterceptSession beginInterceptOps(UnaryOperator<UndoOp> wrap)
    {
        final InterceptSession s = new InterceptSession(wrap);
        d_intercepts.add(s);
        return s;
    }

    private synchronized UndoSession open(UndoSession s)
    {
        d_sessions.addLast(s);
        if (s.ignore)
            d_ignoreDepth++;
        return s;
    }

    private void endSession(UndoSession s)
    {
        boolean changed = false;
        synchronized (this) {
            if (s.ignore)
                d_ignoreDepth--;
            // Sessions are closed innermost first; one left open inside is closed with s.
            while (!d_sessions.isEmpty()) {
                final UndoSession last = d_sessions.removeLast();
                if (last == s)
                    break;
                last.closed = true;
                if (last.ignore)
                    d_ignoreDepth--;
            }
            if (d_sessions.isEmpty())
                changed = commit(s.name);
        }
        if (changed)
            fireChangeEvt();
    }

    /** Moves the pending ops into a new undo entry; true if one was made. */
    private boolean commit(String name)
    {
        if (d_pending.isEmpty())
            return false;
        d_undo.push(new Entry(name, d_pending));
        d_pending = new ArrayList<>();
        d_redo.entries.clear();
        return true;
    }

    private void record(UndoOp op, boolean ignore)
    {
        boolean changed = false;
        synchronized (this) {
            if (op == null || ignore || d_ignoreDepth > 0 || d_performing)
                return;
            for (int i = d_intercepts.size() - 1; i >= 0; i--)
                op = d_intercepts.get(i).wrap.apply(op);
            d_pending.add(op);
            // Outside any session an op is a step of its own.
            if (d_sessions.isEmpty())
                changed = commit(null);
        }
        if (changed)
            fireChangeEvt();
    }

    /**
     * Ends the current step: ops recorded so far by the open session become an entry of their own,
     * so what follows is undone separately.
     */
    public void breakChain()
    {
        boolean changed;
        synchronized (this) {
            final UndoSession outer = d_sessions.peekFirst();
            changed = outer != null && commit(outer.name);
        }
        if (changed)
            fireChangeEvt();
    }

    /* ---------------------------------------------------------------- undo / redo */

    public void performUndo()
    { transfer(d_undo, d_redo, null); }

    public void performRedo()
    { transfer(d_redo, d_undo, null); }

    /** Undoes entries until (and including) last; does nothing if last is not on the undo stack. */
    public void performUndoThrough(Entry last)
    { transfer(d_undo, d_redo, last); }

    public void performRedoThrough(Entry last)
    { transfer(d_redo, d_undo, last); }

    /** The nearest major undo entry, or the oldest entry if none is major; null when empty. */
    public Entry lastMajorUndo()
    { return lastMajor(d_undo); }

    public Entry lastMajorRedo()
    { return lastMajor(d_redo); }

    private synchronized Entry lastMajor(UndoStack stack)
    {
        for (int i = stack.entries.size() - 1; i >= 0; i--)
            if (stack.entries.get(i).isMajor())
                return stack.entries.get(i);
        return stack.entries.isEmpty() ? null : stack.entries.get(0);
    }

    private void transfer(UndoStack from, UndoStack to, Entry through)
    {
        // The document lock is always taken before this object's monitor.
        try (ICallback.IWriteLock lock = d_cb.lockWrites()) {
            synchronized (this) {
                if (from.entries.isEmpty() || (through != null && !from.entries.contains(through)))
                    return;
                d_performing = true;
                try {
                    Entry e;
                    do {
                        e = from.pop();
                        to.push(e.perform());
                    } while (through != null && e != through && !from.entries.isEmpty());
                } finally {
                    d_performing = false;
                }
            }
        }
        fireChangeEvt();
    }

    /* ---------------------------------------------------------------- ops */

    /** Deletes objs from parent; its inverse adds them back (at ix when given). */
    private final class DeleteOp implements UndoOp
    {
        private final GroupT parent;
        private final List<ObjT> objs;
        private final OptionalInt ix;

        DeleteOp(GroupT parent, Collection<? extends ObjT> objs, OptionalInt ix)
        {
            this.parent = parent;
            this.objs = new ArrayList<>(objs);
            this.ix = ix;
        }

        @Override
        public UndoOp perform()
        {
            d_cb.removeAll(parent, objs);
            return new AddOp(parent, objs, ix);
        }
    }

    /** Adds objs to parent (at ix when given); its inverse deletes them. */
    private final class AddOp implements UndoOp
    {
        private final GroupT parent;
        private final List<ObjT> objs;
        private final OptionalInt ix;

        AddOp(GroupT parent, Collection<? extends ObjT> objs, OptionalInt ix)
        {
            this.parent = parent;
            this.objs = new ArrayList<>(objs);
            this.ix = ix;
        }

        @Override
        public UndoOp perform()
        {
            d_cb.addAll(parent, objs, ix);
            return new DeleteOp(parent, objs, ix);
        }
    }

    /** Puts obj back to the state held in memento; its inverse holds the state it replaced. */
    private final class RestoreOp implements UndoOp
    {
        private final ObjT obj;
        private final Object memento;
        private final boolean major;

        RestoreOp(ObjT obj, Object memento, boolean major)
        {
            this.obj = obj;
            this.memento = memento;
            this.major = major;
        }

        @Override
        public boolean isMajor()
        { return major; }

        @Override
        public UndoOp perform()
        {
            final Object current = d_cb.getRestoreObj(obj);
            d_cb.restoreFrom(obj, memento);
            return new RestoreOp(obj, current, major);
        }
    }

    /** Several ops as one: performed last-first, like the ops of an entry. */
    private static final class SeqOp implements UndoOp
    {
        private final Entry ops;

        SeqOp(List<UndoOp> ops)
        { this.ops = new Entry(null, new ArrayList<>(ops)); }

        private SeqOp(Entry ops)
        { this.ops = ops; }

        @Override
        public boolean isMajor()
        { return ops.isMajor(); }

        @Override
        public UndoOp perform()
        { return new SeqOp(ops.perform()); }
    }

    /** An op that restores the whole current state of obj. */
    public UndoOp getRestoreAll(ObjT obj)
    { return getRestoreAll(obj, d_cb.getRestoreObj(obj)); }

    /** An op that restores obj to memento. */
    public UndoOp getRestoreAll(ObjT obj, Object memento)
    { return new RestoreOp(obj, memento, true); }

    private UndoOp newRestoreSelectionOp(DomainT md)
    {
        final ObjT sel = d_cb.getSelection(md);
        return new RestoreOp(sel, d_cb.getRestoreObj(sel), false);
    }

    private UndoOp newPropRestoreOp(ObjT obj, Collection<? extends TypedProp<?>> props)
    { return d_cb.getUndoOpPropRestore(obj, props).orElseGet(() -> getRestoreAll(obj)); }

    /** An op that restores the current value of prop on obj (the whole object if not supported). */
    public <PropT> UndoOp newPropRestoreOp(TypedProp<PropT> prop, ObjT obj)
    { return newPropRestoreOp(obj, List.of(prop)); }

    /* ---------------------------------------------------------------- direct pushes */

    /** Records op in the open session, or as a step of its own when none is open. */
    public void pushEntry(UndoOp op)
    { record(op, false); }

    public void pushEntry_delete(GroupT parent, Collection<? extends ObjT> objs)
    { pushEntry(new DeleteOp(parent, objs, OptionalInt.empty())); }

    @SuppressWarnings("unchecked")
    public void pushEntry_delete(GroupT parent, ObjT... objs)
    { pushEntry_delete(parent, Arrays.asList(objs)); }

    /** Undoing adds objs back to their current parents at their current indexes (call before removing them). */
    @SuppressWarnings("unchecked")
    public void pushEntry_add(DomainT md, ObjT... objs)
    { pushEntry_add(md, Arrays.asList(objs)); }

    @SuppressWarnings("unchecked")
    public void pushEntry_add(DomainT md, Collection<? extends ObjT> objs)
    {
        // Re-add per parent, lowest index first, so the recorded indexes are valid again in turn.
        final Map<Object, List<ObjT>> byParent = new LinkedHashMap<>();
        for (ObjT o : objs)
            byParent.computeIfAbsent(d_cb.getParent(md, o), k -> new ArrayList<>()).add(o);
        final List<UndoOp> ops = new ArrayList<>();
        for (Map.Entry<Object, List<ObjT>> e : byParent.entrySet()) {
            final GroupT parent = (GroupT) e.getKey();
            final List<ObjT> kids = new ArrayList<>(e.getValue());
            kids.sort((a, b) -> Integer.compare(d_cb.indexOf(md, parent, a), d_cb.indexOf(md, parent, b)));
            for (ObjT k : kids) {
                final int ix = d_cb.indexOf(md, parent, k);
                ops.add(new AddOp(parent, List.of(k), ix >= 0 ? OptionalInt.of(ix) : OptionalInt.empty()));
            }
        }
        // Ops are undone last-first; reverse so the lowest index is re-added first.
        Collections.reverse(ops);
        pushEntry(new SeqOp(ops));
    }

    public void pushEntry_insert(DomainT md, ObjT obj)
    { pushEntry_add(md, List.of(obj)); }

    public void pushEntry_deletePreserveIx(GroupT parent, ObjT obj, int ix)
    { pushEntry_deletePreserveIx(parent, List.of(obj), ix); }

    public void pushEntry_deletePreserveIx(GroupT parent, Collection<? extends ObjT> objs, int ix)
    { pushEntry(new DeleteOp(parent, objs, OptionalInt.of(ix))); }

    public void pushEntry_restore(Collection<? extends ObjT> objs)
    { pushEntry(new SeqOp(objs.stream().map(this::getRestoreAll).toList())); }

    public void pushEntry_restore(ObjT obj)
    { pushEntry(getRestoreAll(obj)); }

    public void pushEntry_restore(ObjT obj, Object momento)
    { pushEntry(getRestoreAll(obj, momento)); }

    public void pushEntry_propRestore(ObjT obj, TypedProp<?> prop)
    { pushEntry(newPropRestoreOp(obj, List.of(prop))); }

    public void pushEntry_propRestore(ObjT obj, Collection<? extends TypedProp<?>> props)
    { pushEntry(newPropRestoreOp(obj, props)); }

    public void pushEntry_restoreSelection(DomainT md)
    { pushEntry(newRestoreSelectionOp(md)); }
}
