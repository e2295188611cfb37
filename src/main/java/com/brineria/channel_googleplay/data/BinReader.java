package com.brineria.channel_googleplay.data;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the channel config asset: LCKey, the item count, then product id, type and SKU of each
 * item, as written by DataOutputStream (UTF strings, int count). A missing or broken file throws.
 */
public class BinReader {
    private AppIapConfig mConfig;

    public void readBinary(Activity activity, String assetName) throws IOException {
        try (DataInputStream in = new DataInputStream(activity.getAssets().open(assetName))) {
            AppIapConfig config = new AppIapConfig();
            config.LCKey = in.readUTF();
            // A count of 0 or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                AppIapConfig.ProductType item = config.new ProductType(in.readUTF(), in.readUTF(), in.readUTF());
                // A duplicate product id replaces the earlier item.
                config.Items.put(item.ProductID, item);
            }
            // Set only after the whole file is read, so a throw keeps the previous config.
            mConfig = config;
        }
    }

    public AppIapConfig getConfig() {
        return mConfig;
    }
}
