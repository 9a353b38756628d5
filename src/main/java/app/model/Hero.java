/*
 * Hero is a Parcelable record of a character's strings plus a featured flag; it is matched by
 * trimmed slug and hashed by heroId. StartupActivity rebuilds the heroes list from JSON with Gson.
 * writeToParcel and the Parcel constructor must stay in step.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Hero implements Parcelable {

    public String heroName;
    public String heroImage;
    public String bio;
    public String role;
    public String slug;
    public String heroId;
    public String color;
    public String origin;
    public String trailer;
    public String intro;
    public String quote;
    public String motto;
    public String era;
    public String realName;
    public boolean featured;

    public Hero() {
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setHeroImage(String heroImage) {
        this.heroImage = heroImage;
    }

    public void setHeroName(String heroName) {
        this.heroName = heroName;
    }

    public void setHeroId(String heroId) {
        this.heroId = heroId;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof Hero))
            return false;

        Hero hero = (Hero) obj;
        // Surrounding whitespace is ignored, so slugs " iron " and "iron" match; both slugs must
        // be non-null.
        return hero.slug.trim().equals(this.slug.trim());
    }

    @Override
    public int hashCode() {
        // heroId must parse as an int: "7" hashes to 7, while a blank, non-numeric or null id
        // throws NumberFormatException.
        return Integer.parseInt(heroId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fourteen strings go out in this order, then featured as one byte; the Parcel constructor
     * reads the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heroName);
        dest.writeString(heroImage);
        dest.writeString(bio);
        dest.writeString(role);
        dest.writeString(slug);
        dest.writeString(heroId);
        dest.writeString(color);
        dest.writeString(origin);
        dest.writeString(trailer);
        dest.writeString(intro);
        dest.writeString(quote);
        dest.writeString(motto);
        dest.writeString(era);
        dest.writeString(realName);
        // featured is stored as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (featured ? 1 : 0));
    }

    public static final Parcelable.Creator<Hero> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Hero(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Hero[size];
        }
    };

    /**
     * Reads the fields in write order; one missing or extra read would misalign every later field
     * and the final byte.
     */
    public Hero(Parcel in) {
        this.heroName = in.readString();
        this.heroImage = in.readString();
        this.bio = in.readString();
        this.role = in.readString();
        this.slug = in.readString();
        this.heroId = in.readString();
        this.color = in.readString();
        this.origin = in.readString();
        this.trailer = in.readString();
        this.intro = in.readString();
        this.quote = in.readString();
        this.motto = in.readString();
        this.era = in.readString();
        this.realName = in.readString();
        this.featured = in.readByte() != 0;
    }
}
