/*
 * Response envelope whose payload wraps a single double, value, that starts at 0.
 */
package com.fenrora.API;

/**
 * 返回单个浮点数值
 */

public class DoubleValueModel extends BasicReceiveModel<DoubleValueModel.DoubleValue> {
    public class DoubleValue{
        public double value = 0;
    }
}
