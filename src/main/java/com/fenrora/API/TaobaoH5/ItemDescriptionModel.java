/*
 * Wraps an item description in the shared result envelope; the data holds page fragments and image
 * strings, and getPageHtml joins the fragments in list order with no separator, giving "" for
 * none.
 */
package com.fenrora.API.TaobaoH5;

import java.util.ArrayList;

public class ItemDescriptionModel extends TaobaoH5BasicResultModel<ItemDescriptionModel.ItemDescription> {

    public class ItemDescription {
        public ArrayList<String> pages = new ArrayList<String>();
        public ArrayList<String> images = new ArrayList<String>();

        public String getPageHtml() {
            StringBuilder html = new StringBuilder();
            for (String page : pages) {
                html.append(page);
            }
            return html.toString();
        }
    }
}
