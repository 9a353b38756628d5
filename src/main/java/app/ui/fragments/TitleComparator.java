package app.ui.fragments;

import java.util.Comparator;

import app.model.Story;

public class TitleComparator implements Comparator {
    public TitleComparator(HomeFragment fragment) {}

    @Override
    public int compare(Object o1, Object o2) {
        Story s1 = (Story) o1;
        Story s2 = (Story) o2;
        // Orders by trimmed category, which holds the title. The comparison is case-sensitive; a null
        // category throws.
        return s1.category.trim().compareTo(s2.category.trim());
    }
}
