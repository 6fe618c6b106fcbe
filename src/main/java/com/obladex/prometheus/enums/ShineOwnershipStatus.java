/*
 * Integer codes for who a device is or was linked to: values 0 to 4 describe linkage, while -2
 * marks a deactivated device and -1 an unknown status.
 */
package com.obladex.prometheus.enums;

public class ShineOwnershipStatus {
    public final static int SHINE_STATUS_ALREADY_LINKED_TO_ANOTHER_ACCOUNT = 0;
    public final static int SHINE_STATUS_NEVER_LINK_TO_ANY_ACCOUNT = 1;
    public final static int SHINE_STATUS_USED_TO_LINKED_TO_CURRENT_ACCOUNT = 2;
    public final static int SHINE_STATUS_USED_TO_LINKED_TO_ANOTHER_ACCOUNT = 3;
    public final static int SHINE_STATUS_ALREADY_LINKED_TO_CURRENT_ACCOUNT = 4;
    public final static int SHINE_STATUS_DEACTIVATED = -2;
    public final static int SHINE_STATUS_UNKNOWN = -1;

	// private ShineOwnershipStatus impossible create instance of this
	private ShineOwnershipStatus() {}
}
