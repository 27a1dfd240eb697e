/*
 * Configures Glide for the whole app through an annotated AppGlideModule: a size-bounded disk
 * cache in internal cache storage and default options for every request.
 */
package com.bravenex.bravenex.utility;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@com.bumptech.glide.annotation.GlideModule
public class GlideModule extends AppGlideModule {

    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes, the ceiling for the disk cache.
     */
    private static final int DISK_CACHE_SIZE_FOR_SMALL_INTERNAL_STORAGE_BYTES = 300 * 1024 * 1024;

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {

        builder.setDiskCache(
                new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE_FOR_SMALL_INTERNAL_STORAGE_BYTES));

        // DATA caches only the original fetched data, not transformed results, and dontAnimate
        // removes the default transition.
        builder.setDefaultRequestOptions(
                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate()
        );

    }

}
