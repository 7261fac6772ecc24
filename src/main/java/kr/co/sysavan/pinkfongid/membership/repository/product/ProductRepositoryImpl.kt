/*
 * Serves product pages from a cache or a remote source. A normal fetch returns the cached page
 * when one exists and calls the remote only otherwise, while a forced fetch always calls the
 * remote and caches its result. When the remote fails, a forced fetch falls back to the cached
 * page tagged SYNC_ERROR. The pre-live flag and clearing are handed straight to the cache.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class ProductRepositoryImpl(
    private val remote: ProductRemote,
    private val cache: ProductCache<*>
) : ProductRepository {

    @WorkerThread
    override suspend fun fetchPage(request: ProductRequest, isForce: Boolean): Result<ProductPage> =
            if (isForce) forceFetchPage(request) else fetchPage(request)

    @WorkerThread
    private suspend fun forceFetchPage(request: ProductRequest): Result<ProductPage> {
        Common.log("[Force fetch page] $request")
        return when (val result = remote.getPage(request)) {
            is Result.Success -> {
                // Overwrites the cached page, so later non-forced fetches return this one without
                // a network call.
                cache.setPage(result.data)
                result
            }
            // On a remote error, fall back to the cached page when there is one
            is Result.Error -> {
                // When checkCacheNull() is true no page is cached, so the remote error is returned
                // unchanged.
                if (cache.checkCacheNull()) result.also {
                    Common.log("[Force fetch page] error. and cache NULL!!")
                } else {
                    Result.success(
                        cache.getPage(), State.SYNC_ERROR
                    ).also {
                        Common.log("[Force fetch page] error. but load cache\n${it.data}")
                    }
                }
            }
        }
    }

    @WorkerThread
    private suspend fun fetchPage(request: ProductRequest): Result<ProductPage> {
        Common.log("[Fetch page] $request")
        // A cache hit returns a success with the default state and never touches the remote. For
        // example, after one forced fetch succeeds, later non-forced calls read the cache.
        return if (!cache.checkCacheNull()) {
            Result.success(
                cache.getPage()
            ).also {
                Common.log("[Fetch page] Success load page in cache.\n${it.data}")
            }
        } else forceFetchPage(request).also {
            Common.log("[Fetch page] Cache is null.")
        }
    }

    @AnyThread
    override fun setPreLiveMode(isPreLiveMode: Boolean) =
            cache.setPreLiveMode(isPreLiveMode)

    @AnyThread
    override fun isPreLiveMode() = cache.isPreLiveMode()

    @AnyThread
    override fun clearCache() = cache.clear()
}
