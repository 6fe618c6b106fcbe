/*
 * Event carrying the uid of a friend to add; the no-argument constructor leaves it null until
 * setAddFriendUid runs.
 */
package com.obladex.prometheus.story.event;

public class SendFriendEvent {

    private String addFriendUid;

    public SendFriendEvent(){}

    public SendFriendEvent(String uid){
        addFriendUid = uid;
    }

    public String getAddFriendUid() {
        return addFriendUid;
    }

    public void setAddFriendUid(String addFriendUid) {
        this.addFriendUid = addFriendUid;
    }
}
