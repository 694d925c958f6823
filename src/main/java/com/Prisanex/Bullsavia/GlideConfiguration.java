package com.Prisanex.Bullsavia;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration that prefers ARGB_8888 decoding.
 */
public class GlideConfiguration implements a
{
   /**
    * Only the decode format is changed; every other builder setting is left untouched.
    */
   @Override
   public final void a(f_2 builder)
   {
     builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
   }
}
