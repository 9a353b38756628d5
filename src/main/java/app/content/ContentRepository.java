/*
 * Turns the content JSON into story, hero, saga-character and theme lists held as shared state,
 * then picks a random theme and gathers the stories tagged with it or its sub-terms. parseContent
 * walks the JSON twice, first for character and tag-group sections and then for entries, and
 * finally calls parseTerms on the same text, which reads the themes, randomThemePool and
 * allStories lists just filled. RefreshTask runs parseContent on stored JSON in the background.
 * DownloadTask fetches one audio file per task and chains the next through downloadIndex and
 * downloadGroup, and PlayedSaveTask merges the current story into the saved played list by numeric
 * slug.
 */
package app.content;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import app.model.Book;
import app.model.CharacterInfo;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles downloading, parsing, and managing book/story content.
 */
public class ContentRepository extends MainActivity {

    /** Preferences storage */
    public AppPreferences storage;

    /**
     * Parses the terms/content JSON data and builds track lists.
     */
    public static void parseTerms(String content){
        // Both result lists are rebuilt on each call, so terms from an earlier parse are dropped.
        // The content is the same JSON text parseContent received. This method runs after both of
        // that method's passes because it reads themes, randomThemePool and allStories as those
        // passes built them.
        parsedTerms = new ArrayList<>();
        parsedRootTerms = new ArrayList<>();
        try {
            JSONObject jObject = new JSONObject(content);
            Iterator<?> titleKeys = jObject.keys();

            // Each top-level key yields a name, which is copied into the description of every term
            // found under that key.
            while( titleKeys.hasNext() ) {
                String key = (String) titleKeys.next();
                String[] parts = key.split("-");
                // The name is the key's text before the first hyphen, cut again before the first
                // underscore. For the key 5_ab-cd, parts[0] is 5_ab and name is 5. A key with
                // neither separator is used whole.
                String name = parts[0].split("_")[0];

                // Only exactly 5 and 7 are raised by one, to 6 and 8. Keys beginning 5 and 6
                // therefore end up with the same name, and so do keys beginning 7 and 8.
                if(name.equalsIgnoreCase("5") || name.equalsIgnoreCase("7")){
                    name = String.valueOf(Integer.parseInt(name) + 1);
                }

                // A top-level value that is not a JSON object throws JSONException here, and the
                // outer catch swallows it. Term parsing stops there, but the code after the catch
                // still runs with whatever terms were gathered so far.
                JSONObject subObject = jObject.getJSONObject(key);
                Iterator<?> featureKeys = subObject.keys();
                while (featureKeys.hasNext()){
                    String key1 = (String) featureKeys.next();
                    // Only the all_tags section of each top-level object contributes terms. Other
                    // sections are walked past.
                    if(key1.equalsIgnoreCase("all_tags")){
                        JSONObject subObject1 = subObject.getJSONObject(key1);
                        Iterator<?> featureKeys1 = subObject1.keys();
                        while (featureKeys1.hasNext()){
                            String key2 = (String) featureKeys1.next();
                            // A group value that is not an object also escapes to the outer catch,
                            // which ends term parsing for all remaining keys.
                            JSONObject subObject2 = subObject1.getJSONObject(key2);
                            Iterator<?> termKeys = subObject2.keys();
                            while (termKeys.hasNext()){
                                String key3 = (String) termKeys.next();
                                try{
                                    // A field of a group that is not an object throws here and is
                                    // skipped by the catch below, so only object-valued fields
                                    // become terms.
                                    JSONObject subObject3 = subObject2.getJSONObject(key3);
                                    try{
                                        // Each Book field takes a differently named JSON key, for
                                        // example language from parent and imageUrl from count.
                                        // description takes the derived name rather than the JSON
                                        // description. Code that reads these Books must follow
                                        // this mapping, not the field names.
                                        Book t =new Book();
                                        t.bookId = subObject3.getString("term_id");
                                        t.genre = subObject3.getString("name");
                                        t.name = subObject3.getString("slug");
                                        t.pages = subObject3.getString("term_group");
                                        t.year = subObject3.getString("term_taxonomy_id");
                                        t.cover = subObject3.getString("taxonomy");
                                        t.publisher = subObject3.getString("description");
                                        t.language = subObject3.getString("parent");
                                        t.imageUrl = subObject3.getString("count");
                                        t.description = name;
                                        t.rating = subObject3.getString("filter");

                                        // Only root terms, whose parent is "0", go to
                                        // parsedRootTerms. Every term goes to parsedTerms, so a
                                        // root term appears in both lists.
                                        if (subObject3.has("parent")) {
                                            if (subObject3.getString("parent").equalsIgnoreCase("0")) {
                                                parsedRootTerms.add(t);
                                            }
                                        }

                                        parsedTerms.add(t);
                                    }catch (Exception rs){
                                        // The retry reads the same keys but compares parent
                                        // through getInt instead of as text. Any key that made the
                                        // first attempt throw is read again here, and a term that
                                        // fails twice is dropped without notice.
                                        try {
                                            Book t =new Book();
                                            t.bookId = subObject3.getString("term_id");
                                            t.genre = subObject3.getString("name");
                                            t.name = subObject3.getString("slug");
                                            t.pages = subObject3.getString("term_group");
                                            t.year = subObject3.getString("term_taxonomy_id");
                                            t.cover = subObject3.getString("taxonomy");
                                            t.publisher = subObject3.getString("description");
                                            t.language = subObject3.getString("parent");
                                            t.description = name;
                                            t.imageUrl = subObject3.getString("count");
                                            t.rating = subObject3.getString("filter");

                                            if (subObject3.has("parent")) {
                                                if (subObject3.getInt("parent") == 0) {
                                                    parsedRootTerms.add(t);
                                                }
                                            }
                                            parsedTerms.add(t);

                                        }catch (Exception err){

                                        }
                                    }

                                }catch (Exception e){

                                }
                            }
                        }
                    }

                }


            }
        }catch (JSONException e) {

        }

        terms = new ArrayList<>();
        rootTerms = new ArrayList<>();
        // From here terms and parsedTerms refer to the same list object, and so do
        // rootTerms and parsedRootTerms, until filterBooks reassigns them below.
        terms = parsedTerms;
        rootTerms = parsedRootTerms;

        // The search JSON and the root-term JSON are saved from the lists before filterBooks runs
        // below, so the stored copies reflect the unfiltered terms.
        Gson gson = new Gson();
        String json = gson.toJson(parsedTerms);
        prefs.setSearch(json);

        String rootJson = gson.toJson(parsedRootTerms);
        prefs.setPointZero(rootJson);
        // Filtering gives terms and rootTerms new values. The child and grandchild searches below
        // use whatever filterBooks returned for terms.
        rootTerms = filterBooks(rootTerms);
        terms = filterBooks(terms);
        randomThemePool = filterBooks(randomThemePool);
        // randomThemePool was built in parseContent and is filtered here rather than there.
        // Shuffling and then taking the first element makes the chosen theme a random member of
        // the filtered pool.
        Collections.shuffle(randomThemePool);
        // This requires randomThemePool to be non-empty after filtering. Otherwise get(0) throws
        // IndexOutOfBoundsException, and parseContent does not catch it because its catch handles
        // only JSONException.
        if (randomThemePool.isEmpty()) return;
        Book randomTheme = randomThemePool.get(0);
        // Removes the first element of themes equal to randomTheme. Nothing changes if none
        // matches.
        themes.remove(randomTheme);
        // The chosen theme's genre, which parseContent filled from the term's name, is stored with
        // commit, which writes synchronously before returning.
        randomThemeTitle = randomTheme.genre;
        prefs.editor.putString("randomTitlethemaArry", randomThemeTitle);
        prefs.editor.commit();
        ArrayList<Book> childTerms = new ArrayList();
        ArrayList<Story> themeStories = new ArrayList();
        ArrayList<Book> grandchildTerms = new ArrayList();
        // Children are the terms whose language, which holds the JSON parent, equals the theme's
        // bookId, which holds term_id. With a theme term_id of 12, every term whose parent is 12
        // is a child.
        for(int i = 0; i < terms.size(); i++){
            if(randomTheme.bookId.equalsIgnoreCase(terms.get(i).language)){
                childTerms.add(terms.get(i));
            }
        }

        // Grandchildren are the terms whose parent equals the bookId of any child, one level
        // further down. Deeper levels are not collected. The nested loops cost children times
        // terms comparisons.
        for(int i = 0; i < childTerms.size(); i++){
            for(int b = 0; b < terms.size(); b++){
                if(childTerms.get(i).bookId.equalsIgnoreCase(terms.get(b).language)){
                    grandchildTerms.add(terms.get(b));
                }
            }

        }

        // A story joins themeStories once for each child id found among its tags, so one story can
        // be added several times, and removeDuplicatesByName below collapses these. Stories with
        // null tags pass the tag checks without being added.
        for(int i = 0; i < allStories.size(); i++){
            for(int b = 0; b < childTerms.size(); b++){
                if(allStories.get(i).tags != null && childTerms.get(b).bookId.equalsIgnoreCase("6078")){
                    String all = "Tags ";
                    for(int ab = 0; ab < allStories.get(i).tags.size(); ab++){
                        all += allStories.get(i).tags.get(ab) + ", ";
                    }
                }
                if(allStories.get(i).tags != null && allStories.get(i).tags.contains(childTerms.get(b).bookId)){
                    themeStories.add(allStories.get(i));
                }
            }

        }

        // The same match runs for grandchildren. In parseContent, setTags receives the keys of the
        // entry's tags object, so the matching here is against those keys and not their values.
        for(int i = 0; i < grandchildTerms.size(); i++){
            for(int b = 0; b < allStories.size(); b++){
                ArrayList<String> tags = allStories.get(b).tags;
                if (tags == null) continue;
                if(grandchildTerms.get(i).bookId.equalsIgnoreCase("6078")){
                    String all = "Tags ";
                    for(int ab = 0; ab < tags.size(); ab++){
                        all += ", "  + tags.get(ab);
                    }
                }

                if(tags != null && tags.contains(grandchildTerms.get(i).bookId)){
                    themeStories.add(allStories.get(b));
                }
            }

        }


        // Duplicates from the two matching loops are removed by name before sorting.
        themeStories = (ArrayList)AppUtils.removeDuplicatesByName(themeStories);
        Story[] storyArray = themeStories.toArray(new Story[themeStories.size()]);
        // Stories sort ascending by genre read as an integer. genre holds character_id, so ids 3,
        // 10 and 25 sort in that order, whereas text order would put 10 first. A non-numeric genre
        // throws NumberFormatException, which the JSONException catch in parseContent does not
        // handle.
        Arrays.sort(storyArray,new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Story p1 = (Story) o1;
                Story p2 = (Story) o2;
                Integer a = Integer.valueOf(p1.genre);
                Integer b = Integer.valueOf(p2.genre);
                return a.compareTo(b);
            }
        });
        List<Story> storyList = Arrays.asList(storyArray);
        for (int i = 0; i < storyList.size(); i++) {
            Story doc = storyList.get(i);
            try{
                // Any integer date falls in one of the three ranges (below 6, 6 to 7, or 8 and
                // above), so each story with a numeric date is appended in sorted order. A
                // non-numeric date, such as the empty one produced from an age_group of -3, prints
                // a stack trace and is left out.
                if (Integer.parseInt(doc.date) < 6  ) {
                    randomThemeStories.add(doc);
                } else if (Integer.parseInt(doc.date) > 5 && Integer.parseInt(doc.date) < 8) {
                    randomThemeStories.add(doc);
                } else if ( Integer.parseInt(doc.date) >= 8) {
                    randomThemeStories.add(doc);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the main content JSON data and populates story/track lists.
     */
    public void parseContent(String json) {

        // The timestamp is seconds since the epoch, as text. For example, 1700000000123 ms becomes
        // 1700000000.
        long unixTime = System.currentTimeMillis() / 1000;
        String ts =  Long.valueOf( unixTime ).toString();

        storage.setTimestampJsonDownload(ts);
        prepareParsing();
        // Every list the two passes fill, except highlightStories, is replaced here by a new empty
        // list. A second call therefore rebuilds these lists instead of appending to them.
        newStories = new ArrayList<>();
        themes = new ArrayList<>();
        storiesWithPlays = new ArrayList<>();
        allStories = new ArrayList<>();
        seriesStories = new ArrayList<>();
        heroes = new ArrayList<>();
        sagaCharacters = new ArrayList<>();
        trialStories = new ArrayList<>();
        topMobileStories = new ArrayList<>();
        standaloneStories = new ArrayList<>();
        selectionStories = new ArrayList<>();
        storiesToRead = new ArrayList<>();
        randomThemePool = new ArrayList<>();
        randomThemeStories = new ArrayList<>();

        try {
            // Both the top-level values and the section values must be JSON objects. A value of
            // another type throws JSONException at getJSONObject, the catch at the end ends the
            // whole parse, and parseTerms and the sorting never run.
            JSONObject jObject = new JSONObject(json.trim());
            Iterator<?> sectionKeys = jObject.keys();

            while( sectionKeys.hasNext() ) {
                String key = (String) sectionKeys.next();
                JSONObject subObject = jObject.getJSONObject(key);
                Iterator<?> entryKeys = subObject.keys();

                while (entryKeys.hasNext()){
                    String key1 = (String) entryKeys.next();
                    JSONObject subObject2 = subObject.getJSONObject(key1);
                    // Under by_character, each key names a character, and its object carries the
                    // saga flag and a genres array.
                    if(key1.equalsIgnoreCase("by_character")){
                        JSONObject subObject1 = subObject.getJSONObject(key1);

                        Iterator<?> characterKeys = subObject1.keys();
                        while (characterKeys.hasNext()) {
                            String key2 = (String) characterKeys.next();

                            JSONObject subObject3 = subObject1.getJSONObject(key2);

                            try{
                                // Only characters whose character_is_saga is present and nonzero
                                // are kept, and the character's key becomes its name.
                                if( subObject3.has("character_is_saga") && subObject3.getInt("character_is_saga") != 0){
                                    CharacterInfo t =new CharacterInfo();
                                    subObject2.getString("name");
                                    t.setName(key2);
                                    String[] aliases  = null;
                                    try{
                                        // Aliases come from the genres array, in order. If the
                                        // array is missing or is not an array, the catch leaves
                                        // aliases unset and the character is still added.
                                        JSONArray subObject4 = subObject3.getJSONArray("genres");
                                        aliases = new String[subObject4.length()];
                                        for( int i = 0; i < subObject4.length(); i++ )
                                        {
                                            String j ="";
                                            j = subObject4.getString(i);
                                            aliases[i] = j;
                                        }

                                        t.setAliases(aliases);
                                    }catch (Exception da){

                                    }


                                    if ( subObject2.has("genre_date_ts")) {
                                        String year = subObject2.getString("genre_date_ts");
                                        try {
                                            long timeStamp = Long.parseLong(year);
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(timeStamp);
                                            new SimpleDateFormat("dd/MM/yyyy");
                                            cal.get(Calendar.YEAR);
                                            cal.get(Calendar.MONTH);
                                            cal.get(Calendar.DAY_OF_MONTH);
                                        } catch (Exception e) {

                                        }
                                    }
                                    sagaCharacters.add(t);

                                }

                            }catch (Exception e){
                                if( subObject3.has("character_is_saga") && subObject3.getInt("character_is_saga") != 0){
                                    CharacterInfo t =new CharacterInfo();
                                    subObject3.getString("name");
                                    t.setName(key2);
                                    String[] aliases  = null;
                                    try{
                                        JSONArray subObject4 = subObject3.getJSONArray("genres");
                                        aliases = new String[subObject4.length()];
                                        for( int i = 0; i < subObject4.length(); i++ )
                                        {
                                            String j ="";
                                            j = subObject4.getString(i);
                                            aliases[i] = j;
                                        }

                                        t.setAliases(aliases);
                                    }catch (Exception da){

                                    }


                                    if ( subObject2.has("genre_date_ts")) {
                                        String year = subObject2.getString("genre_date_ts");
                                        try {
                                            long timeStamp = Long.parseLong(year);
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(timeStamp);
                                            new SimpleDateFormat("dd/MM/yyyy");
                                            cal.get(Calendar.YEAR);
                                            cal.get(Calendar.MONTH);
                                            cal.get(Calendar.DAY_OF_MONTH);
                                        } catch (Exception ex) {

                                        }
                                    }
                                    sagaCharacters.add(t);

                                }
                            }

                        }
                    }else if(key1.equalsIgnoreCase("all_tags")){
                        Iterator<?> tagGroupKeys = subObject2.keys();
                        while (tagGroupKeys.hasNext()){
                            try {
                                String key2 = (String) tagGroupKeys.next();
                                JSONObject subObject1 = subObject2.getJSONObject(key2);

                                Book p = new Book();
                                // is_highlight is tried as a string, then as an int, then as a
                                // boolean mapped to 1 or 0. A group whose flag fits none of these
                                // reaches the break below.
                                if(subObject1.has("is_highlight")){
                                    try{
                                        p.setTitle(subObject1.getString("is_highlight"));
                                    }catch (Exception err){
                                        try{
                                            p.setTitle(String.valueOf(subObject1.getInt("is_highlight")));
                                        }catch (Exception s){
                                            boolean paid;
                                            try{
                                                paid = subObject1.getBoolean("is_highlight");
                                            }catch (Exception a){
                                                // This break leaves the loop over groups, so every
                                                // remaining group of this all_tags object is
                                                // skipped, not just this one.
                                                break;
                                            }
                                            if ( paid) {
                                                p.setTitle("1");
                                            } else {
                                                p.setTitle("0");
                                            }
                                        }
                                    }
                                }

                                // image is required. A group without it throws, and the catch at
                                // the bottom breaks out of the group loop in the same way.
                                p.setAuthor(subObject1.getString("image"));


                                if(subObject1.has("counter")){
                                    String d = subObject1.getString("counter");
                                }

                                Iterator<?> termKeys = subObject1.keys();
                                // Only groups whose title is 1 or true, ignoring case, feed themes
                                // and randomThemePool.
                                if( p.getTitle().equalsIgnoreCase("1") || p.getTitle().equalsIgnoreCase("true")) {
                                    // Every object-valued field of this entry overwrites the same
                                    // Book p, which is added once per such field. The same
                                    // instance can then appear several times in themes and
                                    // randomThemePool, holding the values read last.
                                    while(termKeys.hasNext() ) {
                                        String key3 = (String) termKeys.next();

                                        try{
                                            // Non-object fields such as image throw here and are
                                            // skipped by the catch below. Each object-valued field
                                            // is read as a term into p.
                                            JSONObject subObject3 = subObject1.getJSONObject(key3);

                                            try{
                                                p.setBookId(subObject3.getString("term_id"));
                                                p.setGenre(subObject3.getString("name"));
                                                p.setName(subObject3.getString("slug"));
                                                p.setPages(subObject3.getString("term_group"));
                                                p.setYear(subObject3.getString("term_taxonomy_id"));
                                                p.setCover(subObject3.getString("taxonomy"));
                                                p.setPublisher(subObject3.getString("description"));
                                                p.setLanguage(subObject3.getString("parent"));
                                                p.setImageUrl(subObject3.getString("count"));
                                                p.setRating(subObject3.getString("filter"));

                                                themes.add(p);
                                                randomThemePool.add(p);

                                            }catch (Exception a){
                                                // The retry repeats the reads and adds p only if the
                                                // title is still highlighted. A field that was
                                                // missing in the first attempt makes this one fail
                                                // as well, and the term is skipped.
                                                try{
                                                    p.setBookId(subObject3.getString("term_id"));
                                                    p.setGenre(subObject3.getString("name"));
                                                    p.setName(subObject3.getString("slug"));
                                                    p.setPages(subObject3.getString("term_group"));
                                                    p.setYear(subObject3.getString("term_taxonomy_id"));
                                                    p.setCover(subObject3.getString("taxonomy"));
                                                    p.setPublisher(subObject3.getString("description"));
                                                    p.setLanguage(subObject3.getString("parent"));
                                                    p.setImageUrl(subObject3.getString("count"));
                                                    p.setRating(subObject3.getString("filter"));


                                                    if(p.getTitle().equalsIgnoreCase("1") || p.getTitle().equalsIgnoreCase("true")){
                                                        themes.add(p);
                                                        randomThemePool.add(p);
                                                    }

                                                }catch (Exception err){

                                                }

                                            }
                                        }catch (Exception b){

                                        }
                                    }

                                }

                            }catch (Exception q){
                                // Any other failure in a group, such as a missing image, likewise
                                // ends the group loop for this all_tags object.
                                break;
                            }

                        }
                    }
                }

            }

            // themes is filtered here. randomThemePool is filtered later, inside parseTerms.
            themes = filterBooks(themes);

            // The second pass walks the same two levels again. Every entry, including by_character
            // and all_tags, goes in turn through the three blocks below: validation with heroes,
            // highlight, and story.
            JSONObject jObject1 = new JSONObject(json);
            Iterator<?> contentKeys = jObject1.keys();

            while( contentKeys.hasNext() ) {
                String key = (String) contentKeys.next();
                JSONObject subObject = jObject1.getJSONObject(key);
                Iterator<?> entryKeys = subObject.keys();

                while (entryKeys.hasNext()){
                    String key1 = (String) entryKeys.next();

                    // As in the first pass, a non-object value here throws JSONException and ends
                    // the whole parse.
                    JSONObject subObject2 = subObject.getJSONObject(key1);

                    // This block checks for title, the playlist and character keys, child_summary,
                    // id, is_new, is_highlight, illustration and age_group, and builds a Hero for
                    // non-saga entries. If it throws, the second attempt below runs. If that
                    // attempt throws too, continue drops the entry before the highlight and story
                    // blocks.
                    try {

                        if (subObject2.has("child_id")) {
                            String child_id = subObject2.getString("child_id");
                        }
                        String title = subObject2.getString("title");
                        String playlist_short = subObject2.getString("playlist_short");
                        String playlist_long = subObject2.getString("playlist_long");
                        String child_summary = subObject2.getString("child_summary");
                        String id = subObject2.getString("id");
                        String character_id = subObject2.getString("character_id");
                        if (subObject2.has("api_is_trial")) {
                            boolean isTrial = subObject2.getBoolean("api_is_trial");

                        }

                        if (subObject2.has("is_topmobile")) {
                            boolean topmobile = subObject2.getBoolean("is_topmobile");

                        }

                        if (subObject2.has("has_text")) {
                            boolean has_text = subObject2.getBoolean("has_text");
                        }
                        // character_is_saga must be numeric here, because getInt throws on a value
                        // it cannot read as a number.
                        String character_is_saga  = String.valueOf(subObject2.getInt("character_is_saga"));
                        String character_transparent_avatar = subObject2.getString("character_transparent_avatar");
                        String character_color = subObject2.getString("character_color");
                        String character_header_image = subObject2.getString("character_header_image");
                        String character_mobile_image = subObject2.getString("character_mobile_image");
                        String is_new = subObject2.getString("is_new");
                        String is_highlight = subObject2.getString("is_highlight");
                        String illustration = subObject2.getString("illustration");

                        String age_group = subObject2.getString("age_group");

                        if(subObject2.has("tags")) {
                            try {
                                JSONObject jsonObjectTags = subObject2.getJSONObject("tags");
                                Iterator<String> keysItr = jsonObjectTags.keys();
                                ArrayList<String> keys = new ArrayList<String>();
                                ArrayList<String> values = new ArrayList<String>();
                                while(keysItr.hasNext()){
                                    String k = keysItr.next();
                                    keys.add(k);
                                }

                                Iterator<String> keysItr2 = jsonObjectTags.keys();
                                while(keysItr2.hasNext()){
                                    String k = keysItr2.next();
                                    values.add((String) jsonObjectTags.get(k));
                                }

                            }catch (Exception e){

                            }

                        }

                        String year = age_group.split("-")[0];

                        // Both attempts build a Hero only for entries whose saga flag is 0. This
                        // one compares the flag as text, and the second attempt compares it
                        // through getInt.
                        if(subObject2.getString("character_is_saga").equalsIgnoreCase("0")){

                            // Hero fields take keys other than their names: the hero name comes
                            // from character_description, the slug from character_name, and the
                            // hero image from character_color.
                            Hero h = new Hero();
                            h.setHeroId(subObject2.getString("id"));
                            h.setHeroName(subObject2.getString("character_description"));
                            h.setSlug(subObject2.getString("character_name"));
                            h.setIntro(subObject2.getString("character_header_image"));
                            h.setTrailer(subObject2.getString("character_transparent_avatar"));
                            h.setHeroImage(subObject2.getString("character_color"));
                            heroes.add(h);
                        }

                    }catch (Exception a){
                        // Second attempt; an entry that still fails is skipped
                        try {
                            String title = subObject2.getString("title");
                            if (subObject2.has("child_id")) {
                                String child_id = subObject2.getString("child_id");
                            }
                            String playlist_short = subObject2.getString("playlist_short");
                            String playlist_long = subObject2.getString("playlist_long");
                            String child_summary = subObject2.getString("child_summary");
                            if (subObject2.has("api_is_trial")) {
                                boolean isTrial = subObject2.getBoolean("api_is_trial");
                            }
                            if (subObject2.has("is_topmobile")) {
                                boolean topmobile = subObject2.getBoolean("is_topmobile");
                            }
                            if (subObject2.has("has_text")) {
                                boolean has_text = subObject2.getBoolean("has_text");
                            }
                            String id = subObject2.getString("id");
                            String character_id = subObject2.getString("character_id");
                            String character_is_saga  = String.valueOf(subObject2.getInt("character_is_saga"));
                            String character_transparent_avatar = subObject2.getString("character_transparent_avatar");
                            String character_color = subObject2.getString("character_color");
                            String character_header_image = subObject2.getString("character_header_image");
                            String character_mobile_image = subObject2.getString("character_mobile_image");
                            String is_new = subObject2.getString("is_new");
                            String is_highlight = subObject2.getString("is_highlight");
                            String illustration = subObject2.getString("illustration");

                            if(subObject2.has("tags")) {
                                try {
                                    JSONObject jsonObjectTags = subObject2.getJSONObject("tags");
                                    Iterator<String> keysItr = jsonObjectTags.keys();
                                    ArrayList<String> keys = new ArrayList<String>();
                                    ArrayList<String> values = new ArrayList<String>();
                                    while(keysItr.hasNext()){
                                        String k = keysItr.next();
                                        keys.add(k);
                                    }

                                    Iterator<String> keysItr2 = jsonObjectTags.keys();
                                    while(keysItr2.hasNext()){
                                        String k = keysItr2.next();
                                        values.add((String) jsonObjectTags.get(k));
                                    }

                                }catch (Exception tg){

                                }

                            }

                            String year = subObject2.getString("age_group").split("-")[0];

                            if(subObject2.getInt("character_is_saga") == 0){

                                Hero h = new Hero();
                                h.setHeroId(subObject2.getString("id"));
                                h.setSlug(subObject2.getString("character_name"));
                                h.setHeroName(subObject2.getString("character_description"));
                                h.setIntro(subObject2.getString("character_header_image"));
                                h.setTrailer(subObject2.getString("character_transparent_avatar"));
                                h.setHeroImage(subObject2.getString("character_color"));
                                heroes.add(h);
                            }
                        }catch (Exception e){
                            // continue skips the highlight and story blocks, so an entry missing a
                            // required key appears in no list built by this pass.
                            e.printStackTrace();
                            continue;
                        }
                    }

                    // Highlighted entries also go to highlightStories. Any failure in this block is
                    // swallowed, so the story pass below still runs, but the episode capture
                    // underneath is then skipped for this entry.
                    try {
                        // A value that getBoolean cannot read as a boolean throws here, and the
                        // catch at the end of this block skips the rest of it.
                        if (subObject2.getBoolean("is_highlight")) {
                            // The highlight Story uses the same key-to-field mapping as the story
                            // pass below, for example cover from playlist_short and link from
                            // playlist_long.
                            Story temp = new Story();
                            if (subObject2.has("child_id")) {
                                String child_id = subObject2.getString("child_id");
                                temp.setSummaryText(child_id);
                            }
                            if (subObject2.has("title")) {
                                String title = subObject2.getString("title");
                                temp.setCategory(title);
                            }

                            String id = subObject2.getString("id");
                            temp.setSlug(id);


                            // Episode and season are read as text, with ints as the fallback. If
                            // either key is missing, the fallback throws and the whole highlight
                            // block, including the episode capture, is abandoned for this entry.
                            try{
                                String character_episode_nr = subObject2.getString("character_episode_nr");
                                temp.setReaderName(character_episode_nr);
                                String character_season = subObject2.getString("character_season");
                                temp.setImage(character_season);
                            }catch (Exception tg){
                                temp.setReaderName(String.valueOf(subObject2.getInt("character_episode_nr")));
                                temp.setImage(String.valueOf(subObject2.getInt("character_season")));
                            }

                            if(subObject2.has("api_is_trial")){
                                boolean isTrial = subObject2.getBoolean("api_is_trial");
                                temp.setHighlighted(isTrial);
                            }

                            if(subObject2.has("is_topmobile")){
                                boolean topmobile = subObject2.getBoolean("is_topmobile");
                            }

                            if(subObject2.has("has_text")){
                                boolean has_text = subObject2.getBoolean("has_text");
                                temp.setFree(has_text);
                            }

                            String character_is_saga  = subObject2.getString("character_is_saga");
                            temp.setDuration(character_is_saga);
                            String child_summary = subObject2.getString("child_summary");
                            temp.setLevel(child_summary);
                            String playlist_short = subObject2.getString("playlist_short");
                            temp.setCover(playlist_short);
                            String character_description = subObject2.getString("character_description");
                            temp.setTitle(character_description);
                            String playlist_long = subObject2.getString("playlist_long");
                            temp.setLink(playlist_long);
                            String character_transparent_avatar = subObject2.getString("character_transparent_avatar");
                            temp.setColor(character_transparent_avatar);
                            String character_color = subObject2.getString("character_color");
                            temp.setPrice(character_color);
                            String character_name = subObject2.getString("character_name");
                            temp.setSortKey(character_name);
                            String character_header_image = subObject2.getString("character_header_image");
                            temp.setPreviewUrl(character_header_image);
                            String character_mobile_image = subObject2.getString("character_mobile_image");
                            temp.setAudioUrl(character_mobile_image);
                            String is_new = subObject2.getString("is_new");
                            temp.setVideoUrl(is_new);
                            String character_id = subObject2.getString("character_id");
                            temp.setGenre(character_id);
                            String character_is_highlight = subObject2.getString("is_highlight");
                            temp.setPosterUrl(character_is_highlight);
                            String illustration = subObject2.getString("illustration");
                            temp.setTextUrl(illustration);

                            // no_plays is read as text, or else as an int. A missing key throws
                            // out of the block.
                            try {
                                String no_plays = subObject2.getString("no_plays");

                                temp.setShareUrl(no_plays);
                            }catch (Exception i){
                                temp.setShareUrl(String.valueOf(subObject2.getInt("no_plays")));
                            }

                            String age_group = subObject2.getString("age_group");

                            // Tag keys go to tags and tag values to related, in the same order
                            // because both loops walk the same object: {12: Forest, 40: Sea} gives
                            // tags [12, 40] and related [Forest, Sea]. A value that is not a
                            // string fails the cast, and neither list is set.
                            if(subObject2.has("tags")) {
                                try {
                                    JSONObject jsonObjectTags = subObject2.getJSONObject("tags");
                                    Iterator<String> keysItr2 = jsonObjectTags.keys();
                                    ArrayList<String> keys = new ArrayList<String>();
                                    ArrayList<String> values = new ArrayList<String>();
                                    while(keysItr2.hasNext()){
                                        String k = keysItr2.next();
                                        keys.add(k);
                                    }

                                    Iterator<String> keysItr1 = jsonObjectTags.keys();
                                    while(keysItr1.hasNext()){
                                        String k = keysItr1.next();
                                        values.add((String) jsonObjectTags.get(k));
                                    }

                                    temp.setRelated(values);
                                    temp.setTags(keys);
                                }catch (Exception e){

                                }

                            }

                            // The date is the age_group text before the first hyphen, so 3-5 gives
                            // 3 and 8 gives 8.
                            String age = age_group.split("-")[0];
                            temp.setDate(age);

                            highlightStories.add(temp);
                        }

                        // While currentEpisode is empty or 0, each entry that reaches here
                        // replaces it with its own character_episode_nr and persists it with
                        // setEpi. Once any other value is stored, later entries leave it
                        // unchanged.
                        if (currentEpisode.equalsIgnoreCase("") || currentEpisode.equalsIgnoreCase("0")) {
                            try {
                                currentEpisode = subObject2.getString("character_episode_nr");
                                storage.setEpi(currentEpisode);
                            }catch (Exception i){

                            }
                        }

                    }catch (Exception err){

                    }




                    try {
                        // by_character and all_tags entries were handled in the first pass and are
                        // not built into stories.
                        if (key1.equalsIgnoreCase("by_character")){
                            // DO Nothing

                        }else if (key1.equalsIgnoreCase("all_tags")){
                            // DO Nothing

                        }else {
                            Story temp = new Story();
                            if (subObject2.has("title")) {
                                String title = subObject2.getString("title");
                                temp.setCategory(title);
                            }
                            if (subObject2.has("child_id")) {
                                String child_id = subObject2.getString("child_id");
                                temp.setSummaryText(child_id);
                            }
                            // id becomes the slug, which the newStories check below parses as an
                            // integer.
                            String id = subObject2.getString("id");
                            temp.setSlug(id);

                            // Both paths read the episode through getInt and the season as text,
                            // so a failure here repeats in the catch. That failure then reaches
                            // the outer catch, which prints it and drops the story.
                            try {
                            String character_episode_nr = String.valueOf(subObject2.getInt("character_episode_nr"));
                            temp.setReaderName(character_episode_nr);
                            String character_season = subObject2.getString("character_season");
                            temp.setImage(character_season);
                            }catch (Exception lo){
                                String character_episode_nr = String.valueOf(subObject2.getInt("character_episode_nr"));
                                temp.setReaderName(character_episode_nr);
                                String character_season = subObject2.getString("character_season");
                                temp.setImage(character_season);
                            }
                            if(subObject2.has("api_is_trial")){
                                boolean isTrial = subObject2.getBoolean("api_is_trial");
                                temp.setHighlighted(isTrial);
                            }

                            if(subObject2.has("is_topmobile")){
                                boolean topmobile = subObject2.getBoolean("is_topmobile");
                            }

                            if(subObject2.has("has_text")){
                                boolean has_text = subObject2.getBoolean("has_text");
                                temp.setFree(has_text);
                            }


                            // The saga flag is stored as text taken from getInt, so a missing or
                            // non-numeric value drops the story.
                            String character_is_saga  = String.valueOf(subObject2.getInt("character_is_saga"));
                            temp.setDuration(character_is_saga);
                            String child_summary = subObject2.getString("child_summary");
                            temp.setLevel(child_summary);
                            String playlist_short = subObject2.getString("playlist_short");
                            temp.setCover(playlist_short);
                            String character_description = subObject2.getString("character_description");
                            temp.setTitle(character_description);
                            String playlist_long = subObject2.getString("playlist_long");
                            temp.setLink(playlist_long);
                            String character_transparent_avatar = subObject2.getString("character_transparent_avatar");
                            temp.setColor(character_transparent_avatar);
                            String character_color = subObject2.getString("character_color");
                            temp.setPrice(character_color);
                            String character_name = subObject2.getString("character_name");
                            temp.setSortKey(character_name);
                            String character_header_image = subObject2.getString("character_header_image");
                            temp.setPreviewUrl(character_header_image);
                            String character_mobile_image = subObject2.getString("character_mobile_image");
                            temp.setAudioUrl(character_mobile_image);
                            String is_new = subObject2.getString("is_new");
                            temp.setVideoUrl(is_new);
                            String character_id = subObject2.getString("character_id");
                            temp.setGenre(character_id);
                            String character_is_highlight = subObject2.getString("is_highlight");
                            temp.setPosterUrl(character_is_highlight);
                            String illustration = subObject2.getString("illustration");
                            temp.setTextUrl(illustration);

                            try {
                                String no_plays = subObject2.getString("no_plays");

                                temp.setShareUrl(no_plays);

                            }catch (Exception i){
                                temp.setShareUrl(String.valueOf(subObject2.getInt("no_plays")));
                            }
                            String age_group = subObject2.getString("age_group");

                            if(subObject2.has("tags")) {
                                try {
                                    JSONObject jsonObjectTags = subObject2.getJSONObject("tags");
                                    Iterator<String> keysItr2 = jsonObjectTags.keys();
                                    ArrayList<String> keys = new ArrayList<String>();
                                    ArrayList<String> values = new ArrayList<String>();
                                    while(keysItr2.hasNext()){
                                        String k = keysItr2.next();
                                        keys.add(k);
                                    }

                                    Iterator<String> keysItr1 = jsonObjectTags.keys();
                                    while(keysItr1.hasNext()){
                                        String k = keysItr1.next();
                                        values.add((String) jsonObjectTags.get(k));
                                    }

                                    temp.setRelated(values);
                                    temp.setTags(keys);
                                }catch (Exception e){

                                }

                            }
                            String age = age_group.split("-")[0];
                            temp.setDate(age);
                            // genre_date_ts becomes thumb, the integer key used by the list sorts
                            // below. An entry without it is dropped by the outer catch.
                            String added = subObject2.getString("genre_date_ts");
                            temp.setThumb(added);


                            // The first three branches exclude each other: top-mobile and not new
                            // goes to topMobileStories, otherwise trial goes to trialStories, otherwise
                            // non-saga goes to standaloneStories. The has_text, is_new and no_plays checks
                            // below are independent, so one story can land in several lists.
                            if (subObject2.has("is_topmobile") && subObject2.getBoolean("is_topmobile")
                                    && subObject2.has("is_new") && !subObject2.getBoolean("is_new")) {
                                topMobileStories.add(temp);
                                allStories.add(temp);

                            } else if (subObject2.has("api_is_trial") && subObject2.getBoolean("api_is_trial")) {
                                try {
                                    trialStories.add(temp);
                                    allStories.add(temp);

                                } catch (Exception a) {

                                }

                            } else if (subObject2.has("character_is_saga") && subObject2.getInt("character_is_saga") == 0 ) {
                                try {
                                    standaloneStories.add(temp);
                                    allStories.add(temp);

                                } catch (Exception b) {
                                    b.printStackTrace();
                                }
                                Boolean isExisting = false;
                                // Only this path checks for an existing numeric slug. The is_new
                                // path below adds to newStories without checking. A
                                // non-numeric slug throws, and the catch below drops the story.
                                for (int s = 0; s < newStories.size(); s++) {
                                    // Slugs compare as integers, so 012 and 12 match.
                                    if (Integer.parseInt(newStories.get(s).getSlug()) == Integer.parseInt(temp.getSlug())) {
                                        isExisting = true;
                                        break;
                                    }
                                }

                                if (!isExisting) {
                                    // The duplicate check covers only newStories. allStories has
                                    // already received the story from the standalone add above.
                                    newStories.add(temp);
                                    allStories.add(temp);
                                }

                            }
                            if (subObject2.has("has_text") && subObject2.getBoolean("has_text")) {
                                try {
                                    storiesToRead.add(temp);
                                    allStories.add(temp);
                                } catch (Exception e) {

                                }
                            }

                            if (subObject2.has("is_new") && subObject2.getBoolean("is_new")) {

                                newStories.add(temp);
                                allStories.add(temp);
                            }

                            // allStories gets the story here unconditionally, and also once for
                            // every list it joined above. It therefore holds duplicates, and
                            // parseTerms removes them by name before using its matches.
                            allStories.add(temp);

                            // Stories whose no_plays is present, non-empty and not 0 also go to
                            // storiesWithPlays. A value of 15 qualifies and 0 does not.
                            if (subObject2.has("no_plays") && subObject2.getString("no_plays") != null
                                    && !subObject2.getString("no_plays").equalsIgnoreCase("") && !subObject2.getString("no_plays").equalsIgnoreCase("0")) {
                                storiesWithPlays.add(temp);
                                allStories.add(temp);
                            }

                        }

                    }catch (Exception s){
                        s.printStackTrace();
                    }

                }
            }

            // Collect stories whose character matches a character entry
            for (int i = 0; i < sagaCharacters.size(); i++) {
                // A story matches when its character key equals the character's, ignoring case,
                // and its saga flag parses to 1. allStories can hold a story several times, so a
                // match adds it to seriesStories once per copy.
                for (int b = 0; b < allStories.size(); b++) {
                    if (allStories.get(b).getCharacterKey() != null && sagaCharacters.get(i).getCharacterKey() != null
                            && allStories.get(b).getCharacterKey().equalsIgnoreCase(sagaCharacters.get(i).getCharacterKey())
                            && !allStories.get(b).getSagaFlag().equalsIgnoreCase("")
                            && allStories.get(b).getSagaFlag() != null && sagaCharacters.get(i).getSagaFlag() != null
                            && (Integer.parseInt(allStories.get(b).getSagaFlag()) == 1
                            || allStories.get(b).getSagaFlag() == "1")) {
                        seriesStories.add(allStories.get(b));
                    }
                }
            }

            // This must run after both passes, because parseTerms reads randomThemePool, themes
            // and allStories as built above and appends to randomThemeStories, which was reset at
            // the start of this method.
            parseTerms(json);

            // seriesStories is sorted by thumb as an integer, largest first, so 1700000000 comes
            // before 1600000000. A non-numeric thumb, or one beyond the int range, throws
            // NumberFormatException, which the JSONException catch does not handle.
            Collections.sort(seriesStories, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Story p1 = (Story) o1;
                    Story p2 = (Story) o2;
                    Integer a = Integer.parseInt(p1.thumb);
                    Integer b = Integer.parseInt(p2.thumb);
                    return b.compareTo(a);
                }
            });

            // These three lists are filtered before sorting. seriesStories is sorted without
            // filtering.
            topMobileStories = filterList(topMobileStories);
            trialStories = filterList(trialStories);
            standaloneStories = filterList(standaloneStories);

            // This applies the same descending integer order by thumb to each of the three
            // filtered lists.
            Collections.sort(trialStories, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Story p1 = (Story) o1;
                    Story p2 = (Story) o2;
                    Integer a = Integer.parseInt(p1.thumb);
                    Integer b = Integer.parseInt(p2.thumb);
                    return b.compareTo(a);
                }
            });

            Collections.sort(topMobileStories, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Story p1 = (Story) o1;
                    Story p2 = (Story) o2;
                    Integer a = Integer.parseInt(p1.thumb);
                    Integer b = Integer.parseInt(p2.thumb);
                    return b.compareTo(a);
                }
            });

            Collections.sort(standaloneStories, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Story p1 = (Story) o1;
                    Story p2 = (Story) o2;
                    Integer a = Integer.parseInt(p1.thumb);
                    Integer b = Integer.parseInt(p2.thumb);
                    return b.compareTo(a);
                }
            });

            // Each part is sorted on its own, so the combined list is ordered trialStories, topMobileStories,
            // standaloneStories and is not sorted across parts.
            selectionStories.addAll(trialStories);
            selectionStories.addAll(topMobileStories);
            selectionStories.addAll(standaloneStories);

        }catch (JSONException e) {
            // Only JSONException is caught here. A failure of that kind leaves the lists partly
            // filled and skips every step after the point where it happened.
            e.printStackTrace();
        }

    }

    /**
     * Downloads a file from the content host.
     */
    public class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * This runs on the main thread before the download. It sets filesDir, which the file path
         * in doInBackground depends on, and raises the downloading flag.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            filesDir = mainInstance.getFilesDir();
            prefs.setDownloading(true);
            eventLogger.onMessage("downloading");
        }

        @Override
        public String doInBackground(String... fileNames) {
            String result = "";
            try{
                int count;
                // The URL is a fixed host plus the first argument, passed through
                // StoryApplication.rewrite before use. Only fileNames[0] is read.
                String fileUrl = "https://cdn.example/" + fileNames[0];
                URL url = new URL(StoryApplication.rewrite(fileUrl));

                // This connection supplies the content length. The bytes themselves are read
                // through openStream below rather than from this connection.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();
                // The content length is the divisor for progress, and it is -1 when the server
                // sends none.
                int lengthOfFile = connection.getContentLength();

                InputStream input = FirebasePerfUrlConnection.openStream( url);
                BufferedInputStream in = new BufferedInputStream(input);
                String name = "";
                String suffix = "";
                // Any mode other than day, ignoring case, gives the Night suffix.
                suffix = prefs.getDayNight();

                if (suffix.equalsIgnoreCase("day")) {
                    suffix = "Day";
                } else {
                    suffix = "Night";
                }
                // The file is named after the category of the story for the current group. When
                // there is no such story, the task returns without downloading, and onPostExecute
                // still advances the index.
                if (downloadedStories.size() > downloadGroup) {
                    name = downloadedStories.get(downloadGroup).category;
                } else {

                    return result;
                }

                // With category Forest, downloadIndex 2 and day mode, the path is
                // filesDir/Forest2Day.mp3. An existing file with that name is overwritten.
                String path = filesDir + "/"+name+downloadIndex+suffix+".mp3";
                OutputStream myOutput = new FileOutputStream(path);

                byte data[] = new byte[1024];

                long total = 0;

                // The copy runs in chunks of up to 1024 bytes, and progress is the percentage
                // done: 512 of 2048 bytes gives 25. A length of -1 makes the percentage negative,
                // and a length of 0 throws ArithmeticException into the catch below.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lengthOfFile));
                    myOutput.write(data, 0, count);
                }

                myOutput.flush();
                myOutput.close();
                in.close();
            }catch (Exception err){

            }
            // result stays empty whether the copy succeeded or failed. onPostExecute therefore
            // cannot tell the two apart and advances the chain either way.
            return result;
        }

        @Override
        public void onProgressUpdate(String... progress) {

        }

        @Override
        public void onPostExecute(String result) {
            // Each task starts the next one from here, so files download one at a time.
            // downloadIndex counts files within the current group, and downloadGroup counts
            // groups.
            downloadIndex++;

            if (downloadFileNames.size() > downloadGroup) {
                if (downloadFileNames.get(downloadGroup).length > downloadIndex) {
                    String url = downloadFileNames.get(downloadGroup)[downloadIndex];
                    DownloadTask c = new DownloadTask();
                    c.execute(url);
                } else {
                    // When the group is done, its story joins offlineStories unless an entry with
                    // the same toString, ignoring case, is already there.
                    if (offlineStories != null && offlineStories.size() > 0) {

                        Boolean isExisting = false;
                        for (int s = 0; s < offlineStories.size(); s++) {
                            if (offlineStories.get(s).toString().equalsIgnoreCase(downloadedStories.get(downloadGroup).toString())) {
                                isExisting = true;
                                // Setting s to the size ends the loop with isExisting still true.
                                s = offlineStories.size();
                            } else {
                                isExisting = false;
                            }
                        }

                        if (!isExisting) {
                            offlineStories.add(downloadedStories.get(downloadGroup));
                        }

                    } else {
                        // With no offline stories yet, the group's story is added without a check.
                        offlineStories.add(downloadedStories.get(downloadGroup));
                    }

                    Gson gson0 = new Gson();
                    // offlineStories is serialized before the saved list is read, so any JSON
                    // written below is the in-memory list.
                    String jsonDownload = gson0.toJson(offlineStories);
                    String savedJson = prefs.getDownload();
                    Type typejsonDownload = new TypeToken<ArrayList<Story>>() {
                    }.getType();
                    savedDownloads = new ArrayList<>();
                    // Gson returns null for a null or empty saved string. That sends control to
                    // the else branch, which writes the list.
                    savedDownloads = gson0.fromJson(savedJson, typejsonDownload);

                    // When saved downloads exist, the full offlineStories JSON is written if any
                    // offline slug differs from any saved slug. Offline [A, B] against saved [A]
                    // writes, and so does offline [A] against saved [A, B], while offline [A]
                    // against saved [A] writes nothing.
                    if (savedDownloads != null && savedDownloads.size() > 0) {
                        for (int c = 0; c < offlineStories.size(); c++) {
                            for (int i = 0; i < savedDownloads.size(); i++) {
                                if (!offlineStories.get(c).slug.equalsIgnoreCase(savedDownloads.get(i).slug)) {
                                    prefs.setDownload(jsonDownload);
                                }
                            }
                        }
                    } else {
                        prefs.setDownload(jsonDownload);
                    }
                    // Moves to the next group and starts its first file, if that group exists and
                    // is non-empty. The chain stops at an empty group or after the last group.
                    downloadIndex = 0;
                    downloadGroup++;
                    if (downloadGroup < downloadFileNames.size() && downloadFileNames.get(downloadGroup).length > downloadIndex) {
                        String url = downloadFileNames.get(downloadGroup)[downloadIndex];
                        DownloadTask c = new DownloadTask();
                        c.execute(url);
                    }
                    // execute runs the new task's onPreExecute synchronously, which raises the
                    // downloading flag, so this line clears that flag again while the next group
                    // downloads.
                    prefs.setDownloading(false);
                    eventLogger.onMessage("download");
                }
            } else {

                prefs.setDownloading(false);
                eventLogger.onMessage("download");
            }

            // downloadIndex is 0 here only right after a group finished, because every other path
            // has just incremented it, so downloadGroup - 1 is that group. While the finished flag
            // is unset, the day/night mode is flipped and the finished story's track is loaded:
            // its link when the mode was day, its cover when it was night.
            if (!prefs.prefs.getBoolean("is_downloading", false) && downloadIndex == 0 &&
                    !prefs.prefs.getBoolean("is_downloading_finish", false)) {
                trackUrls = new ArrayList<String[]>();
                String dayNight = prefs.getDayNight();

                if (dayNight.equalsIgnoreCase("day")) {

                    prefs.editor.putString("day_night", "night");
                    prefs.editor.commit();

                    MainActivity inst = new MainActivity();
                    inst.loadTrack(downloadedStories.get(downloadGroup - 1).link, downloadedStories.get(downloadGroup - 1));
                    prefs.setDownloadingFinished(true);
                } else {

                    prefs.editor.putString("day_night", "day");
                    prefs.editor.commit();

                    MainActivity inst = new MainActivity();
                    inst.loadTrack(downloadedStories.get(downloadGroup - 1).cover, downloadedStories.get(downloadGroup - 1));
                    prefs.setDownloadingFinished(true);
                }
            }else if(!prefs.prefs.getBoolean("is_downloading", false) && prefs.prefs.getBoolean("is_downloading_finish", false)){

                // Once the finished flag is set, a later completion with no download running only
                // flips the day/night mode, clears trackUrls and reports download.
                String dayNight = prefs.getDayNight();

                if (dayNight.equalsIgnoreCase("day")) {
                    prefs.editor.putString("day_night", "night");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("day_night", "day");
                    prefs.editor.commit();
                }

                trackUrls = new ArrayList<String[]>();
                eventLogger.onMessage("download");

            }
        }
    }

    /**
     * AsyncTask to re-parse the stored JSON data.
     */
    public class RefreshTask extends AsyncTask<String, Void, Boolean>
    {
        public final ContentRepository repository = ContentRepository.this;

        @Override
        public Boolean doInBackground(String... f_url) {
            // This re-parses the stored JSON on a background thread, and parseContent replaces the
            // shared lists while it runs.
            parseContent(storage.getKeyJsonData1());
            // The result is true whenever parseContent returns, because that method's own catch
            // swallows JSON errors.
            return true;
        }

        /**
         * After completing background task.
         */
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result){

                // Saving is posted only when parsing produced themes. runOnUiThread runs it at
                // once, because onPostExecute is already on the main thread.
                if(themes.size()>0){
                    ContentRepository.this.runOnUiThread( new PreferencesSaveTask(RefreshTask.this ) );
                }else {
                    // Otherwise the content saved before stays as it is.
                }
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * AsyncTask to save the current story with its count to the played list.
     */
    public static class PlayedSaveTask extends AsyncTask<Integer, String, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(Integer... seconds) {
            String data = "";
            // seconds[0] becomes the current story's count. currentStory is shared state and is
            // changed here on the background thread.
            currentStory.count = seconds[0];
            playedStories = new ArrayList<>();
            // This one-element list is serialized as the value saved when nothing is stored yet.
            playedStories.add(currentStory);


            Gson gson = new Gson();
            Boolean isExisting = false;
            String jsonCurrent = gson.toJson(playedStories);
            String playedJson = prefs.getAlreadyPlayed();
            Type typejsonPlayed = new TypeToken<ArrayList<Story>>() {
            }.getType();
            savedPlayedStories = new ArrayList<>();
            // The saved list is null when nothing was stored, which takes the else branch.
            savedPlayedStories = gson.fromJson(playedJson, typejsonPlayed);

            if (savedPlayedStories != null && savedPlayedStories.size() > 0) {
                for (int s = 0; s < playedStories.size(); s++) {

                    for (int p = 0; p < savedPlayedStories.size(); p++) {
                        // Slugs compare as integers, so a saved entry with slug 40 is replaced by
                        // a current story with slug 40, and the list is written each time a match
                        // is found. A non-numeric slug throws NumberFormatException, which nothing
                        // here catches.
                        if (Integer.parseInt(playedStories.get(s).slug) == Integer.parseInt(savedPlayedStories.get(p).slug)) {
                            isExisting = true;
                            savedPlayedStories.set(p, currentStory);
                            String jsonPlayed = gson.toJson(savedPlayedStories);
                            prefs.setAlreadyPlayed(jsonPlayed);
                        }
                    }
                }
                // Without a match the story is appended, so saved [12, 40] with current 7 gives
                // [12, 40, 7].
                if (!isExisting) {
                    savedPlayedStories.add(currentStory);
                    String jsonPlayed = gson.toJson(savedPlayedStories);
                    prefs.setAlreadyPlayed(jsonPlayed);
                }

            } else {
                prefs.setAlreadyPlayed(jsonCurrent);

            }

            return data;
        }

        @Override
        public void onProgressUpdate(String... progress) {

        }

        @Override
        public void onPostExecute(String result) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // billingClient and currentPlayer are each checked for null, so destroy skips either step
        // when its object is absent.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        // The player stops after the billing connection ends.
        if (currentPlayer != null) {
            currentPlayer.pause();
            currentPlayer.stop();
        }
    }
}
