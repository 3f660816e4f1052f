/*
 * Lets the user pick one variant of a product from item detail data passed as JSON. onCreateDialog
 * parses the JSON into detail, then builds a price line, a spec line and one section per SKU
 * property. Each section has a title and a wrapping row of value chips, and the chip's tag holds
 * the value id. SkuRow keeps each property's selected value. After every tap, refreshAvailableSkus
 * keeps only the SKUs that match all selections, and updateRowStates disables every chip and
 * re-enables the ones that still appear in those SKUs. When exactly one SKU remains, its price and
 * converted amount are shown, and OK reports it to the listener.
 */
package com.fenrora.Fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.fenrora.API.TaobaoH5.ItemDetail;
import com.fenrora.DebugLog;
import com.fenrora.R;

import java.util.ArrayList;

public class SkuSelectDialogFragment extends BaseActivity {
    private ItemDetail.Detail detail;
    private TextView priceText;
    private TextView skuTextView;
    /**
     * There is one entry per SKU property, in the same order as detail.skuBase.props. It is filled
     * while createContentView runs.
     */
    private ArrayList<SkuRow> rows = new ArrayList<>();
    /**
     * Holds the current selection's matching SKUs. A count of exactly 1 means a variant is fully
     * chosen.
     */
    private ArrayList<ItemDetail.Sku> availableSkus = new ArrayList<>();

    /**
     * Callers pass a price here. The result is ceil(value * "rate"): 12.34 with rate 10 gives
     * ceil(123.4) = 124. It returns 0 when getArguments() is null, and a missing rate also yields 0.
     */
    private int priceToZb(double price) {
        if (getArguments() == null) return 0;
        return (int) Math.ceil(price * getArguments().getDouble("rate", 0));
    }

    /**
     * The JSON and the rate are stored as arguments. onCreateDialog parses the JSON, and priceToZb
     * reads the rate.
     */
    public static SkuSelectDialogFragment newInstance(String detailJson, double rate) {
        Bundle bundle = new Bundle();
        bundle.putString("detailJson", detailJson);
        bundle.putDouble("rate", rate);
        SkuSelectDialogFragment f = new SkuSelectDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * This needs detail to be parsed beforehand, and it fills rows as a side effect.
     */
    private View createContentView() {
        LinearLayout content = new LinearLayout(getContext());
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp2px(25), dp2px(20), dp2px(25), dp2px(20));

        priceText = new TextView(getContext());
        // Before any selection, the price line shows the overall price range instead of a single
        // price.
        priceText.setText(String.format(getString(R.string.proposed_price), detail.getEsi().skuCore.getPriceRange()));
        priceText.setTextSize(16);
        priceText.setTextColor(getColorCompat(R.color.textPrice));
        priceText.getPaint().setFakeBoldText(true);
        content.addView(priceText);

        skuTextView = new TextView(getContext());
        skuTextView.setText(detail.getEsi().item.skuText);
        content.addView(skuTextView);

        ScrollView skuScrollView = new ScrollView(getContext());
        skuScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(skuScrollView);

        LinearLayout skuContentLayout = new LinearLayout(getContext());
        skuContentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        skuContentLayout.setOrientation(LinearLayout.VERTICAL);

        // Each property creates one SkuRow with its pid, title view and chip container, so a row's
        // chips are exactly that property's values.
        for (int i = 0; i < detail.skuBase.getPropCount(); i++) {
            SkuRow row = new SkuRow();
            final ItemDetail.SkuProp prop = detail.skuBase.props.get(i);

            row.pid = prop.pid;

            TextView titleTV = new TextView(getContext());
            titleTV.setText(prop.name);
            titleTV.setTextColor(Color.BLACK);
            titleTV.setPadding(0, dp2px(10), 0, dp2px(10));
            titleTV.setTextSize(18);
            titleTV.getPaint().setFakeBoldText(true);

            row.titleView = titleTV;

            skuContentLayout.addView(titleTV);

            FlexboxLayout flexboxLayout = new FlexboxLayout(getContext());
            flexboxLayout.setFlexWrap(FlexWrap.WRAP);
            flexboxLayout.setJustifyContent(JustifyContent.FLEX_START);
            flexboxLayout.setAlignItems(AlignItems.CENTER);
            flexboxLayout.setPadding(dp2px(10), 0, dp2px(10), 0);
            row.valuesLayout = flexboxLayout;
            skuContentLayout.addView(flexboxLayout);
            for (int j = 0; j < prop.values.size(); j++) {
                final ItemDetail.SkuPropValue value = prop.values.get(j);

                TextView valueTV = new TextView(getContext());
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = dp2px(5);
                layoutParams.leftMargin = dp2px(5);
                layoutParams.rightMargin = dp2px(5);
                layoutParams.bottomMargin = dp2px(5);
                valueTV.setLayoutParams(layoutParams);
                valueTV.setPadding(dp2px(10), dp2px(5), dp2px(10), dp2px(5));
                valueTV.setText(value.name);
                valueTV.setTextColor(Color.WHITE);
                valueTV.setBackgroundResource(R.drawable.sku_background);
                // The tag carries the value id. applySku casts it back to String and compares it
                // with the selection.
                valueTV.setTag(value.vid);
                valueTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected chip again clears it, and tapping another chip
                        // switches to it. For example, with "v1" selected, tapping v1 gives "" and
                        // tapping v2 gives "v2".
                        row.setSelectedValue(row.getSelectedValue().equals(value.vid) ? "" : value.vid);
                        refreshAvailableSkus();
                        updateRowStates(false);
                        TextView tv;
                        String text;
                        // Only a single remaining SKU gets a concrete price. It is shown as, for
                        // example, 12.34 together with priceToZb(12.34). With zero or several
                        // matches, the price range and the default spec text come back.
                        if (availableSkus.size() == 1) {
                            double price = detail.getEsi().skuCore.getPrice(availableSkus.get(0).skuId);
                            priceText.setText(String.format(getString(R.string.proposed_price_with_zb), "" + price, priceToZb(price)));
                            DebugLog.logDebug("选择的商品属性:" + detail.skuBase.getTextWithSku(availableSkus.get(0), false));
                            tv = skuTextView;
                            text = String.format(getString(R.string.sku_selected_name), detail.skuBase.getTextWithSku(availableSkus.get(0), true));
                        } else {
                            priceText.setText(String.format(getString(R.string.proposed_price), detail.getEsi().skuCore.getPriceRange()));
                            tv = skuTextView;
                            text = detail.getEsi().item.skuText;
                        }
                        tv.setText(text);
                    }
                });

