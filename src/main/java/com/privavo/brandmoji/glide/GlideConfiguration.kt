/*
 * Lets Glide load a BrandmojiInfo model straight into an image. Decoding is set to prefer 32-bit
 * ARGB_8888 bitmaps. A model loader is registered that turns each BrandmojiInfo into a
 * ZipDataFetcher, which streams one entry out of a zip archive. Glide calls applyOptions and
 * registerComponents itself during its setup.
 */
package com.privavo.brandmoji.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GenericLoaderFactory
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.stream.StreamModelLoader
import com.bumptech.glide.module.GlideModule
import com.privavo.brandmoji.beans.BrandmojiInfo
import java.io.InputStream

class GlideConfiguration : GlideModule {
    override fun applyOptions(context: Context,
                              builder: GlideBuilder) {
        // ARGB_8888 keeps the alpha channel at four bytes per pixel, instead of Glide's smaller
        // RGB_565 default.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888)
    }

    override fun registerComponents(context: Context,
                                    glide: Glide) {
        // From here on, any Glide load whose model is a BrandmojiInfo asks ZipModelFactory for a
        // loader producing an InputStream.
        glide.register(BrandmojiInfo::class.java,
                InputStream::class.java,
                ZipModelFactory())
    }


    class ZipModelFactory : ModelLoaderFactory<BrandmojiInfo, InputStream> {
        override fun teardown() {
            // do nothing
        }

        override fun build(context: Context, factories: GenericLoaderFactory): ModelLoader<BrandmojiInfo, InputStream> {
            return object : StreamModelLoader<BrandmojiInfo> {
                /**
                 * Width and height are ignored. A new fetcher is created per request because each
                 * one holds its own open zip stream.
                 */
                override fun getResourceFetcher(model: BrandmojiInfo, width: Int, height: Int): ZipDataFetcher {
                    return ZipDataFetcher(context, model)
                }

            }
        }

    }
}
