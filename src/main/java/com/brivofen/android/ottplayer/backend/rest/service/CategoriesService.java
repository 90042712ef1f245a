/*
 * Fetches the category list through the given IApi and hands the response, or the failed call and
 * its error, to the caller's callback unchanged.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

import retrofit2.Call;

public class CategoriesService extends ARestService{

    /**
     * Both success and failure are forwarded to the caller's callback.
     */
    public void getCategories(final WrapperCallback<CategoryResponse> wrapperCallback, IApi iApiService) {
        Call<CategoryResponse> call = iApiService.getCategories();
        // The request runs asynchronously, so getCategories returns at once. The anonymous
        // WrapperCallback is wrapped in a ProxyCallback built with only the callback argument.
        call.enqueue(new ProxyCallback<CategoryResponse>(new WrapperCallback<CategoryResponse>() {

            @Override
            public void success(CategoryResponse result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<CategoryResponse> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }
        }));
    }

}
