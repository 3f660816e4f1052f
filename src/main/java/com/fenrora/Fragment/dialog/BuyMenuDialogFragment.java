/*
 * Shows a bottom-sheet menu of buy, exchange, submit-trade and cancel actions for one item, set up
 * from the arguments that newInstance stores. Buying goes through a non-cancelable help dialog,
 * which sends a collect request and then opens the item URL in the Taobao app if it is installed,
 * or through openUrl otherwise. Exchange and collect results go out through the optional
 * BuyMenuListener. Submit-trade hands the item id to SubmitTradeIdDialogFragment. The exchange
 * entry is hidden unless the item is marked as on sale.
 */
package com.fenrora.Fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.fenrora.API.APIPath;
import com.fenrora.API.APIRequestPoolManager;
import com.fenrora.API.NoneDataReceiveModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;
import com.fenrora.b.TaobaoUtils;

public class BuyMenuDialogFragment extends BaseFragment {
    private TextView buyButton;
    private TextView exchangeButton;
    private TextView submitTradeButton;
    private TextView cancelButton;
    /**
     * Set by setListener. Every use of it is null-checked, so the menu works without one.
     */
    private BuyMenuListener listener;
    /**
     * Copied from the "onSell" argument in onCreateDialog, and a false value hides the exchange
     * button.
     */
    private boolean onSell=false;

    /**
     * id is sent as the collect request's id, itemId goes to the trade dialog, and url is opened
     * on purchase.
     */
    public static BuyMenuDialogFragment newInstance(int id,String itemId,String url,boolean isOnSell)
    {
        BuyMenuDialogFragment fragment = new BuyMenuDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("iid",id);
        bundle.putString("itemId",itemId);
        bundle.putString("itemUrl",url);
        bundle.putBoolean("onSell",isOnSell);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showTradeHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_tips);
        builder.setMessage(R.string.trade_help);
        builder.setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCollect();
                if(TaobaoUtils.isTaobaoInstalled(getContext()))
                    TaobaoUtils.openTaobaoLink(getContext(),getArguments().getString("itemUrl"));
                else
                    openUrl(getArguments().getString("itemUrl"));
                dismiss();
            }
        });
        // With cancel disabled, the button is the only way to close the help dialog, and it always
        // sends the collect request and opens the link before dismissing the menu.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void requestCollect() {
        // Without arguments there is no id, so no request is sent.
        if(getArguments()==null)
        {
            return;
        }
        RequestNormalModel model = new RequestNormalModel();
        // A missing "iid" sends id 0, and index is fixed at 0.
        model.id = getArguments().getInt("iid",0);
        model.index=0;
        APIRequestPoolManager.execute(APIPath.ITEM_SET_COLLECT, new ZdsStringCallback<RequestNormalModel>(model) {
            @Override
            public void onSuccess(Response<String> response) {
                NoneDataReceiveModel model = gson.fromJson(response.body(),NoneDataReceiveModel.class);
                if(model!=null)
                {
                    if(model.isSuccess())
                    {
                        if(listener!=null)
                        {
                            // On success, the reply's code is passed to the listener as the item's
                            // position.
                            int itemPosition = model.getCode();
                            listener.onCollected(itemPosition);
                        }
                    }
                }else
                {
                    // Only a null parse is reported, while a reply that is not a success is
                    // ignored without a message.
                    showLongToast(getString(R.string.api_null_data));
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is read without a null check, so this fragment must be created through
        // newInstance.
        onSell=getArguments().getBoolean("onSell");
        // The superclass builds a BottomSheetDialog, and the menu view becomes its content below.
        android.support.design.widget.BottomSheetDialog dialogFragment = (android.support.design.widget.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View menuView =  View.inflate(getContext(), R.layout.fragment_item_buy_menu, null);
        buyButton = (TextView) menuView.findViewById(R.id.buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTradeHelpDialog();
            }
        });

        exchangeButton = (TextView) menuView.findViewById(R.id.exchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    listener.onExchange();
                }
                dismiss();
            }
        });

        submitTradeButton = (TextView) menuView.findViewById(R.id.submit_trade);
        submitTradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitTradeIdDialogFragment fragment = SubmitTradeIdDialogFragment.newInstance(getArguments().getString("itemId"));
                // The trade dialog is added under the tag "submitTrade" before this menu's dismiss()
                // runs.
                getFragmentManager().beginTransaction().add(fragment,"submitTrade").commit();
                dismiss();
            }
        });

        cancelButton = (TextView) menuView.findViewById(R.id.cancel);
        // Fake bold makes the paint draw the cancel label bold without changing the typeface.
        cancelButton.getPaint().setFakeBoldText(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if(!onSell)
        {
            exchangeButton.setVisibility(View.GONE);
        }

        dialogFragment.setContentView(menuView);
		return dialogFragment;
    }

    public void setListener(BuyMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run here in onCreate, before onCreateDialog builds the dialog, for the
        // bottom-sheet theme to apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    /**
     * onExchange fires just before the menu closes, and onCollected receives the code from a
     * successful collect reply.
     */
    public interface BuyMenuListener {
        void onExchange();
        void onCollected(int position);
    }
}
