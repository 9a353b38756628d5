/*
 * Book is a Parcelable value that holds a book's details as strings and uses bookId for equality
 * and hashing. StartupActivity rebuilds lists of it from JSON with Gson. The Parcel constructor
 * reverses writeToParcel, so instances can travel between Android components.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.tree.CompositeNode;

public class Book extends CompositeNode implements Parcelable {

    public String name;
    public String genre;
    public String bookId;
    public String cover;
    public String summary;
    public String description;
    public String publisher;
    public String language;
    public String imageUrl;
    public String rating;
    public String pages;
    public String year;
    public String author;
    /**
     * Defaults to an empty string, so getTitle is non-null for new Book() and for Gson input
     * without a title, because Gson runs the no-argument constructor. A Parcel can still restore
     * null.
     */
    public String title="";

    public Book() {
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof Book))
            return false;

        Book book = (Book) obj;
        // Equality rests on bookId alone and is case-sensitive; the argument's bookId must be
        // non-null, or this throws NullPointerException.
        return book.bookId.equals(this.bookId);
    }

    @Override
    public int hashCode() {
        // bookId must be a decimal int string: 42 hashes to 42, while abc, null or an id beyond
        // int range throws NumberFormatException, which fails any HashSet or HashMap insertion.
        return Integer.parseInt(bookId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fourteen strings are written in this exact order, and the Parcel constructor reads them
     * back one for one; reordering either side shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(genre);
        dest.writeString(bookId);
        dest.writeString(cover);
        dest.writeString(summary);
        dest.writeString(publisher);
        dest.writeString(language);
        dest.writeString(imageUrl);
        dest.writeString(rating);
        dest.writeString(pages);
        dest.writeString(year);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns a real Book[], so
     * typed array casts succeed.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Book[size];
        }
    };

    public Book(Parcel in) {
        this.name = in.readString();
        this.genre = in.readString();
        this.bookId = in.readString();
        this.cover = in.readString();
        this.summary = in.readString();
        this.publisher = in.readString();
        this.language = in.readString();
        this.imageUrl = in.readString();
        this.rating = in.readString();
        this.pages = in.readString();
        this.year = in.readString();
        this.title = in.readString();
        this.author = in.readString();
        this.description = in.readString();
    }
}
