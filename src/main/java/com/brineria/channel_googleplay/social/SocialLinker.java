/*
 * Starts an ACTION_VIEW intent for a URL on the channel's current activity. initialize must run
 * first, since the channel is read on each call.
 */
package com.brineria.channel_googleplay.social;

import android.content.Intent;
import android.net.Uri;

import com.brineria.channel_googleplay.ChannelSDK_googleplay;

/**
 * Opens links from the channel's current activity.
 */
public class SocialLinker {
    private ChannelSDK_googleplay mChannel;

    public void initialize(ChannelSDK_googleplay channel) {
        mChannel = channel;
    }

    public void showHttpUrl(String url) {
        mChannel.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
