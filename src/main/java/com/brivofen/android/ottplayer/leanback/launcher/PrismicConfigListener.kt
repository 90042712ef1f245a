/*
 * Handles the result of CMS configuration. On success it runs the optional callback first and then
 * asks the view model for launcher banners. On error it publishes a single ErrorItem to
 * carouselItemsFromCms, which the view model's carouselItems forwards.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.service.cms.base.CmsApiListener
import com.brivofen.android.ottplayer.service.cms.base.CmsResult
import com.brivofen.android.ottplayer.service.cms.prismic.model.PrismicConfig

class PrismicConfigListener(
    val initCallback: (() -> Unit)?,
    val viewModel: LauncherViewModel
) : CmsApiListener<PrismicConfig> {
    override fun onComplete(result: CmsResult<PrismicConfig>) {
        when(result) {
            is CmsResult.Success -> {
                initCallback?.invoke()
                viewModel.requestCarouselItems("launcher")
            }
            is CmsResult.Error -> {
                viewModel.carouselItemsFromCms.value = listOf(CarouselItem.ErrorItem())
            }
        }

    }
}
