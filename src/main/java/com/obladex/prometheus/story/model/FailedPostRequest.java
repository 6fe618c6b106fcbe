/*
 * Records a failed post as a row of the failed_post_request table: an identifier, the body as
 * text, and an int kind.
 */
package com.obladex.prometheus.story.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "failed_post_request")
public class FailedPostRequest extends Requestable {
    @DatabaseField
    private String callId;
    @DatabaseField
    private String postContent;
    /**
     * None of these fields carry Gson annotations, so the class describes only the stored row.
     */
    @DatabaseField
    private int type;

    public String getCallId() {
        return callId;
    }

    public String getPostContent() {
        return postContent;
    }

    public int getType() {
        return type;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setPostContent(String postContent) {
        this.postContent = postContent;
    }

    public void setType(int type) {
        this.type = type;
    }
}
