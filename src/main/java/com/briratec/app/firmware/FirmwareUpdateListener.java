package com.briratec.app.firmware;

/**
 * Told by FirmwareUpdateUtil how the search for and download of a firmware update went.
 */
public interface FirmwareUpdateListener {

    /**
     * @param hasUpdate whether a newer firmware file was found (false also on errors)
     * @param nameId    the string id naming the device kind the update is for
     */
    void onFirmwareSearchComplete(boolean hasUpdate, int nameId);

    /**
     * The update file has been saved and can be installed.
     *
     * @param filename the name the file was saved under
     * @param nameId   the string id naming the device kind the update is for
     */
    void onFirmwareUpdateReady(String filename, int nameId);
}
