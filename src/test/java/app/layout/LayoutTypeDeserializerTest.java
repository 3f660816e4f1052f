/*
 * Checks that LayoutTypeDeserializer, registered on Gson, maps numeric ids in JSON to LayoutType
 * constants. Ids 2 and 11 become GRID and STICKY. Both 0 and 99, an id with no type, become
 * UNKNOWN rather than null or an error. The plain Application in Config keeps the app's own
 * Application class out of the run.
 */
package app.layout;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import app.layout.type.LayoutType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutTypeDeserializerTest {
    @Test
    public void idsMapToTheirTypeAndUnknownIdsToUnknown() {
        Gson gson = new GsonBuilder().registerTypeAdapter(LayoutType.class, new LayoutTypeDeserializer()).create();
        LayoutType[] types = gson.fromJson("[2, 11, 0, 99]", LayoutType[].class);
        assertEquals(LayoutType.GRID, types[0]);
        assertEquals(LayoutType.STICKY, types[1]);
        assertEquals(LayoutType.UNKNOWN, types[2]);
        assertEquals(LayoutType.UNKNOWN, types[3]);
    }
}
