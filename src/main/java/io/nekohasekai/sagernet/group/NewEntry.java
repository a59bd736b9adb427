/*
 * Mutable holder for an incoming entry. The constructor sets only display; id starts at -1, and
 * content, identity and name start empty until filled in.
 */
package io.nekohasekai.sagernet.group;

public final class NewEntry {
    public long id;
    public boolean reused;
    public final String display;
    public String content;
    public boolean contentKnown;
    public String identity;
    public String name;
    public boolean byName;
    // Id of a deleted entry this entry supersedes.
    public long supersedes;

    public NewEntry(String display) {
        this.id = -1;
        this.content = "";
        this.identity = "";
        this.name = "";
        this.display = display;
    }
}
