package com.briratec.sdk;

/**
 * A raw file offloaded from the device (for example a log), with the checksum it arrived with,
 * the checksum the device announced and the download attempt it came from.
 */
public class BriratecFile {

    private final String filename;
    private final byte[] data;
    /**
     * The data came through intact when crc equals expectedCrc.
     */
    private final int crc;
    private final int expectedCrc;
    private final int attempt;
    private final BriratecDateTime timestamp;
    private final int timezone;

    /**
     * @param timezone the device's offset from UTC in minutes when the file was written
     */
    public BriratecFile(String filename, byte[] data, int crc, int expectedCrc, int attempt,
                        BriratecDateTime timestamp, int timezone) {
        this.filename = filename;
        // The array is neither copied here nor in getData, so a change made through one reference
        // shows in the file.
        this.data = data;
        this.crc = crc;
        this.expectedCrc = expectedCrc;
        this.attempt = attempt;
        this.timestamp = timestamp;
        this.timezone = timezone;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public int getCrc() {
        return crc;
    }

    public int getExpectedCrc() {
        return expectedCrc;
    }

    public int getAttempt() {
        return attempt;
    }

    public BriratecDateTime getTimestamp() {
        return timestamp;
    }

    public int getTimezone() {
        return timezone;
    }
}
