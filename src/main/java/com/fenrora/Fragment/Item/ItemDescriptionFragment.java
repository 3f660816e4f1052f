/*
 * Shows an item's description: setUrl stores the address and at once requests the description
 * through TaobaoUtils, and the page HTML in a successful reply is escaped and rendered into the
 * text view that onCreateView looks up, so the view must exist before the reply arrives.
 */
package com.fenrora.Fragment.Item;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenrora.API.TaobaoH5.ItemDescriptionModel;
import com.fenrora.BasicApplication;
import com.fenrora.Fragment.BaseFragment;
import com.fenrora.R;
import com.fenrora.b.HtmlTextUtils;
import com.fenrora.b.TaobaoUtils;

import java.util.ArrayList;

public class ItemDescriptionFragment extends BaseFragment {
    private AppCompatTextView contentView;
    private String url = "";

    public static ItemDescriptionFragment newInstance() {
        return new ItemDescriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment host attaches the returned view itself.
        View result = inflater.inflate(R.layout.fragment_taobao_h5_item_detail, null);

        contentView = result.findViewById(R.id.content);

        return result;
    }

    public void setUrl(String url) {
        this.url = url;

        // Every call issues a fresh request for the new url; the previous text stays until a reply
        // replaces it.
        loadDescription();
    }

    private void loadDescription() {
        TaobaoUtils.loadItemDescription(url, new StringCallback() {
            @Override
            public void onSuccess(final Response<String> response) {
                // A reply can land after the fragment has left its activity, where getString and
                // the view are no longer usable, so it is dropped.
                if (isDetached() || !isAdded()) {
                    return;
                }

                // Gson returns null for an empty body, which gives the no-data toast; a parsed
                // model whose isSuccess is false gives the failure toast instead.
                final ItemDescriptionModel model = gson.fromJson(response.body(), ItemDescriptionModel.class);
                if (model == null) {
                    showShortToast(getString(R.string.api_null_data));
                } else if (model.isSuccess()) {
                    // Images in the HTML are laid out against the full screen width in pixels.
                    HtmlTextUtils.setHtmlWithClicks(contentView, TaobaoUtils.escapeToHtml(model.getData().getPageHtml()), BasicApplication.displayMetrics.widthPixels, new HtmlTextUtils.OnImageClickListener() {
                        @Override
                        public void onImageClicked(String url, ArrayList<String> images, int clickIndex) {

                        }
                    });
                } else {
                    showShortToast(getString(R.string.api_request_failed));
                }
            }
        });
    }
}
