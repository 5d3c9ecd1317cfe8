package oe;

/**
 * A screen that listens to the text-version download: the archive, the progress and the state
 * broadcasts.
 */
public interface ReceiverRegistrar {
    void registerZipReceiver();

    void registerProgressReceiver();

    void registerStateReceiver();
}
