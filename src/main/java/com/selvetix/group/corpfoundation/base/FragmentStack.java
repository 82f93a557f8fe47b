/*
 * Keeps an ordered record of fragments, with index 0 as the first pushed and the last element as
 * the current one, and supports lookups by instance, by exact runtime class or by index, plus
 * several ways to remove entries. Every method except size holds one private monitor, and nested
 * calls such as indexOf calling curr re-enter it because Java monitors are reentrant. Class
 * lookups use getClass().equals, so subclasses never match, and searches scan from the bottom and
 * return the earliest-pushed match. Missing or out-of-range input yields null or -1 instead of an
 * exception.
 */
package com.selvetix.group.corpfoundation.base;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;

import java.util.List;
import java.util.Stack;

public class FragmentStack {

    private final Object lock = new Object();
    /**
     * push accepts duplicates and nulls, so several methods filter out nulls, and removals act on
     * the first equal entry.
     */
    private final Stack<Fragment> stack = new Stack<>();

    /**
     * Returns a new list of the non-null entries from bottom to top, so callers can change it
     * without touching the stack.
     */
    public List<Fragment> all() {
        synchronized (lock) {
            return Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i != null;
                }
            }).toList();
        }
    }

    /**
     * Returns the top entry; lastElement throws on an empty stack, and the catch turns that into
     * null.
     */
    public Fragment curr() {
        synchronized (lock) {
            try {
                return stack.lastElement();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * True when some entry equals target; a null target is never found, even if null was pushed.
     */
    public <A extends Fragment> boolean exist(final A target) {
        synchronized (lock) {
            if (target == null) {
                return false;
            }

            long count = Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i != null && i.equals(target);
                }
            }).count();

            return count > 0;
        }
    }

    /**
     * Matches the exact class only: with clazz = Fragment.class, an instance of a Fragment
     * subclass does not count.
     */
    public <A extends Fragment> boolean exist4Class(@NonNull final Class<A> clazz) {
        synchronized (lock) {
            long count = Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i != null && i.getClass().equals(clazz);
                }
            }).count();

            return count > 0;
        }
    }

    /**
     * Counts every entry of exactly clazz, so a fragment pushed twice counts twice.
     */
    public <A extends Fragment> int existCount4Class(@NonNull final Class<A> clazz) {
        synchronized (lock) {

            long count = Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {

                    return i != null && i.getClass().equals(clazz);
                }
            }).count();
            return (int) count;
        }
    }

    /**
     * Index 0 is the first pushed entry; a negative or too large index gives null.
     */
    public Fragment get(int i) {
        synchronized (lock) {
            if (i < 0) {
                return null;
            }

            if (stack.empty()) {
                return null;
            }
            if (i >= stack.size()) {
                return null;
            }
            return stack.get(i);
        }
    }

    /**
     * Returns the lowest, earliest-pushed entry of exactly clazz, or null when there is none.
     */
    public <A extends Fragment> A get(@NonNull final Class<A> clazz) {
        synchronized (lock) {
            Optional<Fragment> first = Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i != null && i.getClass().equals(clazz);
                }
            }).findFirst();

            if (first != null && first.isPresent()) {
                try {
                    return (A) first.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Gives the position of the top entry through indexOf, which returns the first equal entry:
     * for [A, B, A] this is 0, not 2. An empty stack gives -1.
     */
    public int indexOf() {
        synchronized (lock) {
            Fragment curr = curr();
            if (curr == null) {
                return -1;
            }
            if (stack.empty()) {
                return -1;
            }
            if (!stack.contains(curr)) {
                return -1;
            }
            return stack.indexOf(curr);
        }
    }

    /**
     * Lowest index of an entry equal to i, or -1 when there is none.
     */
    public <A extends Fragment> int indexOf(@NonNull final A i) {
        synchronized (lock) {
            if (stack.empty()) {
                return -1;
            }
            if (!stack.contains(i)) {
                return -1;
            }
            return stack.indexOf(i);
        }
    }

    /**
     * Index of the earliest-pushed entry of exactly clazz, found through get(Class); a null class
     * or no match gives -1.
     */
    public <A extends Fragment> int indexOf4Class(Class<A> clazz) {
        synchronized (lock) {
            if (clazz == null) {
                return -1;
            }
            Fragment fragment = get(clazz);
            if (fragment == null) {
                return -1;
            }
            if (stack.empty()) {
                return -1;
            }
            if (!stack.contains(fragment)) {
                return -1;
            }
            return stack.indexOf(fragment);
        }
    }

    /**
     * Entries whose runtime class is exactly clazz, bottom to top, in a new list.
     */
    public List<Fragment> list(@NonNull final Class<Fragment> clazz) {
        synchronized (lock) {
            return Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i != null && i.getClass().equals(clazz);
                }
            }).toList();
        }
    }

    public Fragment pop() {
        synchronized (lock) {
            if (stack.empty()) {
                return null;
            }
            // Removes the top entry itself, so a fragment also pushed lower keeps its lower entry.
            return stack.pop();
        }
    }

    /**
     * Looks up the entry at i and then removes by equality, which drops the first equal entry: for
     * [A, B, A], pop(2) returns A and leaves [B, A].
     */
    public Fragment pop(int i) {
        synchronized (lock) {
            if (i < 0) {
                return null;
            }

            if (stack.empty()) {
                return null;
            }
            if (i >= stack.size()) {
                return null;
            }
            return pop(stack.get(i));
        }
    }

    /**
     * Returns i whether or not it was in the stack; see remove.
     */
    public Fragment pop(Fragment i) {
        synchronized (lock) {
            return popFragmentFromStack(i);
        }
    }

    /**
     * When nothing matches, get gives null and pop(null) returns null; it removes a null entry
     * only if one was pushed.
     */
    public <A extends Fragment> Fragment pop(@NonNull final Class<A> clazz) {
        synchronized (lock) {
            return pop(get(clazz));
        }
    }

    /**
     * Iterates a snapshot from all() rather than the stack itself, so removals do not disturb the
     * iteration; null entries are not in the snapshot and stay.
     */
    public void popAll() {
        synchronized (lock) {
            List<Fragment> list = all();
            if (list != null && !list.isEmpty()) {
                Stream.of(list).forEach(new Consumer<Fragment>() {
                    @Override
                    public void accept(Fragment i) {
                        popFragmentFromStack(i);
                    }
                });
            }
        }
    }

    /**
     * Removes one entry per list element, each time the first equal entry still present; elements
     * not in the stack are ignored.
     */
    public void popAll(final List<Fragment> whiteList) {
        synchronized (lock) {
            if (whiteList != null && !whiteList.isEmpty()) {
                Stream.of(whiteList).forEach(new Consumer<Fragment>() {
                    @Override
                    public void accept(Fragment i) {
                        popFragmentFromStack(i);
                    }
                });
            }
        }
    }

    /**
     * Collects every other entry, nulls included, and removes each one, which leaves only the
     * entries equal to target, with every copy kept.
     */
    public <A extends Fragment> void popAllExcept(@NonNull final A target) {
        synchronized (lock) {
            List<Fragment> $list = Stream.of(stack).filter(new Predicate<Fragment>() {
                @Override
                public boolean test(Fragment i) {
                    return i == null || !i.equals(target);
                }
            }).toList();
            popAll($list);
        }
    }

    /**
     * The exist check proves target is present, so popping from the top must reach it and end the
     * loop; without that check the loop would keep popping until curr is null and then fail on
     * curr.equals.
     */
    public <A extends Fragment> void popAllUntilTheOne(final A target) {
        synchronized (lock) {

            if (!exist(target)) {
                return;
            }

            while (true) {
                Fragment curr = curr();
                if (target != null && curr.equals(target)) {
                    break;
                }
                pop();
            }
        }
    }

    /**
     * Pops until the top entry is exactly clazz; exist4Class guarantees such an entry exists, so
     * the loop stops at the topmost one.
     */
    public <A extends Fragment> void popAllUntilTheOneClass(@NonNull final Class<A> clazz) {
        synchronized (lock) {

            if (!exist4Class(clazz)) {
                return;
            }

            while (true) {
                Fragment curr = curr();
                if (curr != null && curr.getClass().equals(clazz)) {
                    break;
                }
                pop();
            }
        }
    }

    public Fragment popFragmentFromStack(Fragment i) {
        synchronized (lock) {

            remove(i);

            return i;
        }
    }

    /**
     * Returns the entry just below the current one: for [A, B, C], indexOf() is 2 and this returns
     * B. With one entry or none the index becomes -1 or -2, and get returns null.
     */
    public Fragment pre() {
        synchronized (lock) {
            return get(indexOf() - 1);
        }
    }

    /**
     * There is no duplicate check, so pushing the same fragment again adds a second entry.
     */
    public <A extends Fragment> void push(@NonNull final A i) {
        synchronized (lock) {
            stack.push(i);
        }
    }

    /**
     * Removes the first entry equal to i; an absent fragment or an empty stack leaves the stack
     * unchanged.
     */
    public void remove(Fragment i) {
        synchronized (lock) {
            if (stack.empty()) {
                return;
            }
            if (!stack.contains(i)) {
                return;
            }
            try {
                stack.remove(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int size() {
        return stack.size();
    }
}
