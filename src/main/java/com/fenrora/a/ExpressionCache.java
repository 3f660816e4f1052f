/*
 * Keeps one static, process-wide list of expression groups, empty until some caller fills it.
 */
package com.fenrora.a;

import com.fenrora.DataModel.ExpressionGroupModel;

import java.util.ArrayList;

public class ExpressionCache {
    public static ArrayList<ExpressionGroupModel> expressionGroups = new ArrayList<ExpressionGroupModel>();
}
