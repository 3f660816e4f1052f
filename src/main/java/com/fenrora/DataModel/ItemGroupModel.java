/*
 * Plain record with no methods: id, image, count, rank, status and title.
 */
package com.fenrora.DataModel;

public class ItemGroupModel {
    public int id, image, num, rank, status;
    public String title;
}
