package unnamed;

/**
 * The device's audio and video content types.
 */
public final class MediaInfo {
    /**
     * Either field stays null when the device lists no type of that kind.
     */
    public String audioCodec;
    public String videoCodec;
}
