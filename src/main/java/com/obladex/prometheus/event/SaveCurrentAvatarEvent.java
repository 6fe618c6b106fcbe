/*
 * Holds the save location of an avatar image and whether that image was cropped. The location is
 * null and the flag is false until they are set.
 */
package com.obladex.prometheus.event;

public class SaveCurrentAvatarEvent {

    private String saveLacation;

    private boolean isCroppedAvatar;

    public String getSaveLacation() {
        return saveLacation;
    }

    public boolean isCroppedAvatar() {
        return isCroppedAvatar;
    }

    public void setCroppedAvatar(boolean isCroppedAvatar) {
        this.isCroppedAvatar = isCroppedAvatar;
    }

    public void setSaveLacation(String saveLacation) {
        this.saveLacation = saveLacation;
    }

}
