/*
 * Searches stories, heroes, sagas and themed stories held in local data, and shows the matches as
 * the user types. onViewCreated binds the views and reads stories and heroes from JSON in
 * AppPreferences through Gson. It takes sagas from a StartupActivity instance. 300 ms later a
 * posted task parses the cached tag data into Book terms, saves them back to preferences, and
 * gathers the stories tagged with the first term's children and grandchildren into allThemes. The
 * TextWatcher rebuilds four result lists and their adapters each time the text changes and is at
 * least two characters long, and the click listeners open a detail screen for the item at the
 * tapped position in the matching result list.
 */
package app.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;

import com.android.volley.VolleyLog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ItemClickListener;
import app.content.StartupActivity;
import app.content.TitleComparator;
import app.model.Book;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.tree.ItemBuffer;
import app.ui.adapter.HeroAdapter;
import app.ui.adapter.HomeAdapter;
import app.ui.adapter.StoryAdapter;
import app.auth.LayoutUtils;

public class SearchFragment extends Fragment {
    public Button okButton;
    /**
     * The full lists are loaded once in onViewCreated. The matched lists are rebuilt on each
     * search, and the click listeners index into them, so each matched list must stay in step with
     * the adapter built from it.
     */
    public List<Story> allStories,matchedStories;
    public List<Hero> allHeroes,matchedHeroes;
    public RecyclerView storiesView,sagaView,allHeroesView,themeView;
    public TextView storiesLabel, heroesLabel, sagaLabel, thematicLabel, resultTitle;
    public List<Story> allSagas,matchedSagas;
    public HomeAdapter storyAdapter,thematicAdapter;
    public HeroAdapter heroAdapter;
    public NestedScrollView scrollContainer;
    public StoryAdapter sagaAdapter;
    public EditText searchInput;
    public ImageView closeButton;
    public ConstraintLayout heroesContainer;
    public AppPreferences prefs;
    /**
     * These lists are static, so every instance shares them and they outlive the fragment. The
     * delayed task in onViewCreated reassigns all four.
     */
    public static List<Book> rootTermList,termList,rootTerms,allTerms;
    public ItemBuffer firstBuffer,secondBuffer;
    public List<Story> allThemes,matchedThemes;
    /**
     * Opens StoryDetailFragment with the tapped story as the "product" parcelable. The position
     * indexes matchedStories, the list storyAdapter was built from. The new fragment is added over
     * R.id.main_frame rather than replacing what is there, and goes on the back stack, so Back
     * returns to the search results. It slides in from the right edge over 200 ms.
     */
    public ItemClickListener storyClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String msg) {
            Fragment fragment = new StoryDetailFragment();
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", matchedStories.get(position));
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0L);
                slide.setDuration(200L);
                fragment.setArguments(bundle);
                fragment.setEnterTransition(slide);
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.main_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            } catch (IllegalStateException ex) {
                LayoutUtils.logError("ex:", ex, "IllegalStateException");
            }
        }
    };
    /**
     * Same navigation as storyClickListener, but opens CharacterFragment with the hero at this
     * position in matchedHeroes, under the "hero" key.
     */
    public ItemClickListener heroClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String msg) {
            Fragment fragment = new CharacterFragment();
            try {
                Bundle bundle=new Bundle();
                bundle.putParcelable("hero",matchedHeroes.get(position));
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0L);
                slide.setDuration(200L);
                fragment.setArguments(bundle);
                fragment.setEnterTransition(slide);
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.main_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            } catch (IllegalStateException ex) {
                LayoutUtils.logError("ex:", ex, "IllegalStateException");
            }
        }
    };
    public ItemClickListener sagaClickListener = new SagaClickListener(this);
    /**
     * doInBackground at once hands a TagListRefresher to the UI thread and returns true.
     * requireActivity throws IllegalStateException if the fragment is no longer attached when the
     * background thread gets to it.
     */
    public class SearchTask extends AsyncTask<String,Void,Boolean> {
        @Override
        public Boolean doInBackground(String... params) {
            requireActivity().runOnUiThread(new TagListRefresher(this));
            return true;
        }
    }

    /**
     * Works like storyClickListener, but takes the story from matchedThemes, so the position must
     * refer to the list thematicAdapter was built from.
     */
    public ItemClickListener themeClickListener=new ItemClickListener() {
        @Override
        public void onItemClick(int position, String msg) {
            Fragment fragment = new StoryDetailFragment();
            try {
                Bundle bundle=new Bundle();
                bundle.putParcelable("product",matchedThemes.get(position));
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0L);
                slide.setDuration(200L);
                fragment.setArguments(bundle);
                fragment.setEnterTransition(slide);
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.main_frame, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }catch (IllegalStateException ex){
                LayoutUtils.logError("ex:", ex, "IllegalStateException");
            }

        }
    };



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        RecyclerView list;

        Log.d("POSITION", "in search FRAGMENT");
        // This StartupActivity instance is created only to call getSortedSeries for the saga list
        // further down.
        final StartupActivity startupActivity = new StartupActivity();
        // Any exception in the setup below is logged under the Volley log tag and then rethrown,
        // so a setup failure still propagates to the caller.
        try {
            firstBuffer=new ItemBuffer();
            secondBuffer=new ItemBuffer();
            // SearchTask starts before the views are bound. Its work is posted back to the UI
            // thread, so it cannot run until this method has returned.
            new SearchTask().execute();
            prefs = new AppPreferences(getContext());
            // bindViews must run before hideResults and before the listeners below, which all use
            // the fields it sets.
            bindViews(view);
            list = view.findViewById(R.id.list);
            scrollContainer = view.findViewById(R.id.scroll_container);
            searchInput = view.findViewById(R.id.ed_search);
            closeButton = view.findViewById(R.id.closeImageView);
            allStories = new ArrayList<>();
            allHeroes = new ArrayList<>();
            matchedThemes = new ArrayList<>();
            allThemes = new ArrayList<>();
            Gson gson = new Gson();

            Type listType = new TypeToken<List<Story>>() {
            }.getType();
            // Gson returns null for an empty JSON string, hence the fallback to an empty list. The
            // hero list below is handled the same way, read from the "heroArry" key with an empty
            // default.
            allStories = gson.fromJson(prefs.getAllArry(), listType);
            if (allStories == null)
                allStories = new ArrayList<>();
            Type heroListType = new TypeToken<List<Hero>>() {
            }.getType();
            allHeroes = gson.fromJson(prefs.prefs.getString("heroArry", ""), heroListType);
            if (allHeroes == null)
                allHeroes = new ArrayList<>();
            List<Hero> savedHeroes = allHeroes;
            // The TreeSet orders heroes with TitleComparator and keeps only the first hero of any
            // group the comparator reports as equal, so allHeroes ends up sorted and deduplicated
            // by that comparison. The cast needs the host activity to be a MainActivity; any other
            // activity throws ClassCastException.
            Set<Hero> uniqueHeroSet = new TreeSet<>(new TitleComparator((MainActivity) requireActivity()));
            uniqueHeroSet.addAll(savedHeroes);
            List<Hero> uniqueHeroes = new ArrayList();
            uniqueHeroes.addAll(uniqueHeroSet);
            allHeroes = uniqueHeroes;
            allSagas = startupActivity.getSortedSeries();
            // This runs on the main thread 300 ms after the view is created, and does nothing
            // unless isAdded() is true at that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity();
                    if (isAdded()) {
                        allTerms = new ArrayList<>();
                        rootTerms = new ArrayList<>();
                        try {
                            JSONObject tagsObject = new JSONObject(prefs.getKeyJsonData1());
                            Iterator<String> sectionKeys = tagsObject.keys();
                            while (sectionKeys.hasNext()) {
                                String sectionKey = sectionKeys.next();
                                JSONObject section = tagsObject.getJSONObject(sectionKey);
                                // The category id is the text before the first "-", then before
                                // the first "_". For the key "5_a-b", splitting on "-" gives
                                // "5_a", splitting on "_" gives "5", and the check below turns
                                // that into "6".
                                String categoryId = sectionKey.split("-")[0].split("_")[0];
                                // ids 5 and 7 are shifted to the following id
                                if (categoryId.equalsIgnoreCase("5") || categoryId.equalsIgnoreCase("7")) {
                                    categoryId = String.valueOf(Integer.parseInt(categoryId) + 1);
                                }
                                Iterator<String> entryKeys = section.keys();
                                while (entryKeys.hasNext()) {
                                    String entryKey = entryKeys.next();
                                    // Only the "all_tags" entry of each section is read. It maps
                                    // group keys to groups, and each group maps keys to term
                                    // objects.
                                    if (!entryKey.equalsIgnoreCase("all_tags")) {
                                        continue;
                                    }
                                    JSONObject allTags = section.getJSONObject(entryKey);
                                    Iterator<String> groupKeys = allTags.keys();
                                    while (groupKeys.hasNext()) {
                                        JSONObject group = allTags.getJSONObject(groupKeys.next());
                                        Iterator<String> termKeys = group.keys();
                                        while (termKeys.hasNext()) {
                                            String termKey = termKeys.next();
                                            try {
                                                JSONObject term = group.getJSONObject(termKey);
                                                try {
                                                    // Book fields carry the term data: bookId holds
                                                    // term_id, language holds the parent id that the
                                                    // child lookups below compare with bookId, and
                                                    // description holds the derived category id.
                                                    Book book = new Book();
                                                    book.bookId = term.getString("term_id");
                                                    book.genre = term.getString("name");
                                                    book.name = term.getString("slug");
                                                    book.pages = term.getString("term_group");
                                                    book.year = term.getString("term_taxonomy_id");
                                                    book.cover = term.getString("taxonomy");
                                                    book.publisher = term.getString("description");
                                                    book.language = term.getString("parent");
                                                    book.imageUrl = term.getString("count");
                                                    book.description = categoryId;
                                                    book.rating = term.getString("filter");
                                                    // A term whose parent is "0" is a root. Every term
                                                    // also goes into allTerms, so roots appear in both
                                                    // lists.
                                                    if (term.has("parent")
                                                            && term.getString("parent").equalsIgnoreCase("0")) {
                                                        rootTerms.add(book);
                                                    }
                                                    allTerms.add(book);
                                                } catch (Exception ex) {
                                                    // retry reading the parent as a number
                                                    Book book = new Book();
                                                    // The retry reads the same keys as the first
                                                    // attempt. If the first attempt failed on a missing
                                                    // key, this one throws again, and the outer catch
                                                    // skips the term after printing the stack trace.
                                                    book.bookId = term.getString("term_id");
                                                    book.genre = term.getString("name");
                                                    book.name = term.getString("slug");
                                                    book.pages = term.getString("term_group");
                                                    book.year = term.getString("term_taxonomy_id");
                                                    book.cover = term.getString("taxonomy");
                                                    book.publisher = term.getString("description");
                                                    book.language = term.getString("parent");
                                                    book.description = categoryId;
                                                    book.imageUrl = term.getString("count");
                                                    book.rating = term.getString("filter");
                                                    if (term.has("parent")
                                                            && term.getInt("parent") == 0) {
                                                        rootTerms.add(book);
                                                    }
                                                    allTerms.add(book);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            // malformed tag data: keep the terms read so far
                        }
                        // The fresh lists are replaced at once. termList and rootTermList become
                        // the same list objects as allTerms and rootTerms until the deduplication
                        // below replaces them.
                        termList = new ArrayList<>();
                        rootTermList = new ArrayList<>();
                        termList = allTerms;
                        rootTermList = rootTerms;
                        Gson gson = new Gson();
                        String allTermsJson = gson.toJson(allTerms);
                        // Both lists are saved as JSON before deduplication, so the stored terms
                        // can still contain entries that BookComparator treats as equal.
                        prefs.setSearch(allTermsJson);
                        String rootTermsJson = gson.toJson(rootTerms);
                        prefs.setPointZero(rootTermsJson);
                        List<Book> rootItems = rootTermList;
                        // BookComparator decides both the order and the duplicate test. Among
                        // terms it compares as equal, only the first one added is kept; the term
                        // list gets the same treatment below.
                        Set<Book> rootSet = new TreeSet<>(new BookComparator());
                        rootSet.addAll(rootItems);
                        List<Book> uniqueRoots = new ArrayList<>();
                        uniqueRoots.addAll(rootSet);
                        rootTermList = uniqueRoots;
                        List<Book> termItems = termList;
                        Set<Book> termSet = new TreeSet<>(new BookComparator());
                        termSet.addAll(termItems);
                        List<Book> uniqueTerms = new ArrayList<>();
                        uniqueTerms.addAll(termSet);
                        termList = uniqueTerms;
                        List<Book> childTerms = new ArrayList<>();
                        List<Story> taggedStories = new ArrayList<>();
                        List<Book> grandChildTerms = new ArrayList<>();
                        // termList is then replaced by the terms parsed from prefs.getSearch()
                        // with TermListType, so the child lookups below run on that parsed list. A
                        // null result falls back to an empty list.
                        termList = gson.fromJson(prefs.getSearch(), new TermListType(SearchFragment.this).getType());
                        if (termList == null)
                            termList = new ArrayList<>();
                        // children of the first term
                        if (!termList.isEmpty()) {
                            // Example: if the first term has bookId "10", every term with language
                            // "10" becomes a child. Every term whose language equals one of those
                            // children's ids then becomes a grandchild.
                            Book firstTerm = termList.get(0);
                            for (int i = 0; i < termList.size(); i++) {
                                if (firstTerm.bookId.equalsIgnoreCase(termList.get(i).language)) {
                                    childTerms.add(termList.get(i));
                                }
                            }
                        }
                        // children of those children
                        for (int i = 0; i < childTerms.size(); i++) {
                            for (int j = 0; j < termList.size(); j++) {
                                if (childTerms.get(i).bookId.equalsIgnoreCase(termList.get(j).language)) {
                                    grandChildTerms.add(termList.get(j));
                                }
                            }
                        }
                        // A story is added once for each child term it is tagged with, so
                        // taggedStories can hold repeats. Stories with null tags are skipped.
                        for (int i = 0; i < allStories.size(); i++) {
                            for (int j = 0; j < childTerms.size(); j++) {
                                ArrayList<String> tags = allStories.get(i).tags;
                                if (tags != null && childTerms.get(j).bookId.equalsIgnoreCase("6078")) {
                                    String tagText = "Tags ";
                                    for (int k = 0; k < tags.size(); k++) {
                                        tagText = com.welvavia.app.utils.Snippets.appendBoth(com.welvavia.app.utils.Snippets.newBuilder(tagText), tags.get(k), ", ");
                                    }
                                }
                                if (tags != null && tags.contains(childTerms.get(j).bookId)) {
                                    taggedStories.add(allStories.get(i));
                                }
                            }
                        }
                        // Grandchild ids are checked the same way, which can append stories that
                        // are already in the list.
                        for (int i = 0; i < grandChildTerms.size(); i++) {
                            for (int j = 0; j < allStories.size(); j++) {
                                ArrayList<String> tags = allStories.get(j).tags;
                                if (tags != null && grandChildTerms.get(i).bookId.equalsIgnoreCase("6078")) {
                                    String tagText = "Tags ";
                                    for (int k = 0; k < tags.size(); k++) {
                                        tagText = com.welvavia.app.utils.Snippets.newBuilder(tagText).append(", ").append(tags.get(k)).toString();
                                    }
                                }
                                if (tags != null && tags.contains(grandChildTerms.get(i).bookId)) {
                                    taggedStories.add(allStories.get(j));
                                }
                            }
                        }
                        // The collected stories go through AppUtils.removeDuplicatesByName. The
                        // result is inserted at the front of allThemes, ahead of anything already
                        // there. Typing before this task has run finds no themes.
                        List<Story> uniqueStories = AppUtils.removeDuplicatesByName(taggedStories);
                        allThemes.addAll(0, uniqueStories);
                    }
                }
            }, 300L);
            // Results stay hidden until the user types at least two characters.
            hideResults();
            scrollContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls after the keyboard is hidden.
                    AppUtils.hideKeyboard(getContext(), v);
                    return false;
                }
            });
            scrollContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()  {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    AppUtils.hideKeyboard(getContext(), v);
                }
            });
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Searching starts at two characters. "a" hides everything through
                    // hideResults, while "ab" runs all four searches. Each search rebuilds its
                    // list and adapter from scratch, so nothing carries over from the previous
                    // text.
                    if (!s.equals("") && s.length() > 1) {
                        resultTitle.setVisibility(View.VISIBLE);
                        // s becomes a lower-cased String that every contains check below shares. A
                        // null field compared against it throws NullPointerException.
                        s = s.toString().toLowerCase();
                        //Stories
                        matchedStories = new ArrayList<>();
                        for (int i = 0; i < allStories.size(); i++) {
                            // The story fields and the typed text are compared in lower case. A
                            // story matches on category, level or sortKey.
                            if (allStories.get(i).category.toLowerCase().contains(s) || allStories.get(i).level.toLowerCase().contains(s) || allStories.get(i).sortKey.toLowerCase().contains(s)) {
                                matchedStories.add(allStories.get(i));
                            }
                        }
                        storyAdapter = new HomeAdapter(matchedStories, getContext(), storyClickListener);
                        storiesView.setAdapter(storyAdapter);
                        // An empty section is set to GONE so it takes no space, unlike
                        // hideResults, which uses INVISIBLE for the same views.
                        if (matchedStories.size() == 0) {
                            storiesLabel.setVisibility(View.GONE);
                            storiesView.setVisibility(View.GONE);
                        } else {
                            //showing stories
                            storiesLabel.setVisibility(View.VISIBLE);
                            storiesView.setVisibility(View.VISIBLE);
                        }
                        //Characters
                        matchedHeroes = new ArrayList<>();
                        for (int i = 0; i < allHeroes.size(); i++) {
                            // Heroes match on slug only.
                            if (allHeroes.get(i).slug.toLowerCase().contains(s)) {
                                matchedHeroes.add(allHeroes.get(i));
                            }
                        }
                        heroAdapter = new HeroAdapter(matchedHeroes, getContext(), heroClickListener);
                        allHeroesView.setAdapter(heroAdapter);
                        if (matchedHeroes.size() == 0) {
                            // heroesContainer is hidden along with the label and list, so an empty
                            // hero section leaves no blank container.
                            heroesContainer.setVisibility(View.GONE);
                            heroesLabel.setVisibility(View.GONE);
                            allHeroesView.setVisibility(View.GONE);
                        } else {
                            //showing heroes
                            heroesContainer.setVisibility(View.VISIBLE);
                            heroesLabel.setVisibility(View.VISIBLE);
                            allHeroesView.setVisibility(View.VISIBLE);
                        }
                        //Saga
                        matchedSagas = new ArrayList<>();
                        for (int i = 0; i < allSagas.size(); i++) {
                            // Sagas match on category or sortKey, not on level.
                            if (allSagas.get(i).category.toLowerCase().contains(s) || allSagas.get(i).sortKey.toLowerCase().contains(s)) {
                                matchedSagas.add(allSagas.get(i));
                            }
                        }
                        sagaAdapter = new StoryAdapter(matchedSagas, getContext(), sagaClickListener);
                        sagaView.setAdapter(sagaAdapter);
                        if (matchedSagas.size() == 0) {
                            sagaLabel.setVisibility(View.GONE);
                            sagaView.setVisibility(View.GONE);
                        } else {
                            //showing sagas
                            sagaLabel.setVisibility(View.VISIBLE);
                            sagaView.setVisibility(View.VISIBLE);
                        }
                        //Random
                        matchedThemes = new ArrayList<>();
                        for (int i = 0; i < allThemes.size(); i++) {
                            // A theme is added once for each related entry that contains the
                            // query, so it can appear more than once in matchedThemes and in its
                            // adapter.
                            for (int j = 0; j < allThemes.get(i).related.size(); j++) {
                                if (allThemes.get(i).related.get(j).toLowerCase().contains(s)) {
                                    matchedThemes.add(allThemes.get(i));
                                }
                            }
                        }
                        thematicAdapter = new HomeAdapter(matchedThemes, getContext(), themeClickListener);
                        themeView.setAdapter(thematicAdapter);
                        if (matchedThemes.size() == 0) {
                            thematicLabel.setVisibility(View.GONE);
                            themeView.setVisibility(View.GONE);
                        } else {
                            //showing labels
                            thematicLabel.setVisibility(View.VISIBLE);
                            // The label shows the first related entry of the first matched theme,
                            // which need not be the entry that matched.
                            thematicLabel.setText(matchedThemes.get(0).related.get(0));
                            themeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        hideResults();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(getContext(), v);
                    // Hides the keyboard first, then leaves this screen through the activity's
                    // back handling, as the system Back key would.
                    requireActivity().onBackPressed();
                }
            });
            // OK only hides the keyboard; results already update while the user types.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(getContext(), v);
                }
            });
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireActivity());
            // Reports this screen to Firebase Analytics under the name "Search".
            analytics.setCurrentScreen(requireActivity(), "Search", null);

        } catch (Exception ex) {
            Log.e(VolleyLog.TAG, "onViewCreatedSearchFragment", ex);
            throw ex;
        }
    }

    /**
     * Labels and lists become INVISIBLE, so the layout keeps their space, while the heroes
     * container becomes GONE.
     */
    public final void hideResults() {
        heroesContainer.setVisibility(View.GONE);
        storiesLabel.setVisibility(View.INVISIBLE);
        heroesLabel.setVisibility(View.INVISIBLE);
        sagaLabel.setVisibility(View.INVISIBLE);
        thematicLabel.setVisibility(View.INVISIBLE);
        resultTitle.setVisibility(View.INVISIBLE);

        storiesView.setVisibility(View.INVISIBLE);
        allHeroesView.setVisibility(View.INVISIBLE);
        sagaView.setVisibility(View.INVISIBLE);
        themeView.setVisibility(View.INVISIBLE);
    }
    /**
     * Looks up the result views by id and gives each list a horizontal LinearLayoutManager. The
     * adapters are set later, in the text watcher.
     */
    public final void bindViews(View v) {
        heroesContainer = v.findViewById(R.id.constraintLayout4);
        okButton = v.findViewById(R.id.okBtn);
        storiesLabel = v.findViewById(R.id.textView4);
        heroesLabel = v.findViewById(R.id.textView9);
        sagaLabel = v.findViewById(R.id.txt_saga);
        thematicLabel = v.findViewById(R.id.txt_random_thematique);
        resultTitle = v.findViewById(R.id.titleResult);

        storiesView = v.findViewById(R.id.recyclerView_histoires);
        allHeroesView = v.findViewById(R.id.recyclerView_tout_nos_personnages);
        sagaView = v.findViewById(R.id.recyclerView_saga);
        themeView = v.findViewById(R.id.recyclerView_random_thematique);
        storiesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        allHeroesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        sagaView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        themeView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

    }
}
