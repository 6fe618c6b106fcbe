package com.obladex.prometheus.event;

/**
 * Carries the uri of the newly cropped avatar, which may be null.
 */
public class ProfileAvatarCropChangeEvent {

    private String newAvatarUrl;

    public ProfileAvatarCropChangeEvent(String newAvatarUrl) {
        this.newAvatarUrl = newAvatarUrl;
    }

    public String getNewAvatarUrl() {
        return newAvatarUrl;
    }
}
