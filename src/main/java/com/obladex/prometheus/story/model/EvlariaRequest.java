/*
 * Maps a Requestable with no added fields of its own to the evlaria_request table.
 */
package com.obladex.prometheus.story.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evlaria_request")
public class EvlariaRequest extends Requestable {
}
