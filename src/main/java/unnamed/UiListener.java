package unnamed;

/**
 * Stand-in for the UI service, registered as "UiIntf.class.getName()". The screens are not part
 * of this source, so it does nothing.
 */
public final class UiListener {
    /**
     * The owner is not kept.
     */
    public UiListener(Object owner) {
    }
}
