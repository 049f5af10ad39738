package com.weldeno.res;

import com.velretia.sdk.R;

public class Style {
    public static final int loadingDialog = R.style.loadingDialog;
}
