package component;

/**
 * A key or a command on its way through Screen.events. Types: 1 release, 2 press, 4 soft key,
 * 5 command.
 */
public final class KeyEvent {

    public int type;
    public int code;
    /**
     * Null unless the event came through postEventWithData.
     */
    public Object data;

    public KeyEvent(int type, int code) {
        this.type = type;
        this.code = code;
    }
}
