package com.fenrora.DataModel;

import java.util.ArrayList;

/**
 * Group record whose exp list the constructor creates empty, so it is non-null when the JSON omits
 * it.
 */
public class ExpressionGroupModel {
    public int id, rank, num;
    public ArrayList<ExpressionModel> exp;
    public String name;

    public ExpressionGroupModel() {
        exp = new ArrayList<ExpressionModel>();
    }
}
