/*
 * Models an item-detail response inside the shared result envelope, with Gson filling the inner
 * classes from JSON. Detail carries the item, its SKU list and property tree, a trade redirect URL
 * and named stacks whose values are themselves JSON strings. Prices and delivery data come from
 * parsing the stack named "esi" into Esi on demand, so getAvailableSkus joins skuBase.skus against
 * skuCore.sku2info by skuId. SkuBase turns a SKU's propPath back into readable text, and
 * EsiDelivery pulls a fee out of free-form postage text.
 */
package com.fenrora.API.TaobaoH5;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemDetail extends TaobaoH5BasicResultModel<ItemDetail.Detail> {

    /**
     * Sentinels returned by getPostPrice: -1 when no fee can be read, 0 when the postage text
     * marks shipping as free.
     */
    public static final float POST_PRICE_UNKNOWN = -1;
    public static final float POST_PRICE_FREE = 0;

    public class Item {
        public String itemId = "";
        public String title = "";
    }

    public class Sku {
        public String skuId = "";
        public String propPath = "";

        /**
         * Substring test only: for pid "20" it looks for "20:" anywhere in propPath.
         */
        public boolean checkExists(String pid) {
            return propPath.contains(pid + ":");
        }

        /**
         * Looks for the exact pair text, e.g. pid "20" and vid "5" match when propPath contains
         * "20:5".
         */
        public boolean checkExists(String pid, String vid) {
            return propPath.contains(pid + ":" + vid);
        }
    }

    public class SkuPropValue {
        public String vid = "";
        public String name = "";
    }

    public class SkuProp {
        public String pid = "";
        public String name = "";
        public ArrayList<SkuPropValue> values = new ArrayList<SkuPropValue>();
    }

    public class SkuBase {
        public ArrayList<Sku> skus = new ArrayList<Sku>();
        public ArrayList<SkuProp> props = new ArrayList<SkuProp>();

        public boolean hasSkus() {
            return skus != null && skus.size() > 0;
        }

        public int getPropCount() {
            return props == null ? 0 : props.size();
        }

        /**
         * Walks props in order, then each prop's values, and appends every value found in the
         * SKU's propPath, joined by "/". With matches Color=Red and Size=M this gives "Red/M", or
         * "Color:Red/Size:M" when withPropName is true; no match gives "".
         */
        public String getTextWithSku(Sku sku, boolean withPropName) {
            StringBuilder skuName = new StringBuilder();
            for (SkuProp prop : props) {
                for (SkuPropValue value : prop.values) {
                    if (sku.checkExists(prop.pid, value.vid)) {
                        if (skuName.length() > 0) {
                            skuName.append("/");
                        }
                        if (withPropName) {
                            skuName.append(prop.name);
                            skuName.append(":");
                        }
                        skuName.append(value.name);
                    }
                }
            }
            return skuName.toString();
        }
    }

    public class Stack {
        public String name = "";
        public String value = "";
    }

    public class EsiDeliveryFeature {
        public boolean hasSku = false;
    }

    public class EsiSkuPrice {
        public int priceMoney = 0;
        public String priceText = "0";
        public String type = "";
    }

    public class EsiSku2Info {
        public EsiSkuPrice price = new EsiSkuPrice();
    }

    public class EsiSkuCore {
        /**
         * Keyed by skuId; getPriceRange reads the entry under key "0".
         */
        public HashMap<String, EsiSku2Info> sku2info = new HashMap<String, EsiSku2Info>();

        /**
         * priceMoney is held in hundredths, so 1999 becomes 19.99; an unknown skuId gives -1.
         */
        public double getPrice(String skuId) {
            if (sku2info.containsKey(skuId)) {
                return sku2info.get(skuId).price.priceMoney / 100.00;
            }
            return -1;
        }

        /**
         * Turns a hyphenated range such as "10-20" into "10 ~ 20"; without a "0" entry it returns
         * the fixed text "未知".
         */
        public String getPriceRange() {
            if (sku2info.containsKey("0")) {
                return sku2info.get("0").price.priceText.replace("-", " ~ ");
            }
            return "未知";
        }
    }

    public class EsiItem {
        public String skuText = "";
    }

    public class EsiDelivery {
        public String from = "";
        public String to = "";
        public String completedTo = "";
        public String postage = "";

        /**
         * True when the postage text contains either of the two phrases checked; empty or null
         * postage is never free.
         */
        public boolean isFreePost() {
            if (TextUtils.isEmpty(postage)) {
                return false;
            }
            if (postage.contains("免运费")) {
                return true;
            }
            if (postage.contains("包邮")) {
                return true;
            }
            return false;
        }

        /**
         * Order matters: the emptiness and free checks come first, so free postage yields 0 even
         * if the text also holds digits.
         */
        public float getPostPrice() {
            if (TextUtils.isEmpty(postage)) {
                return POST_PRICE_UNKNOWN;
            }
            if (isFreePost()) {
                return POST_PRICE_FREE;
            }
            // Takes the first number in the text; for "fee 12.50" find() matches "12.50" and
            // Float.valueOf gives 12.5.
            String regex = "([0-9]\\d*\\.?\\d*)|(0\\.\\d*[0-9])";
            Matcher matcher = Pattern.compile(regex).matcher(postage);
            if (!matcher.find()) {
                return POST_PRICE_UNKNOWN;
            }
            try {
                return Float.valueOf(matcher.group());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return POST_PRICE_UNKNOWN;
            } catch (Exception e) {
                e.printStackTrace();
                return POST_PRICE_UNKNOWN;
            }
        }

        /**
         * Falls back to completedTo when to is empty or null.
         */
        public String getTo() {
            if (TextUtils.isEmpty(to)) {
                return completedTo;
            }
            return to;
        }
    }

    public class Esi {
        public EsiDelivery delivery = new EsiDelivery();
        public EsiItem item = new EsiItem();
        public EsiSkuCore skuCore = new EsiSkuCore();
    }

    public class Trade {
        public String redirectUrl = "";
    }

    public class Detail {
        public ArrayList<Stack> apiStack = new ArrayList<Stack>();
        public Item item = new Item();
        public SkuBase skuBase = new SkuBase();
        public Trade trade = new Trade();
        public String mockData = "{}";

        @Override
        public String toString() {
            // Serialises the whole Detail, including nested lists, to JSON.
            return new Gson().toJson(this);
        }

        /**
         * Plain substring test on the redirect URL; an empty URL counts as valid.
         */
        public boolean isInvalid() {
            return trade.redirectUrl.contains("isInvalid=true");
        }

        /**
         * Keeps skuBase order and drops SKUs with no sku2info entry. Expects apiStack to hold an
         * "esi" entry, since getEsi returns null otherwise.
         */
        public ArrayList<Sku> getAvailableSkus() {
            Esi esi = getEsi();
            ArrayList<Sku> availableSkus = new ArrayList<Sku>();
            for (Sku sku : skuBase.skus) {
                if (esi.skuCore.sku2info.containsKey(sku.skuId)) {
                    availableSkus.add(sku);
                }
            }
            return availableSkus;
        }

        /**
         * Parses the first stack named "esi" afresh on each call, so changes to the returned
         * object are not kept in apiStack.
         */
        public Esi getEsi() {
            for (Stack stack : apiStack) {
                if (stack.name.equals("esi")) {
                    return new Gson().fromJson(stack.value, Esi.class);
                }
            }
            return null;
        }

        /**
         * Parses mockData on every call; the default "{}" gives an Esi with no values from JSON.
         */
        public Esi getMockData() {
            return new Gson().fromJson(mockData, Esi.class);
        }
    }

}
