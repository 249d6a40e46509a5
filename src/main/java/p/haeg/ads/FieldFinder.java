/*
 * Walks an object graph by reflection, following a path of cached field descriptors, to find an
 * object of a requested class; the outcome comes back in an AdHolder. findFieldValue gets the path
 * for a key from the provider and picks one of two walkers. searchCachedFields is used when the
 * first descriptor is fully loaded, and it reuses the Field stored on each descriptor.
 * searchFields is used otherwise: it matches each descriptor against the live fields of the
 * current object and stores the matching Field with setField. At each step the current object is
 * replaced by a field value; for container types the remaining path is searched recursively on
 * each element, and the first hit returns with its parent set.
 */
package p.haeg.ads;

import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.utils.CachedField;
import com.mibefen.sdk.utils.CachedFieldType;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class FieldFinder {

    /**
     * Entry point. A missing or empty path returns not found at once, holding the given parent.
     * Any exception is logged and reported under "saved_exception" as an SDK_EXCEPTION, then the
     * result is a not-found holder with the parent.
     */
    @NonNull
    public static AdHolder findFieldValue(@NonNull ObjectRefId key, @NonNull Class<?> clazz, @NonNull Object parent, @NonNull FieldCacheProvider provider, String value, boolean searchForSuperClass) {

        AdHolder holder = null;
        try {
            CachedFieldList<CachedField> cachedFields = provider.getCachedFields(key);
            Object currentField = parent;
            if (cachedFields == null || cachedFields.isEmpty()) {
                return new AdHolder(false, key, currentField);
            }

            // Lowercasing with Locale.US makes the string match in searchFields case-insensitive
            // and independent of the device locale; null or empty values are passed on unchanged.
            value = TextUtils.isEmpty(value) ? value : value.toLowerCase(Locale.US);
            if (hasFullyLoadedPath(cachedFields)) {
                // The cached walk is given false for superclass search. It also never reads value,
                // so the string filter applies only on the searchFields path.
                holder = searchCachedFields(key, clazz, currentField, value, cachedFields, false);
            } else {
                holder = searchFields(key, clazz, currentField, provider, cachedFields, value, searchForSuperClass);
            }


        } catch (Exception e) {
            SdkLogger.log(e);
            CrashReporter.INSTANCE.report(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        }

        // holder is still null only when an exception was thrown before either walker returned.
        if (holder == null) {
            return new AdHolder(false, key, parent);
        }

        return holder;
    }

    /**
     * Goes through the descriptors in order. For each one it scans the current object's fields,
     * with superclasses if searchForSuperClass is set, and follows the first field that has a
     * non-empty name and that isSameField accepts. A descriptor with no matching field is skipped
     * and leaves currentField unchanged. After the loop, the result is found only if the final
     * object is an instance of clazz and, for strings, contains value. Any exception or
     * OutOfMemoryError gives not found, holding the parent.
     */
    @NonNull
    public static AdHolder searchFields(@NonNull ObjectRefId key, @NonNull Class<?> clazz, @NonNull Object parent, @NonNull FieldCacheProvider provider, @NonNull CachedFieldList<CachedField> cachedFields, String value, boolean searchForSuperClass) {
        Object currentField = parent;
        try {

            for (int i = 0; i < cachedFields.size(); i++) {
                CachedField cachedField = cachedFields.get(i);
                // once a matching field has been followed, move on to the next path element
                fieldLoop:
                for (Field field : FieldAccessor.getFields(currentField, searchForSuperClass, false)) {
                    if (!TextUtils.isEmpty(field.getName()) && cachedField.isSameField(field)) {
                        // Stores the live Field on the shared descriptor; searchCachedFields later
                        // reads it back through getField, so this call changes the provider's
                        // cached path.
                        cachedField.setField(field);
                        // A new list is made for each match. The container cases fill it with the
                        // descriptors after i for their recursive searches. For example, with a
                        // path of four and a COLLECTION at index 1, each element is searched with
                        // descriptors 2 and 3.
                        CachedFieldList<CachedField> smallerCache = new CachedFieldList<>();
                        switch (cachedField.getType()) {
                            case REGULAR:
                                // Reaching a MessageQueue ends the walk as not found, but the
                                // holder carries the queue itself rather than the original parent.
                                if (currentField instanceof MessageQueue) {
                                    return new AdHolder(false, key, currentField);
                                }
                                currentField = FieldAccessor.getFieldValue(currentField, field);
                                // Leaves the field scan, so the next descriptor is applied to the
                                // value just read.
                                break fieldLoop;
                            case COLLECTION:
                                Collection<?> collection = (Collection<?>) FieldAccessor.getFieldValue(currentField, field);
                                if (collection != null) {
                                    // When the collection is the last step, smallerCache is empty,
                                    // so each element only goes through the final clazz check (and
                                    // the value test for strings).
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    for (Object item : collection) {
                                        AdHolder collectionFound = searchFields(key, clazz, item, provider, smallerCache, value, searchForSuperClass);
                                        if (collectionFound.isFound()) {
                                            collectionFound.setParent(collection);
                                            return collectionFound;
                                        }
                                    }
                                    // No element matched, so the outer loop goes on with
                                    // currentField still the object that owns the collection.
                                    break fieldLoop;
                                } else {
                                    // A null container makes currentField null, which fails the
                                    // final clazz.isInstance check. The plain break leaves only
                                    // the switch, so the scan of this object's remaining fields
                                    // goes on.
                                    currentField = null;
                                }
                                break;
                            // Searches each map key with the remaining path; on a hit the map
                            // becomes the parent.
                            case MAP_KEY:
                                Map<?, ?> map = (Map<?, ?>) FieldAccessor.getFieldValue(currentField, field);
                                if (map != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                                        AdHolder mapKeyFound = searchFields(key, clazz, entry.getKey(), provider, smallerCache, value, searchForSuperClass);
                                        if (mapKeyFound.isFound()) {
                                            mapKeyFound.setParent(map);
                                            return mapKeyFound;
                                        }
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            // Same as MAP_KEY but searches the values; the map variable declared
                            // in the MAP_KEY case is reused here.
                            case MAP_VALUE:
                                map = (Map<?, ?>) FieldAccessor.getFieldValue(currentField, field);
                                if (map != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                                        AdHolder mapValueFound = searchFields(key, clazz, entry.getValue(), provider, smallerCache, value, searchForSuperClass);
                                        if (mapValueFound.isFound()) {
                                            mapValueFound.setParent(map);
                                            return mapValueFound;
                                        }
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            case OBJECT_ARRAY:
                                // The cast only accepts reference arrays; a primitive array throws
                                // ClassCastException, which the catch below turns into not found.
                                Object[] array = (Object[]) FieldAccessor.getFieldValue(currentField, field);
                                if (array != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    for (Object o : array) {
                                        AdHolder arrayFound = searchFields(key, clazz, o, provider, smallerCache, value, searchForSuperClass);
                                        if (arrayFound.isFound()) {
                                            arrayFound.setParent(array);
                                            return arrayFound;
                                        }
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            case CHILD_VIEW:
                                // Only the direct children, read by index, are searched; null
                                // children are skipped, and a hit takes the ViewGroup as its
                                // parent.
                                ViewGroup container = (ViewGroup) FieldAccessor.getFieldValue(currentField, field);
                                if (container != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    AdHolder containerFound;
                                    for (int j = 0; j < container.getChildCount(); j++) {
                                        View child = container.getChildAt(j);
                                        if (child != null) {
                                            containerFound = searchFields(key, clazz, child, provider, smallerCache, value, searchForSuperClass);
                                            if (containerFound.isFound()) {
                                                containerFound.setParent(container);
                                                return containerFound;
                                            }
                                        }
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            case PROXY:
                                Proxy proxyContainer = (Proxy) FieldAccessor.getFieldValue(currentField, field);
                                if (proxyContainer != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    // The search goes on inside the proxy's invocation handler,
                                    // not the proxy; on a hit the parent is the object that holds
                                    // the proxy field.
                                    AdHolder proxyFound = searchFields(key, clazz, Proxy.getInvocationHandler(proxyContainer), provider, smallerCache, value, searchForSuperClass);
                                    if (proxyFound.isFound()) {
                                        proxyFound.setParent(currentField);
                                        return proxyFound;
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            case WEAKREFERENCE:
                                WeakReference<?> weakContainer = (WeakReference<?>) FieldAccessor.getFieldValue(currentField, field);
                                // A cleared reference is treated like a null field. On a hit the
                                // parent is the owner object rather than the reference.
                                if (weakContainer != null && weakContainer.get() != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    AdHolder weakContainerFound = searchFields(key, clazz, weakContainer.get(), provider, smallerCache, value, searchForSuperClass);
                                    if (weakContainerFound.isFound()) {
                                        weakContainerFound.setParent(currentField);
                                        return weakContainerFound;
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            case ATOMICREFERENCE:
                                AtomicReference<?> atomicContainer = (AtomicReference<?>) FieldAccessor.getFieldValue(currentField, field);
                                // An empty AtomicReference is treated like a null field, the same
                                // way as the weak reference case.
                                if (atomicContainer != null && atomicContainer.get() != null) {
                                    smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                                    AdHolder atomicContainerFound = searchFields(key, clazz, atomicContainer.get(), provider, smallerCache, value, searchForSuperClass);
                                    if (atomicContainerFound.isFound()) {
                                        atomicContainerFound.setParent(currentField);
                                        return atomicContainerFound;
                                    }
                                    break fieldLoop;
                                } else {
                                    currentField = null;
                                }
                                break;
                            default:
                                // An unrecognised type ends the scan of this object's fields
                                // without changing currentField.
                                break fieldLoop;
                        }
                    }
                }
            }

            if (clazz.isInstance(currentField)) {
                // With a value and a String result, the lowercased string must contain value. For
                // example, value "video" matches "MyVideoAd" as "myvideoad". An empty value
                // matches every string, following String.contains.
                if (value != null && currentField instanceof String) {
                    if (((String) currentField).toLowerCase(Locale.US).contains(value)) {
                        return new AdHolder(true, key, currentField);
                    }
                    // A string that fails the value test gives not found with the original parent,
                    // not the string.
                    return new AdHolder(false, key, parent);
                }
                return new AdHolder(true, key, currentField);
            }

        } catch (Exception | OutOfMemoryError e) {
            // do nothing
        }

        return new AdHolder(false, key, parent);
    }

    /**
     * Does the same walk as searchFields, but each descriptor's stored Field is used directly
     * instead of scanning, and exactly one step is taken per descriptor. value and
     * searchForSuperClass are never read, so any instance of clazz counts as found. Any exception
     * or OutOfMemoryError gives not found, holding the parent.
     */
    @NonNull
    public static AdHolder searchCachedFields(@NonNull ObjectRefId key, @NonNull Class<?> clazz, @NonNull Object parent, String value, @NonNull CachedFieldList<CachedField> cachedFields, boolean searchForSuperClass) {
        Object currentField = parent;
        try {
            for (int i = 0; i < cachedFields.size(); i++) {
                // Once a step yields null the walk stops; the final isInstance check then fails,
                // so the result is not found.
                if (currentField == null) {
                    break;
                }
                // This relies on getField returning the Field that searchFields stored with
                // setField.
                Field field = cachedFields.get(i).getField();
                CachedFieldType type = cachedFields.get(i).getType();
                CachedFieldList<CachedField> smallerCache = new CachedFieldList<>();
                // The switch has no default, so an unrecognised type leaves currentField unchanged
                // and the walk moves on to the next descriptor.
                switch (type) {
                    case REGULAR:
                        if (currentField instanceof MessageQueue) {
                            return new AdHolder(false, key, currentField);
                        }
                        currentField = FieldAccessor.getFieldValue(currentField, field);
                        break;
                    case COLLECTION:
                        Collection<?> collection = (Collection<?>) FieldAccessor.getFieldValue(currentField, field);
                        if (collection != null) {
                            // Elements are searched with the descriptors after i. If none matches,
                            // the loop goes on with currentField still the owning object.
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            for (Object item : collection) {
                                AdHolder collectionFound = searchCachedFields(key, clazz, item, value, smallerCache, true);
                                if (collectionFound.isFound()) {
                                    collectionFound.setParent(collection);
                                    return collectionFound;
                                }
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case MAP_KEY:
                        Map<?, ?> map = (Map<?, ?>) FieldAccessor.getFieldValue(currentField, field);
                        if (map != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            for (Map.Entry<?, ?> entry : map.entrySet()) {
                                AdHolder mapKeyFound = searchCachedFields(key, clazz, entry.getKey(), value, smallerCache, true);
                                if (mapKeyFound.isFound()) {
                                    mapKeyFound.setParent(map);
                                    return mapKeyFound;
                                }
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case MAP_VALUE:
                        map = (Map<?, ?>) FieldAccessor.getFieldValue(currentField, field);
                        if (map != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            for (Map.Entry<?, ?> entry : map.entrySet()) {
                                AdHolder mapValueFound = searchCachedFields(key, clazz, entry.getValue(), value, smallerCache, true);
                                if (mapValueFound.isFound()) {
                                    mapValueFound.setParent(map);
                                    return mapValueFound;
                                }
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case OBJECT_ARRAY:
                        Object[] array = (Object[]) FieldAccessor.getFieldValue(currentField, field);
                        if (array != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            for (Object o : array) {
                                AdHolder arrayFound = searchCachedFields(key, clazz, o, value, smallerCache, true);
                                if (arrayFound.isFound()) {
                                    arrayFound.setParent(array);
                                    return arrayFound;
                                }
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case CHILD_VIEW:
                        ViewGroup container = (ViewGroup) FieldAccessor.getFieldValue(currentField, field);
                        if (container != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            for (int j = 0; j < container.getChildCount(); j++) {
                                View child = container.getChildAt(j);
                                if (child != null) {
                                    AdHolder containerFound = searchCachedFields(key, clazz, child, value, smallerCache, true);
                                    if (containerFound.isFound()) {
                                        containerFound.setParent(container);
                                        return containerFound;
                                    }
                                }
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case PROXY:
                        Proxy proxyContainer = (Proxy) FieldAccessor.getFieldValue(currentField, field);
                        if (proxyContainer != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            // Proxy and reference cases search the held object with the remaining
                            // path; on a hit the parent is the object that holds the field.
                            AdHolder proxyFound = searchCachedFields(key, clazz, Proxy.getInvocationHandler(proxyContainer), value, smallerCache, false);
                            if (proxyFound.isFound()) {
                                proxyFound.setParent(currentField);
                                return proxyFound;
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case WEAKREFERENCE:
                        WeakReference<?> weakContainer = (WeakReference<?>) FieldAccessor.getFieldValue(currentField, field);
                        if (weakContainer != null && weakContainer.get() != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            AdHolder weakContainerFound = searchCachedFields(key, clazz, weakContainer.get(), value, smallerCache, false);
                            if (weakContainerFound.isFound()) {
                                weakContainerFound.setParent(currentField);
                                return weakContainerFound;
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                    case ATOMICREFERENCE:
                        AtomicReference<?> atomicContainer = (AtomicReference<?>) FieldAccessor.getFieldValue(currentField, field);
                        if (atomicContainer != null && atomicContainer.get() != null) {
                            smallerCache.addAll(cachedFields.subList(i + 1, cachedFields.size()));
                            AdHolder atomicContainerFound = searchCachedFields(key, clazz, atomicContainer.get(), value, smallerCache, false);
                            if (atomicContainerFound.isFound()) {
                                atomicContainerFound.setParent(currentField);
                                return atomicContainerFound;
                            }
                        } else {
                            currentField = null;
                        }
                        break;
                }
            }

            // There is no string filter here, unlike searchFields.
            if (clazz.isInstance(currentField)) {
                return new AdHolder(true, key, currentField);
            }

        } catch (Exception | OutOfMemoryError e) {
            // do nothing
        }
        return new AdHolder(false, key, parent);
    }

    /**
     * Only the first descriptor's isFullyLoaded flag is checked; the flags of the later
     * descriptors are not looked at.
     */
    public static boolean hasFullyLoadedPath(@Nullable CachedFieldList<CachedField> cachedFields) {
        return cachedFields != null && !cachedFields.isEmpty() && cachedFields.get(0).isFullyLoaded();
    }


}
