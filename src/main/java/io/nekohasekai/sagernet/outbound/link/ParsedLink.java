package io.nekohasekai.sagernet.outbound.link;

/**
 * The parts of a URL-shaped share link, decoded: scheme (lowercase), user name and password,
 * host (lowercase, IPv6 without brackets), port (-1 when absent), path, query and fragment.
 * {@link #isValid()} is false when the text has no scheme or a bad authority.
 */
public final class ParsedLink {
    String scheme = "";
    String userName = "";
    String password = "";
    String host = "";
    int port = -1;
    String path = "";
    String fragment = "";
    LinkQuery query = new LinkQuery("");
    boolean valid;

    public boolean isValid() {
        return valid;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getFragment() {
        return fragment;
    }

    public LinkQuery getQuery() {
        return query;
    }
}
