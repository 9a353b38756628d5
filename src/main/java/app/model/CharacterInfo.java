/*
 * Holds a character name and its aliases. getCharacterKey returns name, and getSagaFlag always
 * returns "1" whatever the fields hold.
 */
package app.model;

public class CharacterInfo {

    public String name;
    public String[] aliases;

    public String[] getAliases() {
        return aliases;
    }

    public String getName() {
        return name;
    }

    /** The by_character key: the character id. */
    public String getCharacterKey() {
        return name;
    }

    /** Only series characters (character_is_saga other than 0) become entries. */
    public String getSagaFlag() {
        return "1";
    }

    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    public void setName(String name) {
        this.name = name;
    }
}
