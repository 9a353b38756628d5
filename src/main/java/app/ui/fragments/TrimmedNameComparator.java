package app.ui.fragments;

import java.util.Comparator;

import app.model.Hero;

/**
 * Orders heroes by slug, ignoring leading and trailing whitespace; heroes with the same trimmed
 * slug count as one. A missing slug never equals another.
 */
public class TrimmedNameComparator implements Comparator<Hero> {
    public TrimmedNameComparator(SearchFragment fragment) {
    }

    @Override
    public int compare(Hero h1, Hero h2) {
        return (h1.slug != null && h2.slug != null) ? h1.slug.trim().compareTo(h2.slug.trim()) : 1;
    }
}
