/*
 * Each method joins serverUrl, a page path with the id, " #", the title, " - " and urlSuffix:
 * postUrl(42, "Hi") gives serverUrl + "OtakuGroup/viewPost/42 #Hi - " + urlSuffix.
 */
package com.fenrora.b;

/*
 * Builds share texts from a page URL, a title and a suffix.
 */

public class ShareUrls {
    public static String postUrl(int postId, String title) {
        return com.fenrora.BasicApplication.serverUrl + "OtakuGroup/viewPost/" + postId + " #" +
                title + " - " + urlSuffix;
    }

    public static String replyUrl(int replyId, String title) {
        return com.fenrora.BasicApplication.serverUrl + "Item/toReply?id=" + replyId + " #" + title + " - " + urlSuffix;
    }

    public static String itemUrl(int itemId, String title) {
        return com.fenrora.BasicApplication.serverUrl + "Item/view/" + itemId + " #" + title + " - " + urlSuffix;
    }

    public static String gameUrl(int gameId, String title) {
        return com.fenrora.BasicApplication.serverUrl + "Game/" + gameId + " #" + title + " - " + urlSuffix;
    }

    /**
     * Must be assigned before use; while it is null, the texts end in the word null.
     */
    public static String urlSuffix;
}