                flexboxLayout.addView(valueTV);
            }
            rows.add(row);
        }

        // The first filtering pass is posted to run later, after every row exists. It passes true,
        // so chips that match no available SKU at the start are struck through.
        skuScrollView.post(new Runnable() {
            @Override
            public void run() {
                refreshAvailableSkus();
                updateRowStates(true);
            }
        });

        skuScrollView.addView(skuContentLayout);

        return content;
    }

    /**
     * This starts from every available SKU and drops any SKU that lacks the chosen value of any
     * row with a non-empty pid and selection. For example, with color=red chosen and size
     * unchosen, only red SKUs remain. A SKU that fails several rows is removed once, because later
     * removals find nothing.
     */
    private void refreshAvailableSkus() {
        availableSkus.clear();
        availableSkus.addAll(detail.getAvailableSkus());
        for (ItemDetail.Sku sku : detail.getAvailableSkus()) {
            for (SkuRow row : rows) {
                if (TextUtils.isEmpty(row.getPid()) || TextUtils.isEmpty(row.getSelectedValue())) continue;
                if (!sku.checkExists(row.getPid(), row.getSelectedValue())) {
                    availableSkus.remove(sku);
                }
            }
        }
    }

    /**
     * Chips are first all disabled, then turned back on for each value that some remaining SKU
     * contains. The strikeThrough flag only adds strikes, and applySku clears the strike on chips
     * it re-enables. Later calls pass false, so a chip is struck only on the first pass.
     */
    private void updateRowStates(boolean strikeThrough) {
        for (SkuRow r : rows) {
            r.disableValues(strikeThrough);
            for (ItemDetail.Sku sku : availableSkus) {
                // A row is hidden as soon as one remaining SKU lacks its property. Nothing in this
                // class sets a row back to visible.
                if (!sku.checkExists(r.getPid())) {
                    r.setVisibility(View.GONE);
                    continue;
                }
                r.applySku(sku);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing detailJson argument parses as an empty object, "{}".
        detail = gson.fromJson(getArguments().getString("detailJson", "{}"), ItemDetail.Detail.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("选择商品详情");
        builder.setView(createContentView());
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called only when exactly one SKU matches. With zero or several
                // matches, the button closes the dialog and reports nothing.
                if (availableSkus.size() == 1 && listener != null) {
                    double price = detail.getEsi().skuCore.getPrice(availableSkus.get(0).skuId);
                    // The spec text passes true to getTextWithSku, and the title passes false. The
                    // amount uses the same rate conversion as the price line.
                    listener.onSkuSelected(detail.skuBase.getTextWithSku(availableSkus.get(0), true),
                            detail.skuBase.getTextWithSku(availableSkus.get(0), false),
                            price,
                            priceToZb(price));
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }

    /**
     * An empty selectedValue means no value is chosen for this property.
     */
    class SkuRow {
        String pid = "";

        String selectedValue = "";

        TextView titleView;
        FlexboxLayout valuesLayout;

        public String getPid() {
            return pid;
        }

        public void setVisibility(int visibility) {
            titleView.setVisibility(visibility);
            valuesLayout.setVisibility(visibility);
        }

        /**
         * foundValue is tracked per call. If the SKU passed in does not contain the selected
         * value, the selection is cleared. Chips missing from this SKU keep whatever state
         * disableValues gave them.
         */
        public void applySku(ItemDetail.Sku sku) {
            boolean foundValue = false;
            for (int i = 0; i < valuesLayout.getChildCount(); i++) {
                TextView child = ((TextView) valuesLayout.getChildAt(i));
                if (sku.checkExists(pid, (String) child.getTag())) {
                    if (((String) child.getTag()).equals(selectedValue)) {
                        foundValue = true;
                        child.setBackgroundResource(R.drawable.sku_selected_background);
                    } else {
                        child.setBackgroundResource(R.drawable.sku_background);
                    }
                    child.setClickable(true);
                    child.setFocusable(true);
                    child.setPaintFlags(child.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
            if (!foundValue) {
                selectedValue = "";
            }
        }

        public void setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
        }

        /**
         * Every chip gets the disabled background and stops taking clicks and focus, until
         * applySku re-enables it.
         */
        public void disableValues(boolean strikeThrough) {
            for (int i = 0; i < valuesLayout.getChildCount(); i++) {
                TextView child = ((TextView) valuesLayout.getChildAt(i));
                child.setBackgroundResource(R.drawable.sku_disable_background);
                if (strikeThrough) {
                    child.setPaintFlags(child.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                child.setClickable(false);
                child.setFocusable(false);
            }
        }

        public String getSelectedValue() {
            return selectedValue;
        }
    }

    /**
     * This field is read only by the OK button handler in onCreateDialog.
     */
    private OnSkuSelectedListener listener = null;

    public void setOnSkuSelectedListener(OnSkuSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnSkuSelectedListener {
        void onSkuSelected(String spec, String title, double price, int zb);
    }
}
