package io.nekohasekai.sagernet.outbound.config;

/**
 * Looks up selector groups by id.
 */
public interface SelectorStore {

    /** Store that has no groups. */
    SelectorStore NONE = (long id) -> { return noneGroup(id); };

    SelectorGroup group(long groupId);

    /**
     * Backs NONE, which returns null for every group id.
     */
    private static SelectorGroup noneGroup(long id) {
        return null;
    }

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
