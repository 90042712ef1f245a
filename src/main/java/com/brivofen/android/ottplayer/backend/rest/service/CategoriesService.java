package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

import retrofit2.Call;

/**
 * Thin wrapper over the category endpoint; each call starts one asynchronous request through
 * ProxyCallback.
 */
public class CategoriesService extends ARestService{

    /**
     * Only success is forwarded; on failure the caller's callback is never invoked.
     */
    public void getCategories(final WrapperCallback<CategoryResponse> wrapperCallback, IApi iApiService) {
        Call<CategoryResponse> call = iApiService.getCategories();
        call.enqueue(new ProxyCallback<CategoryResponse>(new WrapperCallback<CategoryResponse>() {

            @Override
            public void success(CategoryResponse result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<CategoryResponse> call, Throwable t) {

            }
        }));
    }

}
