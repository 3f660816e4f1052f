/*
 * Holds the title, message and two button labels for a confirm dialog; all but message have a
 * default.
 */
package com.fenrora.DataModel;

public class JSConfirmDialogModel {
    public String title = "请确认",
            message = "",
            cancelButton = "取消",
            okButton = "确认";
}
