package collection;

import java.util.List;

public class ListUtils {
    /**
     * A test of one list item, which it reads from the field item.
     */
    public abstract static class ListPredicate<T> {
        protected T item;

        protected abstract boolean test();
    }

    public static <T> int indexOf(List<T> list, ListPredicate<T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            predicate.item = list.get(i);
            if (predicate.test()) return i;
        }
        return -1;
    }

    public static <T> T find(List<T> list, ListPredicate<T> predicate) {
        int i = indexOf(list, predicate);
        return i < 0 ? null : list.get(i);
    }
}
