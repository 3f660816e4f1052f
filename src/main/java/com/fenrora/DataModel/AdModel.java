/*
 * Plain public-field record with no methods: int ids, counters and rank, plus name and url.
 */
package com.fenrora.DataModel;

public class AdModel {
    public int id, gid, image, click, rank;
    public String name, url;
}
