package com.weldeno.res;

import com.velretia.sdk.R;

public class Id {
    public static final int loadingImage = R.id.loadingImage;
}
