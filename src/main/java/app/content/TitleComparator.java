/*
 * Orders Hero objects by slug, with leading and trailing spaces trimmed, and puts null slugs last.
 * Two null slugs compare as equal.
 */
package app.content;

import com.welvavia.app.ui.activities.MainActivity;

import java.util.Comparator;

import app.model.Hero;

public class TitleComparator implements Comparator {
    public TitleComparator(MainActivity activity) {
    }

    @Override
    public int compare(Object o1, Object o2) {

        Hero p1 = (Hero) o1;
        Hero p2 = (Hero) o2;
        // For example, a null slug against "a" returns 1, so the null sorts after "a".
        if (p1.slug == null || p2.slug == null) return p1.slug == p2.slug ? 0 : (p1.slug == null ? 1 : -1);
        // Only reached when both slugs are non-null. For example, " b" against "a" compares "b"
        // with "a", so "a" comes first.
        return (p1.slug != null && p2.slug != null) ? p1.slug.trim().compareTo(p2.slug.trim()) : 1;
    }
}
