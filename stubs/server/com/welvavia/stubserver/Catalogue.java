// Stand-in for the app's backend, for tests and the start example: reads stubs/server/catalogue.json
// and renders the content (with its inline playlists), splash, story text, image and audio replies of StoryServer from it.
package com.welvavia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Catalogue {
    final JsonObject data;

    Catalogue(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    JsonObject find(String key, String id) {
        for (JsonObject o : list(key)) if (str(o, "id").equals(id)) return o;
        return null;
    }

    /** The content JSON read by ContentRepository.parseContent/parseTerms: one section per age group. */
    JsonObject genres(String base) {
        JsonObject root = new JsonObject();
        for (JsonElement age : data.getAsJsonArray("age_groups")) {
            List<JsonObject> stories = new ArrayList<>();
            for (JsonObject s : list("stories")) if (str(s, "age_group").equals(age.getAsString())) stories.add(s);
            JsonObject section = new JsonObject();
            section.add("by_character", byCharacter(stories));
            section.add("all_tags", allTags(stories, base));
            for (JsonObject s : stories) section.add(str(s, "id"), story(s, base));
            root.add(age.getAsString(), section);
        }
        return root;
    }

    // Keyed by character_id; "genres" lists the character's story ids in this section.
    private JsonObject byCharacter(List<JsonObject> stories) {
        JsonObject out = new JsonObject();
        for (JsonObject s : stories) {
            JsonObject c = find("characters", str(s, "character"));
            String key = str(c, "id");
            if (!out.has(key)) {
                JsonObject o = new JsonObject();
                o.addProperty("character_is_saga", flag(c, "saga") ? "1" : "0");
                o.addProperty("name", str(c, "name"));
                o.add("genres", new JsonArray());
                out.add(key, o);
            }
            out.getAsJsonObject(key).getAsJsonArray("genres").add(str(s, "id"));
        }
        return out;
    }

    private JsonObject allTags(List<JsonObject> stories, String base) {
        JsonObject out = new JsonObject();
        for (JsonObject g : list("tag_groups")) {
            List<JsonObject> terms = new ArrayList<>();
            for (JsonElement t : g.getAsJsonArray("terms")) terms.add(t.getAsJsonObject());
            // Root terms last: the app keeps the values of the last term of a highlighted group.
            terms.sort(Comparator.comparing((JsonObject t) -> str(t, "parent").equals("0")));
            int tagged = 0;
            for (JsonObject s : stories) {
                boolean any = false;
                for (JsonObject t : terms) any |= hasTag(s, str(t, "id"));
                if (any) tagged++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("is_highlight", flag(g, "highlight") ? "1" : "0");
            o.addProperty("image", base + "/images/theme-" + str(g, "key") + ".png");
            o.addProperty("counter", String.valueOf(tagged));
            for (JsonObject t : terms) {
                String id = str(t, "id");
                int count = 0;
                for (JsonObject s : stories) if (hasTag(s, id)) count++;
                JsonObject term = new JsonObject();
                // WordPress term objects hold term_id, term_taxonomy_id, parent, count and
                // term_group as integers, and term_taxonomy_id is an id of its own; here every
                // field is a string and term_taxonomy_id repeats term_id.
                term.addProperty("term_id", id);
                term.addProperty("name", str(t, "name"));
                term.addProperty("slug", str(t, "slug"));
                term.addProperty("term_group", "0");
                term.addProperty("term_taxonomy_id", id);
                term.addProperty("taxonomy", "genre_tag");
                term.addProperty("description", "");
                term.addProperty("parent", str(t, "parent"));
                term.addProperty("count", String.valueOf(count));
                term.addProperty("filter", "raw");
                o.add(id, term);
            }
            out.add(str(g, "key"), o);
        }
        return out;
    }

    // Every value is a string, as WordPress meta values are; the app reads them with getString/getInt/getBoolean.
    private JsonObject story(JsonObject s, String base) {
        String id = str(s, "id");
        JsonObject c = find("characters", str(s, "character"));
        String cid = str(c, "id");
        String img = base + "/images/";
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", str(s, "title"));
        o.addProperty("child_summary", str(s, "summary"));
        o.addProperty("playlist_short", playlist(s, false).toString());
        o.addProperty("playlist_long", playlist(s, true).toString());
        o.addProperty("character_id", cid);
        o.addProperty("character_is_saga", flag(c, "saga") ? "1" : "0");
        o.addProperty("character_name", str(c, "name"));
        o.addProperty("character_description", str(c, "description"));
        o.addProperty("character_color", str(c, "color"));
        o.addProperty("character_transparent_avatar", img + "perso-" + cid + "-avatar.png");
        o.addProperty("character_header_image", img + "perso-" + cid + "-entete.png");
        o.addProperty("character_mobile_image", img + "perso-" + cid + "-mobile.png");
        o.addProperty("character_episode_nr", str(s, "episode"));
        o.addProperty("character_season", str(s, "season"));
        o.addProperty("illustration", img + "conte-" + id + ".png");
        o.addProperty("age_group", str(s, "age_group"));
        o.addProperty("is_new", str(s, "new"));
        o.addProperty("is_highlight", str(s, "highlight"));
        o.addProperty("api_is_trial", str(s, "trial"));
        o.addProperty("is_topmobile", str(s, "topmobile"));
        o.addProperty("has_text", String.valueOf(s.has("text")));
        o.addProperty("no_plays", str(s, "plays"));
        o.addProperty("genre_date_ts", str(s, "date"));
        JsonObject tags = new JsonObject();
        for (JsonElement t : s.getAsJsonArray("tags")) tags.addProperty(t.getAsString(), termName(t.getAsString()));
        o.add("tags", tags);
        return o;
    }

    /** Track names are paths the app appends to its media host, e.g. "audio/101/jour-0.mp3". */
    private JsonObject playlist(JsonObject s, boolean night) {
        String part = night ? "nuit" : "jour";
        JsonArray tracks = new JsonArray();
        JsonArray durations = new JsonArray();
        JsonArray list = s.getAsJsonArray(night ? "night" : "day");
        for (int i = 0; i < list.size(); i++) {
            tracks.add("audio/" + str(s, "id") + "/" + part + "-" + i + ".mp3");
            durations.add(list.get(i).getAsInt());
        }
        JsonObject o = new JsonObject();
        o.add("tracks", tracks);
        o.add("durations", durations);
        return o;
    }

    /** The highlighted story (else the first one) with counts over the catalogue. */
    JsonObject splash(String base) {
        List<JsonObject> stories = list("stories");
        JsonObject top = stories.get(0);
        int readable = 0;
        for (JsonObject s : stories) {
            if (flag(s, "highlight") && !flag(top, "highlight")) top = s;
            if (s.has("text")) readable++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(top, "id"));
        o.addProperty("category", str(data, "splash_category"));
        o.addProperty("title", str(top, "title"));
        o.addProperty("description", str(top, "summary"));
        o.addProperty("total-contes", String.valueOf(stories.size()));
        o.addProperty("total-lecture", String.valueOf(readable));
        o.addProperty("image", base + "/images/conte-" + str(top, "id") + ".png");
        return o;
    }

    String termName(String id) {
        for (JsonObject g : list("tag_groups"))
            for (JsonElement t : g.getAsJsonArray("terms"))
                if (str(t.getAsJsonObject(), "id").equals(id)) return str(t.getAsJsonObject(), "name");
        return "";
    }

    static boolean hasTag(JsonObject story, String termId) {
        for (JsonElement t : story.getAsJsonArray("tags")) if (t.getAsString().equals(termId)) return true;
        return false;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** A 64x64 PNG of one colour, picked from the image name. */
    static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** About half a second of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
    static byte[] mp3() {
        byte[] out = new byte[417 * 20];
        for (int f = 0; f < 20; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0xC4;
        }
        return out;
    }
}
