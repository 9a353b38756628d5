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

    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    public void setName(String name) {
        this.name = name;
    }
}
