package com.weldeno.res;

import com.velretia.sdk.R;

public class Layout {
    public static final int loadingDialog = R.layout.loading_dialog;
}
