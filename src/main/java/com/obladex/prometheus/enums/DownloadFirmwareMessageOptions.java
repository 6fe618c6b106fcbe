package com.obladex.prometheus.enums;

/**
 * Integer codes 0 to 3 for firmware download outcomes: already checked, network error, failed
 * download and successful download.
 */
public class DownloadFirmwareMessageOptions {
    public final static int FIRMWARE_WAS_CHECKED = 0;
    public final static int NETWORK_ERROR = 1;
    public final static int DOWNLOAD_FAILED = 2;
    public final static int DOWNLOAD_SUCCESS = 3;
	// private DownloadFirmwareMessageOptions impossible create instance of this
	private DownloadFirmwareMessageOptions() {}
}
