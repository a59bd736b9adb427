/*
 * Immutable snapshot of an existing entry's id, content, identity, display and name, all fixed at
 * construction, with none of the mutable flags NewEntry carries.
 */
package io.nekohasekai.sagernet.group;

public final class OldEntry {
    public final long id;
    public final String content;
    public final String identity;
    public final String display;
    public final String name;
    public OldEntry(long id, String content, String identity, String display, String name) {
        this.id = id;
        this.content = content;
        this.identity = identity;
        this.display = display;
        this.name = name;
    }
}
