/*
 * Keeps named resources in three static hashtables that act as tiers: level 0 shared entries,
 * which are reference-counted, level 1 session entries and level 2 permanent entries. put files an
 * entry into the tier for its level and drops it from lower tiers, get searches permanent, then
 * session, then shared, and release counts down only shared entries. The clear methods empty
 * tiers, while releaseAll keeps every entry but tells Sprite entries to drop their cached images.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ResourceCache {
    private static Hashtable sharedCache;
    private static Hashtable sessionCache;
    private static Hashtable permanentCache;
    public String name;
    public byte level;
    public int refCount;

    private static void disposeEntries(final Hashtable hashtable) {
        final Enumeration elements = hashtable.elements();
        while (elements.hasMoreElements()) {
            final Object nextElement;
            if ((nextElement = elements.nextElement()) instanceof Sprite) {
                ((Sprite)nextElement).clearImageCache();
            }
        }
    }

    public static void release(final String s, final byte b) {
        // Hashtable throws NullPointerException for a null key, so a null name returns before any
        // lookup.
        if (s == null) {
            return;
        }
        // Names held in the permanent or session tier are not counted down, even if a shared entry
        // with that name also exists.
        if (ResourceCache.permanentCache.get(s) != null) {
            return;
        }
        if (ResourceCache.sessionCache.get(s) != null) {
            return;
        }
        final ResourceCache resourceCache;
        if ((resourceCache = (ResourceCache)ResourceCache.sharedCache.get(s)) != null) {
            --resourceCache.refCount;
            // For example a refCount of 1 drops to 0 here and the entry leaves the shared table;
            // put never sets refCount.
            if (resourceCache.refCount <= 0) {
                ResourceCache.sharedCache.remove(s);
            }
        }
    }

    public static ResourceCache get(final String s) {
        ResourceCache resourceCache = null;
        if ((resourceCache = (ResourceCache)ResourceCache.permanentCache.get(s)) == null && (resourceCache = (ResourceCache)ResourceCache.sessionCache.get(s)) == null) {
            resourceCache = (ResourceCache)ResourceCache.sharedCache.get(s);
        }
        return resourceCache;
    }

    public static void put(final String s, final ResourceCache resourceCache, final byte level) {
        if (level == 2) {
            ResourceCache.sessionCache.remove(s);
            ResourceCache.sharedCache.remove(s);
            ResourceCache.permanentCache.put(s, resourceCache);
            resourceCache.level = 2;
        } else if (level == 1) {
            ResourceCache.sharedCache.remove(s);
            ResourceCache.sessionCache.put(s, resourceCache);
            resourceCache.level = 1;
        } else if (level == 0) {
            // Level 0 leaves any session or permanent entry in place, so get keeps returning that
            // one; levels other than 0, 1 and 2 change nothing.
            ResourceCache.sharedCache.put(s, resourceCache);
            resourceCache.level = 0;
        }
    }

    /**
     * The permanent tier survives this.
     */
    public static void clearAll() {
        ResourceCache.sharedCache.clear();
        ResourceCache.sessionCache.clear();
    }

    public static void clearSession() {
        ResourceCache.sessionCache.clear();
    }

    public static void clearShared() {
        ResourceCache.sharedCache.clear();
    }

    public static void releaseAll() {
        disposeEntries(ResourceCache.sessionCache);
        disposeEntries(ResourceCache.sharedCache);
        disposeEntries(ResourceCache.permanentCache);
    }

    static {
        ResourceCache.sharedCache = new Hashtable();
        ResourceCache.sessionCache = new Hashtable();
        ResourceCache.permanentCache = new Hashtable();
    }
}
