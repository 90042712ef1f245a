/*
 * Callback that receives a CmsResult when a CMS request finishes.
 */
package com.brivofen.android.ottplayer.service.cms.base

interface CmsApiListener<T> {

    fun onComplete(result: CmsResult<T>)
}
