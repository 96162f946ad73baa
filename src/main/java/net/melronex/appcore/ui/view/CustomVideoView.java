package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view the app's layouts play videos in.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }
}
