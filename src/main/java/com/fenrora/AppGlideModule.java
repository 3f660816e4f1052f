package com.fenrora;

import android.content.Context;

import com.a.a.c.b.a.k;
import com.a.a.c.b.b.i;
import com.a.a.f_2;

public class AppGlideModule extends com.a.a.e.a_2 {
    @Override
    public void a(Context context, f_2 builder) {
        super.a(context, builder);
        // super runs first, then one builder setting is replaced with a k built from the
        // calculator's b().
        i sizeCalculator = new i.a_2(context).a(5.0f).a();
        builder.a(new k(sizeCalculator.b()));
    }
}
