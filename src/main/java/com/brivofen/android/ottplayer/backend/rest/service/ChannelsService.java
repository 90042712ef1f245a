/*
 * Loads channel data through the given IApi, either asynchronously with results relayed through
 * WrapperCallback or by blocking until the response arrives. On success, channel categories are
 * reshaped from the server's map into a map of ChannelCategoryWrapper objects that each carry
 * their own key.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategory;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class ChannelsService extends ARestService {

    public void getAvailableChannels(final WrapperCallback<ChannelsResponse> wrapperCallback, IApi iApiService, boolean triggerErrorDialog) {
        Call<ChannelsResponse> call = iApiService.getAvailableChannels();
        // triggerErrorDialog goes unchanged to the two-argument ProxyCallback constructor;
        // getChannelCategories uses the one-argument form.
        call.enqueue(new ProxyCallback<ChannelsResponse>(new WrapperCallback<ChannelsResponse>() {

            @Override
            public void success(ChannelsResponse result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<ChannelsResponse> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }
        }, triggerErrorDialog));
    }

    public ChannelsResponse getAvailableChannelsSynchronically(IApi iApiService) {
        try {
            Call<ChannelsResponse> call = iApiService.getAvailableChannels();
            // execute() blocks the calling thread until the response arrives. On Android's main
            // thread it throws NetworkOnMainThreadException, which is a RuntimeException, so this
            // method then returns null.
            retrofit2.Response<ChannelsResponse> response = call.execute();
            // Retrofit's body() is null for a non-2xx response, so callers get null both for HTTP
            // errors and for the caught exceptions.
            return response.body();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getChannelCategories(final WrapperCallback<Map<String, ChannelCategoryWrapper>> wrapperCallback, IApi iApiService) {
        Call<ChannelCategoriesResponse> call = iApiService.getChannelCategories();
        call.enqueue(new ProxyCallback<ChannelCategoriesResponse>(new WrapperCallback<ChannelCategoriesResponse>() {

            @Override
            public void success(ChannelCategoriesResponse result) {
                Map<String, ChannelCategory> channelCategories = result.getData();
                // For example, data {"5": c} becomes {"5": ChannelCategoryWrapper(c, "5")}. An
                // empty data map yields an empty map, and getData() must not be null or the loop
                // throws.
                Map<String, ChannelCategoryWrapper> channelCategoryMap = new HashMap<>();
                for (String key : channelCategories.keySet()) {
                    channelCategoryMap.put(key, new ChannelCategoryWrapper(channelCategories.get(key), key));
                }
                wrapperCallback.success(channelCategoryMap);
            }

            // Failure is passed on to the caller.
            @Override
            public void failure(Call<ChannelCategoriesResponse> call, Throwable t) {
                // Java forbids casting Call<ChannelCategoriesResponse> straight to Call<Map<...>>,
                // so the cast passes through Call<?>. The cast is unchecked, and the object stays
                // the original categories call.
                wrapperCallback.failure((Call<Map<String, ChannelCategoryWrapper>>) (Call<?>) call, t);
            }
        }));
    }

}
