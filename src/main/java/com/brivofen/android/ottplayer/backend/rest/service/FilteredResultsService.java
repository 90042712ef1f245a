/*
 * Requests lists of EPG programmes from the given IApi: results for a filter and week, the
 * most-watched list in plain or VOD form, and the user's shows. Each method enqueues its call and
 * relays success or failure unchanged to the caller's callback through a ProxyCallback. Only
 * getFilteredResult also returns the enqueued call.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD;
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

import retrofit2.Call;

public class FilteredResultsService extends ARestService {

    /**
     * Passed to the one-argument getFilteredResultForMostWatched, which IApi types as
     * EPGVODResponse<EPGVOD> rather than EPGResponseNew.
     */
    public static final String ONLY_VOD_FILTER = "1";

    public Call<EPGResponseNew> getFilteredResult(String filter, String week, final WrapperCallback<EPGResponseNew> wrapperCallback, IApi iApiService) {
        Call<EPGResponseNew> call = iApiService.getFilteredResults(filter, week);
        call.enqueue(new ProxyCallback<EPGResponseNew>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<EPGResponseNew> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }
        }));
        // Returned after enqueue, so the caller holds the request already in flight and can, for
        // example, cancel it. It must not be enqueued or executed again, since a Retrofit Call
        // runs only once.
        return call;
    }

    /**
     * The no-argument API call gives the most-watched list as EPGResponseNew. triggerErrorDialog
     * is handed to ProxyCallback unchanged.
     */
    public void getFilteredResultForMostWatched(final WrapperCallback<EPGResponseNew> wrapperCallback, IApi iApiService, boolean triggerErrorDialog) {
        Call<EPGResponseNew> call = iApiService.getFilteredResultForMostWatched();
        call.enqueue(new ProxyCallback<EPGResponseNew>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<EPGResponseNew> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }

        }, triggerErrorDialog));
    }

    public void getFilteredResultForMostWatchedVod(final WrapperCallback<EPGVODResponse<EPGVOD>> wrapperCallback, IApi iApiService, boolean triggerErrorDialog) {
        // This is the same IApi method name as above, selected by its String parameter. With
        // ONLY_VOD_FILTER, the response is parsed into the EPGVODResponse<EPGVOD> model instead.
        Call<EPGVODResponse<EPGVOD>> call = iApiService.getFilteredResultForMostWatched(ONLY_VOD_FILTER);
        call.enqueue(new ProxyCallback<EPGVODResponse<EPGVOD>>(new WrapperCallback<EPGVODResponse<EPGVOD>>() {
            @Override
            public void success(EPGVODResponse<EPGVOD> result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<EPGVODResponse<EPGVOD>> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }

        }, triggerErrorDialog));
    }

    /**
     * Both success and failure are forwarded to the caller's callback.
     */
    public void getMyShows(final WrapperCallback<EPGResponseNew> wrapperCallback, IApi iApiService) {
        Call<EPGResponseNew> call = iApiService.getFilteredResultForMyShows();
        call.enqueue(new ProxyCallback<EPGResponseNew>(new WrapperCallback<EPGResponseNew>() {
            @Override
            public void success(EPGResponseNew result) {
                wrapperCallback.success(result);
            }

            @Override
            public void failure(Call<EPGResponseNew> call, Throwable t) {
                wrapperCallback.failure(call, t);
            }
        }));
    }

}
