package obbemex.lansarix.bluetooth.mykadreader;

public class activate {
    // true shows fixed sample text on activityInformation instead of reading a card
    public static final boolean IS_DEV = false;
}
