/*
 * Configures Glide as a module whose one option asks it to decode images in ARGB_8888 by
 * preference; it registers no extra components.
 */
package com.Prisanex.Bullsavia;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule
{
   @Override
   public final void applyOptions(Context context, GlideBuilder builder)
   {
     builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
   }

   /**
    * Left empty, so Glide gets no added components.
    */
   @Override
   public void registerComponents(Context context, Glide glide)
   {
   }
}
