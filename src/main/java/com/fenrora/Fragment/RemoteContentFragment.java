/*
 * Hosts server-supplied content inside a refreshable container. The API path name and request body
 * come from the arguments. Each refresh of the container calls loadContent, which posts the
 * request and, on success, passes the returned content to the container's loadLayout.
 */
package com.fenrora.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.fenrora.API.APIPath;
import com.fenrora.API.LVLDataModel;
import com.fenrora.API.RequestLVLModel;
import com.fenrora.API.RequestNormalModel;
import com.fenrora.API.ZdsStringCallback;
import com.fenrora.R;

public class RemoteContentFragment extends BaseFragment {
    /**
     * urlPath must match the name of an APIPath constant, since loadContent resolves it with
     * valueOf; postData is sent as requestData.
     */
    public static RemoteContentFragment newInstance(String urlPath, String postData) {
        RemoteContentFragment fragment = new RemoteContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", urlPath);
        bundle.putString("requestData", postData);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Without a context no container is built and the base class view is returned.
        if (getContext() == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        FrameLayout layout = new FrameLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        app.layout.RefreshLayoutContainer refreshLayoutContainer = new app.layout.RefreshLayoutContainer(layout);
        // Every refresh of the container goes through loadContent; onReady needs no work.
        refreshLayoutContainer.attach(new app.layout.RefreshLayoutContainer.Callback() {
            @Override
            public void onRefresh(app.layout.RefreshLayoutContainer container) {
                loadContent(container);
            }

            @Override
            public void onReady() {
            }
        });
        return layout;
    }

    void loadContent(final app.layout.RefreshLayoutContainer container) {
        // Missing arguments or an empty path end the load without sending anything.
        if (getArguments() == null) {
            return;
        }
        if (getArguments().getString("path", "").equals("")) {
            return;
        }
        PostRequest<String> request = createRequest(
                APIPath.valueOf(getArguments().getString("path"))
        );
        RequestLVLModel requestLVLModel = new RequestLVLModel();
        requestLVLModel.requestData = getArguments().getString("requestData", "");
        request.execute(new ZdsStringCallback<RequestLVLModel>(requestLVLModel) {
            @Override
            public void onSuccess(Response<String> response) {
                // Responses rejected by checkApiResponse are dropped without further handling.
                if (!checkApiResponse(response.body())) return;
                LVLDataModel lvlDataModel = gson.fromJson(response.body(),
                        LVLDataModel.class);
                if (lvlDataModel != null) {
                    // A reply asking for login ends handling here without touching the container.
                    if (lvlDataModel.toLogin()) return;
                    if (lvlDataModel.isSuccess()) {
                        RequestNormalModel lvl = lvlDataModel
                                .getData();
                        // The container builds its view from the returned content.
                        container.loadLayout(lvl.content);
                    } else {
                        lvlDataModel.getCode();
                    }
                } else {
                    // A body that parses to null shows a toast and leaves the container as it was.
                    showLongToast(RemoteContentFragment.this.getString(R.string.api_null_data));
                }
            }
        });
    }
}
