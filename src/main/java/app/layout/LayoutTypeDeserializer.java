/*
 * Gson deserializer that reads a JSON number and returns the LayoutType constant whose type id
 * equals it, or UNKNOWN when no constant carries that id.
 */
package app.layout;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import app.layout.type.LayoutType;

import java.lang.reflect.Type;

public class LayoutTypeDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseLayoutType(json, typeOfT, context);
    }

    /**
     * Linear scan over all constants, so 7 yields COLUMN and 99 yields UNKNOWN; getAsInt is
     * evaluated on each pass and Gson throws for an element that is not a number.
     */
    public LayoutType parseLayoutType(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        for (LayoutType type : LayoutType.values()) {
            if (type.getTypeId() == json.getAsInt()) {
                return type;
            }
        }
        return LayoutType.UNKNOWN;
    }
}
