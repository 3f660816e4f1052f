/*
 * Lets the user build an exchange request for one item: pick SKUs, see postage and the total,
 * convert the price into a zb amount, and send receiver details to the server. onCreate parses the
 * item from the arguments. onCreateView binds the views and posts loadExchangeData. When that
 * succeeds, it stores rate and deposit and only then calls loadItemDetail, so SKU zb values are
 * always computed with a loaded rate. addSku and each card's cancel button change selectedSkus and
 * call refreshTotal. refreshTotal writes the total into priceInput, and updateZbAmount turns it
 * into zb. submitExchange reads priceInput and prepends a SKU summary from buildRemarkText to the
 * user's remark.
 */
package com.fenrora.Fragment.Item;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.ItemExchangeDataModel;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNoneDataModel;
import com.fenrora.API.RequestSubmitItemExchangeModel;
import com.fenrora.API.TaobaoH5.ItemDetail;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.BasicApplication;
import com.fenrora.DataModel.ItemModel;
import com.fenrora.DebugLog;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.Fragment.dialog.SkuSelectDialogFragment;
import com.fenrora.R;
import com.fenrora.UserItemExchangeLogActivity;
import com.fenrora.WebViewActivity;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

public class ItemExchangeFragment extends BaseFragment {

    private LinearLayout skuGroup;
    private LinearLayout selectedSkuLayout;
    private ConstraintLayout postPriceLayout;
    private ConstraintLayout totalLayout;
    private ConstraintLayout formLayout;
    private AppCompatButton addSkuButton;
    private TextInputEditText priceInput;
    private TextInputEditText zbInput;
    private TextInputEditText receiverInput;
    private TextInputEditText phoneInput;
    private TextInputEditText addressInput;
    private TextInputEditText remarkInput;
    private AppCompatButton viewPriceButton;
    private AppCompatButton submitButton;
    private TextView needZbTitle;
    private TextView ruleLink;
    private ItemModel item;

    /**
     * rateLoaded stays false until the exchange data arrives; updateZbAmount does nothing while it
     * is false, so zbInput is not filled with a zero rate.
     */
    private boolean rateLoaded = false;
    private double rate = 0.00;
    private int deposit = 0;
    /**
     * Set while a submit request is in flight so repeated taps send only one request; cleared in
     * the request's onFinish or on a local parse failure.
     */
    private boolean submitting = false;

    /**
     * Postage from the item detail; computeSkuTotal adds it to every total, so it counts even when
     * no SKU is selected.
     */
    private float postPrice = 0.00f;
    private ItemDetail.Detail detail;
    /**
     * Kept in the order SKUs were added; buildRemarkText lists them in this order.
     */
    private ArrayList<SelectedSku> selectedSkus = new ArrayList<SelectedSku>();

    /**
     * Pairs a chosen SKU's values with its card view so the cancel button can remove both
     * together.
     */
    private class SelectedSku {
        public double price;
        public String title;
        public String spec;
        public int zb;
        ConstraintLayout itemView;
    }

