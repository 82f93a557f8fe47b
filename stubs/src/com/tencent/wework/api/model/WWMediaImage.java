// Stand-in for the WeCom SDK's com.tencent.wework.api.model.WWMediaImage (no registry serves that
// SDK): one picture, handed to WeCom as PNG bytes with a file name.
package com.tencent.wework.api.model;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WWMediaImage extends BaseMessage {
    public String fileName;
    private final byte[] imageData;

    public WWMediaImage(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            imageData = out.toByteArray();
        }
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_wwfileobject_fileName", fileName);
        bundle.putByteArray("_wwimageobject_imageData", imageData);
    }

    @Override
    public boolean checkArgs() {
        return imageData != null && imageData.length > 0;
    }
}
