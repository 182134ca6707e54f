package app.game;

/**
 * The game's analytics events; the game sends each as its index.
 */
public enum EventId {
    /**
     * Each constant's position is its index. Inserting or reordering changes what the game's
     * numbers mean.
     */
    GAME_STARTED,
    GAME_HINT_REQUEST,
    GAME_COMPLETED;

    /** The event with this index, or null for an unknown one. */
    public static EventId fromId(int id) {
        EventId[] all = values();
        return id >= 0 && id < all.length ? all[id] : null;
    }
}
