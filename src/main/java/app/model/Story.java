/*
 * Story is the Parcelable record behind the app's story lists: text and media links, catalogue
 * strings, tag and related lists, flags and a count. Equality and hashing use slug, which lets
 * HashSet remove duplicates in getSortedSeries, and sortKey orders series there. StartupActivity
 * fills lists of it from JSON with Gson, and the Parcel constructor mirrors writeToParcel field
 * for field.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Story implements Parcelable {

    public String shareUrl;
    public String textUrl;
    public String videoUrl;
    public String posterUrl;
    public String price;
    public String previewUrl;

    public String thumb;
    public String color;

    /**
     * getSortedSeries compares this as a plain string, so 10 sorts before 9; a null value here
     * throws during that sort.
     */
    public String sortKey;

    public String summaryText;

    public String genre;

    public String level;
    public String readerName;

    public String audioUrl;

    public String title;
    public String subtitle;
    public String author;
    public String category;
    public String series;
    public String slug;
    public String cover;
    public String duration;
    public String link;

    /**
     * These defaults survive Gson input that lacks the keys, because Gson runs the no-argument
     * constructor.
     */
    public boolean highlighted = false;
    public boolean free = false;
    public ArrayList<String> tags;
    public ArrayList<String> related;

    public String date;
    public String image;

    /**
     * The only numeric field; it defaults to 0 and crosses a Parcel as an int.
     */
    public int count;

    public Story() {
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTextUrl(String textUrl) {
        this.textUrl = textUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setRelated(ArrayList<String> related) {
        this.related = related;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getReaderName() {
        return readerName;
    }

    /** The character id (character_id), matched against the by_character keys. */
    public String getCharacterKey() {
        return genre;
    }

    /** character_is_saga: "1" for a series episode. */
    public String getSagaFlag() {
        return duration;
    }

    public String getGenre() {
        return genre;
    }

    public String getSlug() {
        return slug;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof Story))
            return false;

        // Identity is slug alone, so two stories with different titles but the same slug are
        // equal; the argument's slug must be non-null.
        Story story = (Story) obj;
        return story.slug.equals(this.slug);
    }

    @Override
    public int hashCode() {
        // All-digit slugs hash to their number, so 42 gives 42; others, such as my-tale, use
        // String.hashCode. An all-digit slug beyond int range, like 99999999999, throws
        // NumberFormatException, and a null slug throws NullPointerException.
        if (!slug.matches("\\d+")) return slug.hashCode();
        return Integer.parseInt(slug);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Thirty values are written in this order: strings, two string lists, an int and two flag
     * bytes. The Parcel constructor must read them in the same order with matching methods, or
     * every later field misaligns.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(author);
        dest.writeString(category);
        dest.writeString(series);
        dest.writeString(slug);
        dest.writeString(duration);
        dest.writeString(level);
        // A null list is written as a marker, and createStringArrayList restores it as null, so
        // null tags and related lists survive the trip.
        dest.writeStringList(tags);
        dest.writeStringList(related);
        dest.writeString(date);
        dest.writeString(image);
        dest.writeString(color);
        dest.writeString(sortKey);
        dest.writeString(genre);
        dest.writeString(previewUrl);
        dest.writeString(audioUrl);
        dest.writeString(textUrl);
        dest.writeString(shareUrl);
        dest.writeString(videoUrl);
        dest.writeString(posterUrl);
        dest.writeString(readerName);
        dest.writeString(price);
        dest.writeInt(count);
        // Each boolean goes out as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeString(summaryText);
        dest.writeString(thumb);
        dest.writeString(cover);
        dest.writeString(link);
        dest.writeByte((byte) (highlighted ? 1 : 0));
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns a real Story[],
     * so typed array casts succeed.
     */
    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Story(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Story[size];
        }
    };

    /**
     * This mirrors writeToParcel: a field added there must be read here at the same position.
     */
    public Story(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.author = in.readString();
        this.category = in.readString();
        this.series = in.readString();
        this.slug = in.readString();
        this.duration = in.readString();
        this.level = in.readString();
        this.tags = in.createStringArrayList();
        this.related = in.createStringArrayList();
        this.date = in.readString();
        this.image = in.readString();
        this.color = in.readString();
        this.sortKey = in.readString();
        this.genre = in.readString();
        this.previewUrl = in.readString();
        this.audioUrl = in.readString();
        this.textUrl = in.readString();
        this.shareUrl = in.readString();
        this.videoUrl = in.readString();
        this.posterUrl = in.readString();
        this.readerName = in.readString();
        this.price = in.readString();
        this.count = in.readInt();
        this.free = in.readByte() != 0;
        this.summaryText = in.readString();
        this.thumb = in.readString();
        this.cover = in.readString();
        this.link = in.readString();
        this.highlighted = in.readByte() != 0;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFree(boolean isFree) {
        this.free = isFree;
    }
}