    /**
     * Runs only after the exchange data has set rate, because the no-SKU branch and the dialog
     * both derive zb from it.
     */
    private void loadItemDetail() {
        TaobaoUtils.loadItemDetail(item.itemid, new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                // The response can arrive after the fragment is removed, and touching views then
                // would fail, hence these guards in each callback.
                if (!isAdded()) return;
                if (isDetached()) return;
                // onFinish runs whether the request succeeded or not, so the SKU group and form
                // become visible either way.
                skuGroup.setVisibility(View.VISIBLE);
                formLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!isAdded()) return;
                if (isDetached()) return;
                try {
                    final ItemDetail itemDetail = gson.fromJson(response.body(), ItemDetail.class);
                    // If the response is not a success, the add button stays disabled and keeps
                    // its loading text from onCreateView.
                    if (itemDetail.isSuccess()) {
                        DebugLog.logDebug("sku:" + gson.toJson(itemDetail));
                        DebugLog.logDebug("esi:" + gson.toJson(itemDetail.getData().getEsi()));
                        DebugLog.logDebug("post:" + gson.toJson(itemDetail.getData().getEsi().delivery.getPostPrice()));
                        detail = itemDetail.getData();
                        addSkuButton.setEnabled(true);
                        addSkuButton.setText(R.string.add_item_sku);
                        addSkuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With SKUs, the dialog gets the detail as JSON plus the rate, and
                                // it reports spec, title, price and zb back through the listener.
                                if (detail.skuBase.hasSkus()) {
                                    final SkuSelectDialogFragment dialog = SkuSelectDialogFragment.newInstance(gson.toJson(itemDetail.getData()), rate);
                                    dialog.show(getFragmentManager(), "skuDialog");
                                    dialog.setOnSkuSelectedListener(new SkuSelectDialogFragment.OnSkuSelectedListener() {
                                        @Override
                                        public void onSkuSelected(String spec, String title, double price, int zb) {
                                            addSku(title, spec, price, zb);
                                        }
                                    });
                                } else {
                                    // Without SKUs, the item title serves as both title and spec,
                                    // and the price comes from key "0". zb = ceil(rate × price);
                                    // for example, rate 1.5 and price 9.99 give 14.985, which
                                    // rounds up to 15.
                                    addSku(detail.item.title, detail.item.title, detail.getEsi().skuCore.getPrice("0"),
                                            (int) Math.ceil(rate * detail.getEsi().skuCore.getPrice("0")));
                                }
                            }
                        });
                        // showPostPrice ends in refreshTotal, so the total and priceInput pick up
                        // the postage right away.
                        postPrice = detail.getEsi().delivery.getPostPrice();
                        showPostPrice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    addSkuButton.setEnabled(false);
                    addSkuButton.setText(R.string.api_request_failed);
                }
            }
        });
    }

    private void addSku(String title, String spec, double price, int zb) {
        DebugLog.logDebug("选择sku:" + title + "/" + spec + "/" + price + "/" + zb);
        if (!isAdded()) return;
        if (isDetached()) return;
        // The inflater comes from the activity, so without one no card can be built.
        if (getActivity() == null) return;

        final ConstraintLayout skuView = (ConstraintLayout) getActivity().getLayoutInflater().inflate(R.layout.card_sku_item, null);
        // The card is inflated with no parent, so it gets explicit params: screen width minus
        // 40dp, with a 1dp bottom gap between cards.
        final ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(BasicApplication.displayMetrics.widthPixels - dpToPx(40), ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dpToPx(1);
        skuView.setLayoutParams(lp);
        skuView.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        final SelectedSku sku = new SelectedSku();
        sku.price = price;
        sku.title = title;
        sku.spec = spec;
        sku.zb = zb;
        sku.itemView = skuView;
        TextView titleView = (TextView) skuView.findViewById(R.id.title);
        titleView.setText(title);
        TextView priceView = (TextView) skuView.findViewById(R.id.price);
        // The price is shown struck through; the zb value beside it is the one left readable.
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceView.setText(String.format(getString(R.string.sku_price), price));
        TextView zbView = (TextView) skuView.findViewById(R.id.zb);
        zbView.setText(String.format(getString(R.string.sku_zb), zb));
        AppCompatImageView cancel = (AppCompatImageView) skuView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SelectedSku does not override equals, so remove() matches this exact object; two
                // SKUs with identical values are still removed one at a time.
                selectedSkus.remove(sku);
                selectedSkuLayout.removeView(skuView);
                refreshTotal();
            }
        });
        selectedSkuLayout.addView(skuView);
        selectedSkus.add(sku);
        // Recomputes the total, which also overwrites whatever the user typed into priceInput.
        refreshTotal();
    }

    /**
     * Reuses the SKU card layout for the postage row, with the cancel icon made INVISIBLE so the
     * layout keeps its space but postage can't be removed.
     */
    private void showPostPrice() {
        TextView titleView = ((TextView) postPriceLayout.findViewById(R.id.title));
        TextView priceView = ((TextView) postPriceLayout.findViewById(R.id.price));
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        TextView zbView = ((TextView) postPriceLayout.findViewById(R.id.zb));
        postPriceLayout.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
        titleView.setText(R.string.post_price);
        priceView.setText(String.format(getString(R.string.sku_price), postPrice));
        // zb for postage rounds up on its own, so the row values need not add up exactly to the
        // total's rounded zb.
        zbView.setText(String.format(getString(R.string.sku_zb), (int) Math.ceil(postPrice * rate)));
        // This only hides the row; nothing here makes it visible again.
        if (postPrice == 0) {
            postPriceLayout.setVisibility(View.GONE);
        }
        refreshTotal();
    }

    /**
     * Recomputes the needed zb from the price field: deposit + ceil(price × rate). For example,
     * deposit 100, price 12.5 and rate 2 give 100 + 25 = 125.
     */
    private void updateZbAmount() {
        if (!rateLoaded) return;
        try {
            final double inputPrice = Double.valueOf(priceInput.getText().toString());
            final double zbPrice = inputPrice * rate;
            final double need = deposit + Math.ceil(zbPrice);
            zbInput.setText(String.valueOf((int) need));
        } catch (NumberFormatException e) {
            // An empty field is not flagged as an error; in both the empty and the invalid case,
            // zb falls back to the deposit alone.
            if (!TextUtils.isEmpty(priceInput.getText().toString())) {
                priceInput.setError(getString(R.string.please_input_valid_number));
                priceInput.requestFocus();
            }
            zbInput.setText(String.valueOf(deposit));
        }
    }

    /**
     * Refreshes the total card from computeSkuTotal and copies the total into priceInput.
     */
    private void refreshTotal() {
        final double totalPrice = computeSkuTotal();
        ((TextView) totalLayout.findViewById(R.id.title)).setText(R.string.total_sku_price_title);
        TextView priceView = ((TextView) totalLayout.findViewById(R.id.price));
        priceView.setText(String.format(getString(R.string.sku_price), totalPrice));
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) totalLayout.findViewById(R.id.zb)).setText(String.format(getString(R.string.sku_zb), (int) Math.ceil(rate * totalPrice)));
        // Setting the text fires the price watcher, which calls updateZbAmount. The explicit call
        // below then computes the same value again.
        priceInput.setText(String.valueOf(totalPrice));
        // A total of zero means no postage and no SKUs, so the card is hidden rather than showing
        // 0.
        if (totalPrice == 0) {
            totalLayout.setVisibility(View.GONE);
        } else {
            totalLayout.setVisibility(View.VISIBLE);
        }
        updateZbAmount();
        totalLayout.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
    }

    /**
     * Starts from postPrice (float widened to double) and adds each selected SKU's price. With no
     * SKUs, the result is just the postage.
     */
    private double computeSkuTotal() {
        double totalPrice = postPrice;
        for (SelectedSku sku : selectedSkus) {
            totalPrice += sku.price;
        }
        return totalPrice;
    }

    /**
     * Fetches rate and deposit, then chains the item-detail request; ordering depends on this
     * chain, not on timing.
     */
    private void loadExchangeData() {
        APIRequestPoolManager.execute(APIPath.ITEM_GET_EXCHANGE_DATA, new ZdsStringCallback<RequestNoneDataModel>(new RequestNoneDataModel(APIPath.ITEM_GET_EXCHANGE_DATA)) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded()) return;
                if (isDetached()) return;
                showLongToast(getString(R.string.item_exchange_data_request_failed));
                super.onError(response);
            }

            @Override
            public void onSuccess(Response<String> response) {
                // checkApiResponse in the base class decides whether to continue; when it returns
                // false, nothing more happens here.
                if (!checkApiResponse(response.body())) {
                    return;
                }
                final ItemExchangeDataModel exData = gson.fromJson(response.body(), ItemExchangeDataModel.class);
                if (exData != null) {
                    // If the server reports failure, nothing is loaded and the add button keeps
                    // showing its loading text.
                    if (exData.isSuccess()) {
                        ItemExchangeFragment.this.rate = exData.getData().rate;
                        ItemExchangeFragment.this.deposit = exData.getData().deposit;
                        rateLoaded = true;
                        // The title shows the deposit, which updateZbAmount always adds on top of
                        // the price-based zb.
                        needZbTitle.setText(String.format(getString(R.string.need_zb_with_deposit), deposit));
                        updateZbAmount();
                        loadItemDetail();
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Sends the exchange request; the submitting flag lets only one request run at a time.
     */
    private void submitExchange() {
        if (submitting) return;
        submitting = true;
        final RequestSubmitItemExchangeModel model = new RequestSubmitItemExchangeModel();
        // The request uses item.id, while the detail lookup uses item.itemid.
        model.itemId = item.id;
        double price = 0.00;
        try {
            price = Double.valueOf(priceInput.getText().toString());
        } catch (NumberFormatException e) {
            // A non-numeric price stops the submit before any request is made, so submitting must
            // be reset here.
            priceInput.setError(getString(R.string.please_input_valid_number));
            priceInput.requestFocus();
            submitting = false;
            return;
        }
        model.price = price;
        model.receiver = receiverInput.getText().toString();
        model.phone = phoneInput.getText().toString();
        model.address = addressInput.getText().toString();
        // The generated SKU summary goes first, then the user's own remark with no separator.
        model.remark = buildRemarkText() + remarkInput.getText().toString();
        APIRequestPoolManager.execute(APIPath.ITEM_SUBMIT_EXCHANGE_REQUEST, new ZdsStringCallback<RequestSubmitItemExchangeModel>(model) {
            @Override
            public void onError(Response<String> response) {
                if (!isAdded()) return;
                if (isDetached()) return;
                showLongToast(getString(R.string.api_request_failed));
            }

            @Override
            public void onFinish() {
                // If the fragment is already gone, submitting is left set; that does no harm
                // because the fragment is no longer used.
                if (!isAdded()) return;
                if (isDetached()) return;
                submitting = false;
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (!checkApiResponse(response.body())) {
                    return;
                }
                NoneDataReceiveModel m = gson.fromJson(response.body(), NoneDataReceiveModel.class);
                if (m != null) {
                    if (!m.isSuccess()) {
                        // Server codes 1–4 put the message on the matching field and focus it. Any
                        // other failure code gets no field feedback here.
                        switch (m.getCode()) {
                            case 1:
                                priceInput.setError(m.getMessage());
                                priceInput.requestFocus();
                                break;
                            case 2:
                                receiverInput.setError(m.getMessage());
                                receiverInput.requestFocus();
                                break;
                            case 3:
                                phoneInput.setError(m.getMessage());
                                phoneInput.requestFocus();
                                break;
                            case 4:
                                addressInput.setError(m.getMessage());
                                addressInput.requestFocus();
                                break;
                        }
                    } else {
                        // On success, the exchange log screen opens and the host activity
                        // finishes, which also closes this fragment.
                        UserItemExchangeLogActivity.start(getContext());
                        getActivity().finish();
                    }
                } else {
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    /**
     * Builds one line per SKU in the form {spec|price￥/zb}; for example, spec Red, price 10.0 and
     * zb 20 give {Red|10.0￥/20}. A postage line without zb is added only when postPrice > 0. The
     * last line is the total with ceil(total × rate); for example, SKUs 10.0 plus postage 5.0 at
     * rate 2 give {title|15.0￥/30}.
     */
    private String buildRemarkText() {
        final StringBuilder builder = new StringBuilder();
        for (SelectedSku sku : selectedSkus) {
            builder.append("{");
            builder.append(sku.spec);
            builder.append("|");
            builder.append(sku.price);
            builder.append("￥");
            builder.append("/");
            builder.append(sku.zb);
            builder.append("}");
            builder.append("\n");
        }
        if (postPrice > 0) {
            builder.append("{");
            builder.append(getString(R.string.post_price));
            builder.append("|");
            builder.append(postPrice);
            builder.append("}");
            builder.append("\n");
        }
        builder.append("{");
        builder.append(getString(R.string.total_sku_price_title));
        builder.append("|");
        builder.append(computeSkuTotal());
        builder.append("￥");
        builder.append("/");
        builder.append((int) Math.ceil(computeSkuTotal() * rate));
        builder.append("}");
        builder.append("\n");
        return builder.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the argument, "{}" parses to an ItemModel with default field values, so item is
        // still an object here rather than null.
        item = gson.fromJson(getArguments().getString("itemModelJson", "{}"), ItemModel.class);
    }

    /**
     * Stores the item JSON under the same key that onCreate reads back.
     */
    public static ItemExchangeFragment newInstance(String itemModelJson) {
        ItemExchangeFragment fragment = new ItemExchangeFragment();
        Bundle args = new Bundle();
        args.putString("itemModelJson", itemModelJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_request_item_exchange, container, false);

        skuGroup = (LinearLayout) root.findViewById(R.id.skuGroup);
        selectedSkuLayout = (LinearLayout) root.findViewById(R.id.selected_sku);
        addSkuButton = (AppCompatButton) root.findViewById(R.id.add_sku_btn);
        // Disabled until loadItemDetail succeeds and installs the real click listener.
        addSkuButton.setEnabled(false);
        addSkuButton.setText(getString(R.string.loading));
        postPriceLayout = (ConstraintLayout) root.findViewById(R.id.post_price);

        totalLayout = (ConstraintLayout) root.findViewById(R.id.sku_total);
        totalLayout.setBackground(new ColorDrawable(Color.WHITE));

        formLayout = (ConstraintLayout) root.findViewById(R.id.form_layout);

        priceInput = (TextInputEditText) root.findViewById(R.id.price_input_edit_text);
        // Fires on every change, including the text refreshTotal sets, so zb always follows the
        // price field.
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateZbAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Display field for the computed zb; updateZbAmount overwrites it on every price change.
        zbInput = (TextInputEditText) root.findViewById(R.id.show_zb_edit_text);

        receiverInput = (TextInputEditText) root.findViewById(R.id.receiver_edit_text);
        phoneInput = (TextInputEditText) root.findViewById(R.id.phone_edit_text);
        addressInput = (TextInputEditText) root.findViewById(R.id.address_edit_text);
        remarkInput = (TextInputEditText) root.findViewById(R.id.remark_edit_text);
        viewPriceButton = (AppCompatButton) root.findViewById(R.id.view_price_btn);
        viewPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens clickurlpc when present, falls back to itemurlpc, and shows a toast when
                // both are empty.
                if (item == null) return;
                if (TextUtils.isEmpty(item.clickurlpc)) {
                    if (!TextUtils.isEmpty(item.itemurlpc)) {
                        openUrl(item.itemurlpc);
                    } else {
                        showLongToast(getString(R.string.no_url_for_item));
                    }
                } else {
                    openUrl(item.clickurlpc);
                }
            }
        });
        submitButton = (AppCompatButton) root.findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitExchange();
            }
        });

        needZbTitle = (TextView) root.findViewById(R.id.need_zb_title);
        ruleLink = (TextView) root.findViewById(R.id.rule_link);
        ruleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the exchange rule page under the app's server URL.
                WebViewActivity.start(getContext(), BasicApplication.serverUrl + "Embed/viewRule?name=exchange");
            }
        });

        // Posting the load to the root view means it starts only after onCreateView has returned,
        // with every view field already assigned for the callbacks to use.
        root.post(new Runnable() {
            @Override
            public void run() {
                loadExchangeData();
            }
        });
        return root;
    }
}
