package unnamed;

/**
 * Receives the command id picked in the menu or mapped to a key.
 */
public interface KeyMapListener {
    /**
     * The id is a string table index, as in the lists of CommandMenu.
     */
    void dispatch(int commandId);
}
