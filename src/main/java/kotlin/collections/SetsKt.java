/*
 * Set helpers that return new insertion-ordered sets: minus filters the receiver against another
 * collection, plus merges the receiver with extra elements into a set presized from both sizes,
 * and setOf picks its result type by argument count.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okio._UtilKt;

public abstract class SetsKt extends _UtilKt {
   public static Set minus(Set set, Set elements) {
      Collection other = elements;
      if (elements == null) {
         other = CollectionsKt.toList(elements);
      }

      // Nothing to remove, so the receiver's contents go to CollectionsKt.toSet and no filtering
      // is done.
      if (other.isEmpty()) {
         return CollectionsKt.toSet(set);
      }

      Set result;
      LinkedHashSet kept;
      if (other instanceof Set) {
         // keep the receiver's iteration order, dropping anything contained in the other set
         kept = new LinkedHashSet();
         for (Object item : set) {
            if (!((Set) other).contains(item)) {
               kept.add(item);
            }
         }
         result = kept;
      } else {
         // For a non-Set collection, copy the receiver and call removeAll; repeats in other make
         // no difference. Example: {1,2,3} minus [2,2] gives {1,3}.
         kept = new LinkedHashSet(set);
         kept.removeAll(other);
         result = kept;
      }

      return result;
   }

   public static LinkedHashSet plus(Set set, Collection elements) {
      Integer size;
      if (elements != null) {
         size = elements.size();
      } else {
         size = null;
      }

      // Room for both inputs when the size is known, for example 3 + 5 gives 8; without a size it
      // uses twice the receiver's size.
      int capacity;
      if (size != null) {
         capacity = set.size() + size;
      } else {
         capacity = set.size() * 2;
      }

      LinkedHashSet result = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(capacity));
      // The receiver's elements go in first, so they keep their order ahead of the added ones.
      result.addAll(set);
      CollectionsKt__MutableCollectionsKt.addAll(result, elements);
      return result;
   }

   public static Set setOf(Object... elements) {
      Set result;
      // Zero arguments share EmptySet.INSTANCE and one gives an immutable Collections.singleton.
      // Only two or more build a LinkedHashSet, where repeats collapse, so setOf(a, b, a) has size
      // 2 in the order a, b.
      switch (elements.length) {
         case 0:
            result = EmptySet.INSTANCE;
            break;
         case 1:
            result = Collections.singleton(elements[0]);
            break;
         default:
            LinkedHashSet set = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(elements.length));
            ArraysKt.toCollection(elements, set);
            result = set;
      }

      return result;
   }
}
