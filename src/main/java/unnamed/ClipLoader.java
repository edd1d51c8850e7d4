package unnamed;

/**
 * Stand-in for a background loader that DeviceProperties starts. Its work is not in this source
 * and nothing reads it, so the thread ends at once.
 */
final class ClipLoader extends Thread {
}
