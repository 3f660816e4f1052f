/*
 * Binds BasicReceiveModel to ItemIndexData, a holder for slider AdModel entries and ItemGroupModel
 * groups, both lists starting empty.
 */
package com.fenrora.API;

import com.fenrora.DataModel.AdModel;
import com.fenrora.DataModel.ItemGroupModel;

import java.util.ArrayList;

public class ItemIndexDataModel extends BasicReceiveModel<ItemIndexDataModel.ItemIndexData>
{
    public class ItemIndexData
    {
        public ArrayList<AdModel> sliderItems = new ArrayList<>();
        public ArrayList<ItemGroupModel> itemGroup = new ArrayList<>();
    }
}
