package com.samsungapps.plasma;

/**
 * Stand-in for the Samsung Apps Plasma SDK's record of an item on sale. It appears only in a
 * PlasmaListener callback that the app leaves empty, so it carries nothing.
 */
public class ItemInformation {
}
